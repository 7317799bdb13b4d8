/*
 * Drives the examination bill list and launches the start-examination form. setFilter limits rows
 * to bills where the current user is a handler of a live activity instance, hiding two examine
 * statuses and nominate bills still waiting for appointment. The "donothing_startexam" operation
 * runs in three steps: beforeDoOperation allows exactly one selected row, afterDoOperation
 * resolves the exam plans and opens "cadm_startexam" as a modal, and closedCallBack hands its
 * close event to ExamineFormService. The modal and the callback are linked by the action id
 * "startExamCloseCallBack".
 */
package kd.tdc.cadm.formplugin.web.examine;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.cadm.bussiness.application.service.ExamineBillApplicationService;
import kd.tdc.cadm.bussiness.infrastructure.utils.CastUtils;
import kd.tdc.cadm.common.enums.nominate.AppointStatusEnum;
import kd.tdc.cadm.common.enums.tenure.ExamCoopStatusEnum;
import kd.tdc.cadm.common.enums.tenure.ExamPlanTypeEnum;
import kd.tdc.cadm.common.enums.tenure.ExamineStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchRejectFormService;
import kd.tdc.cadm.formplugin.web.formservice.ExamineFormService;

public final class  ExamineBillList extends HRCoreBaseList {

    /**
     * Examine statuses that setFilter leaves out of the list through its "not in" filter.
     */
    private static final List<String> STATUS_LIST = Arrays.asList(ExamineStatusEnum.NOT_TRIGGER.getNumber(),
            ExamineStatusEnum.DEL.getNumber());
    private static final String WILL_DISMISS_POSITION = "nominatebill.dposition.name";

    @Override
    public void setFilter(SetFilterEvent e) {
        // 只能查看自己负责的单据
        final QFilter handlerFilter = new QFilter("activityins.handlers.fbasedataid", "in", RequestContext.get().getCurrUserId());
        final QFilter statusFilter = new QFilter("examinestatus", "not in", STATUS_LIST);
        final QFilter appointStatusQFilter = new QFilter("nominatebill.appointstatus", "!=", AppointStatusEnum.WAIT_APPOINT.getVal());
        final QFilter abandonFilter = new QFilter("activityins.isabandon", "=", "0");

        e.getQFilters().add(appointStatusQFilter);
        e.getQFilters().add(handlerFilter);
        e.getQFilters().add(statusFilter);
        e.getQFilters().add(abandonFilter);
        // Rows are grouped by examine status in ascending order, with the newest first inside each
        // status.
        e.setOrderBy("examinestatus asc,createtime desc");
    }

