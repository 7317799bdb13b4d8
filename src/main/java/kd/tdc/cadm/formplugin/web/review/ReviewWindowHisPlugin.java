/*
 * Lists the history entries of one review, identified by the "review" custom parameter of the
 * form. The restriction is set directly on the list before binding, together with newest-first
 * ordering on createtime. Through the SetFilterListener registered in registerListener, the same
 * restriction is added again whenever the list builds its query, so later reloads stay limited to
 * that review.
 */
package kd.tdc.cadm.formplugin.web.review;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * @ClassName ReviewWindowHisPlugin
 * @Description 发起评审历史界面
 */
public final class ReviewWindowHisPlugin extends HRDynamicFormBasePlugin implements SetFilterListener {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setListFilter();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BillList billList = this.getControl("billlistap");
        // Registering here is what makes setFilter run for every list query.
        billList.addSetFilterListener(this);
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object review = customParams.get("review");
        // The condition is added to the existing custom filters rather than replacing them, so
        // other conditions the list collects still apply.
        setFilterEvent.getCustomQFilters().add(new QFilter("review", "=", review));
    }

    /**
     * 设置列表过滤条件及排序.
     */
    private void setListFilter() {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object review = customParams.get("review");

        BillList billList = this.getControl("billlistap");
        billList.setFilter(new QFilter("review", "=", review));
        // Newest entries first; this ordering is set only in the before-bind path, not in
        // setFilter.
        billList.setOrderBy("createtime desc");
    }
}
