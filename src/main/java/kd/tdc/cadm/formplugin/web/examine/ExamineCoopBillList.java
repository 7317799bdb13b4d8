/*
 * Shows a bill list of cooperation-execution examinations limited to what the current user should
 * see and work on. setFilter narrows the rows to those where the user is a cooperation handler,
 * the cooperation status is past "not started" and the nominate bill is not waiting for
 * appointment. It also fixes the sort order. The other handlers adjust the columns, reformat one
 * display column and install a list data provider built around the "coophandler" field.
 */
package kd.tdc.cadm.formplugin.web.examine;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;
import kd.tdc.cadm.common.enums.nominate.AppointStatusEnum;
import kd.tdc.cadm.common.enums.tenure.ExamCoopStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.DismissPositionCommonService;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;

/**
 * @Description 配合执行考核单据列表界面
 */
public final class ExamineCoopBillList extends HRCoreBaseList {

    /**
     * Field key of the column holding the position to be dismissed; packageData reformats only
     * this column.
     */
    private static final String WILL_DISMISS_POSITION = "nominatebill.dposition.name";

    @Override
    public void setFilter(SetFilterEvent evt) {
        //配合人员过滤（只有当前用户是配合人员才展示）
        QFilter coopHandlerFilter = new QFilter("coophandler.fbasedataid", "in", RequestContext.get().getCurrUserId());
        //显示配合执行考核状态不为未开始的单据
        QFilter coopstatusFilter = new QFilter("coopstatus", "not in", ExamCoopStatusEnum.NOT_START.getNumber());
        //任免状态不为待任免单据
        QFilter appointStatusQFilter = new QFilter("nominatebill.appointstatus", "!=", AppointStatusEnum.WAIT_APPOINT.getVal());

        // The three filters are added to the event's filter list, so a row must pass all of them
        // to appear.
        evt.getQFilters().add(appointStatusQFilter);
        evt.getQFilters().add(coopHandlerFilter);
        evt.getQFilters().add(coopstatusFilter);

        // Rows are sorted by cooperation status ascending, and within the same status the newest
        // bill comes first.
        evt.setOrderBy("coopstatus asc,createtime desc");
    }

    @Override
    public void beforeCreateListColumns(final BeforeCreateListColumnsArgs args) {
        FormCommonService formCommonService = new FormCommonService();
        // The column setup is handed to the shared service, with "employee.empnumber" as the field
        // key it works on.
        formCommonService.beforeCreateListColumns(args, "employee.empnumber");
    }

    @Override
    public void packageData(PackageDataEvent eve) {
        DismissPositionCommonService dismissPositionCommonService = new DismissPositionCommonService();
        // The event source is cast to ColumnDesc, so this handler expects to be raised for a list
        // column cell.
        ColumnDesc source = (ColumnDesc) eve.getSource();
        String fieldKey = source.getFieldKey();
        if (WILL_DISMISS_POSITION.equals(fieldKey)) {
            // The dismiss-position cell is rebuilt by the shared service, which is also given the
            // "nominatebill.djob.name" field.
            dismissPositionCommonService.packageDismissPositionData(eve, WILL_DISMISS_POSITION, "nominatebill.djob.name");
        }
    }

    @Override
    public void beforeCreateListDataProvider(final BeforeCreateListDataProviderArgs args) {
        // The parent sets up its provider first; the one set below replaces whatever provider the
        // args held.
        super.beforeCreateListDataProvider(args);
        CadmFormService.CadmListShowHandler listDataProvider = new CadmFormService.CadmListShowHandler(this,"coophandler");
        args.setListDataProvider(listDataProvider);
    }
}