    /**
     * 关闭事件
     *
     * @param evt 关闭事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        ExamineFormService examineFormService = new ExamineFormService();

        String actionId = evt.getActionId();
        // This id must match the one given to CloseCallBack when the start-exam form is opened;
        // other callbacks only reach super.
        if ("startExamCloseCallBack".equals(actionId)) {
            examineFormService.examStartOpAfterCloseCallBack(this.getView(), evt);
        }
        Map<String, Object> returnMap = CastUtils.castMap(evt.getReturnData(), String.class);
        if ("reject_all".equals(actionId) && !returnMap.isEmpty()) {
            new AppointBatchRejectFormService().rejectAllCloseCallBack(returnMap, this);
        }
        if ("reject_part".equals(actionId) && !returnMap.isEmpty()) {
            new AppointBatchRejectFormService().rejectPartCloseCallBack(returnMap, this);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AppointBatchRejectFormService rejectFormService = new AppointBatchRejectFormService();

        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("reject".equals(operateKey)) {
            rejectFormService.setExportBills(Arrays.stream(this.getSelectedRows().getPrimaryKeyValues())
                    .map(pk -> new ExamineBillApplicationService().queryOne("billno,employee,nominatebill", pk)).toArray(DynamicObject[]::new));
            rejectFormService.callValidatorBeforeDoOperation(args, "reject", this);
        }
        if ("donothing_startexam".equals(operateKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // afterDoOperation reads get(0) from the selection, so the operation is cancelled
            // unless exactly one row is selected; zero rows would otherwise fail there.
            if (selectedRows.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("操作失败。一次只能操作一行数据。", "ExamineBillList_10", "tdc-cadm-formplugin"));
                args.setCancel(true);
            }
        }
    }

    /**
     * 考察-发起考察后打开发起考察页面
     *
     * @param args afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        ExamineFormService examineFormService = new ExamineFormService();
        ExamineBillApplicationService examineBillApplicationService = new ExamineBillApplicationService();

        String operateKey = args.getOperateKey();
        // The form opens only when the operation result is successful.
        if ("donothing_startexam".equals(operateKey) && args.getOperationResult().isSuccess()) {

            Object examineId = this.getSelectedRows().get(0).getPrimaryKeyValue();
            DynamicObject dataEntity = examineBillApplicationService.queryOne("nominatebill,org.id", examineId);
            DynamicObject nominateBill = dataEntity.getDynamicObject("nominatebill");


            // The cast requires the primary key to be a Long.
            List<Long> planIds = examineBillApplicationService.queryExamPlanIds((Long) examineId);
            // Keeps only the plans that are controlled for the bill's org and of type
            // APPOINT_EXAM. An empty result stops here with an error and opens no form.
            final List<Long> ids = examineFormService.getControlledExamPlanData(planIds, dataEntity.getLong("org.id"),
                    ExamPlanTypeEnum.APPOINT_EXAM);
            if (CollectionUtils.isEmpty(ids)) {
                this.getView().showErrorNotification(ResManager.loadKDString("未匹配到可用的考察方案，请检查考察方案或规则策略是否配置正确",
                        "ExamineBillList_11", "tdc-cadm-formplugin"));
                return;
            }

            // 如果不是第一次发起协作单 那么 到编辑页面不用重新编辑考察方案
            Object pkValue = dataEntity.getPkValue();
            String selectProperties = "coopstatus,examplan,examplan.examplanentry,coopresult,coopcomment," +
                    "examsla,isurge,createtime,cooptaketime,itemgroup,entryentity.examitem,entryentity.score," +
                    "entryentity.itemremark,examarrrecordid,startTime,handler,handletime";
            // 查出考察协作单
            DynamicObject[] coops = examineBillApplicationService.queryExamineCoopById(selectProperties
                    , Long.parseLong(pkValue.toString()));
            // 此动作是继续发起还是调整考察方案
            boolean isRestartExamCoop = false;
            boolean isAdjustExamPlan = false;
            // 考察方案协作单存在
            if (coops != null && coops.length > 0) {
                // 个数是否有大于0的
                long count = Arrays.stream(coops).filter(p -> (p.get("coopstatus").equals(ExamCoopStatusEnum.TO_BE_HANDLED.getNumber())
                        || p.get("coopstatus").equals(ExamCoopStatusEnum.COMPLETED.getNumber()))).count();
                if (count > 0) {
                    isRestartExamCoop = true;
                } else {
                    isAdjustExamPlan = true;
                }
            }
            FormShowParameter parameter = new FormShowParameter();
            // 动态对象传输，需要序列化
            parameter.setCustomParam("nominatebill", SerializationUtils.serializeToBase64(nominateBill));
            // 此动作是继续发起还是调整考察方案
            parameter.setCustomParam("isRestartExamCoop", isRestartExamCoop);
            // 发单考察情况下修改考察方案
            parameter.setCustomParam("adjustexamplan", isAdjustExamPlan);
            // ids holds the filtered plan ids, and org is the same org id that was used to filter
            // them.
            parameter.setCustomParam("examplan", ids);
            parameter.setCustomParam("id", examineId);
            parameter.setCustomParam("org", dataEntity.getLong("org.id"));
            parameter.setFormId("cadm_startexam");
            parameter.getOpenStyle().setShowType(ShowType.Modal);

            // This callback key routes the modal's close back to closedCallBack.
            parameter.setCloseCallBack(new CloseCallBack(this, "startExamCloseCallBack"));
            this.getView().showForm(parameter);
        }
    }

}
