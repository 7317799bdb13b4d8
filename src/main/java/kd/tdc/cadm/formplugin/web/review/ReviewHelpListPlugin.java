/*
 * The "my cooperative reviews" list. It shows rows whose cooperater is the current user, excludes
 * nominations waiting for appointment, and sorts by coop status, then newest coopcreatetime first.
 * Columns are set up through FormCommonService with entryemp.empnumber as the employee number
 * field. packageData lets services fill the values of the dismiss-position column and the
 * cooperater number column.
 */
package kd.tdc.cadm.formplugin.web.review;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;
import kd.tdc.cadm.common.enums.nominate.AppointStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.DismissPositionCommonService;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;

/**
 * 功能名称：我的协评
 */
public final class ReviewHelpListPlugin extends HRCoreBaseBillList {


    private static final String WILL_DISMISS_POSITION = "nominatebill.dposition.name";

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // The cooperater field is compared directly with the current user id, so only reviews
        // assigned to this user are listed.
        setFilterEvent.getQFilters().add(new QFilter("cooperater", "=", RequestContext.get().getCurrUserId()));
        QFilter appointStatusQFilter = new QFilter("nominatebill.appointstatus", "!=", AppointStatusEnum.WAIT_APPOINT.getVal());
        setFilterEvent.getQFilters().add(appointStatusQFilter);
        // Rows are sorted by coop status ascending, and rows with the same status show the newest
        // first.
        setFilterEvent.setOrderBy("coopstatus asc,coopcreatetime desc");
    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        FormCommonService formCommonService = new FormCommonService();
        formCommonService.beforeCreateListColumns(args, "entryemp.empnumber");
    }

    /**
     * 数据打包时，有将要离任岗位的字段
     * 数据打包时，对离任岗位赋值
     *
     * @param e 事件
     */
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        CadmFormService cadmFormService = new CadmFormService();
        DismissPositionCommonService dismissPositionCommonService = new DismissPositionCommonService();
        ColumnDesc source = (ColumnDesc) e.getSource();
        String fieldKey = source.getFieldKey();
        // The dismiss-position cell is filled by DismissPositionCommonService, which also receives
        // the key of the matching job-name field.
        if (WILL_DISMISS_POSITION.equals(fieldKey)) {
            dismissPositionCommonService.packageDismissPositionData(e, WILL_DISMISS_POSITION, "nominatebill.djob.name");
        }
        // 协评人工号
        if ("cooperater.number".equals(fieldKey)) {
            cadmFormService.billListShowHandler(e, "cooperater");
        }
    }

}
