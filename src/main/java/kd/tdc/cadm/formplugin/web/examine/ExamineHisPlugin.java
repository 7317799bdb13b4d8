/*
 * Shows the examination history of one examination bill in the embedded bill list "billlistap",
 * filtered by the custom "id" parameter passed when the form is opened. The same filter from
 * getQFilter is applied twice. It is set on the control before binding, and it is added again
 * through the SetFilterListener that registerListener attaches, so that list refreshes keep it. A
 * successful "showdetail" operation opens the detail of the selected history row.
 */
package kd.tdc.cadm.formplugin.web.examine;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.formplugin.web.formservice.ExamineFormService;

/**
 * @Description 考核历史插件类
 */
public final class ExamineHisPlugin extends HRDynamicFormBasePlugin implements SetFilterListener {

    private QFilter getQFilter() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The examination id comes from the show parameter "id" and is cast to Long.
        Long examId = (Long) formShowParameter.getCustomParam("id");
        return new QFilter("examinebillid", "in", examId);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList billList = getControl("billlistap");
        billList.setFilter(this.getQFilter());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = getControl("billlistap");
        // Without this registration setFilter would never be called, and later list refreshes
        // could drop the examination filter.
        billList.addSetFilterListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        ExamineFormService examineFormService = new ExamineFormService();
        String operateKey = args.getOperateKey();
        if ("showdetail".equals(operateKey) && args.getOperationResult().isSuccess()) {
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            Long examId = (Long) formShowParameter.getCustomParam("id");
            BillList billList = getControl("billlistap");
            // The selected row's primary key identifies the arrangement record; together with the
            // examination id it tells openMoreDetail what to show.
            long arrangeRecordId = (Long) billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            examineFormService.openMoreDetail(getView(), examId,arrangeRecordId);
        }
    }

    @Override
    public void setFilter(final SetFilterEvent setFilterEvent) {
        setFilterEvent.addCustomQFilter(getQFilter());
    }
}
