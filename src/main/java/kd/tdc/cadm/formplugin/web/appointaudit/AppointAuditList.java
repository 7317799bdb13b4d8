/*
 * Lists the qualification-review bills that the current user must handle and handles batch
 * rejection of the selected bills. setFilter narrows the rows to bills where the user is a
 * handler, the review status is neither not-triggered nor deleted, the nomination is not waiting
 * for appointment, and the activity is not abandoned. For "reject", beforeDoOperation loads the
 * selected bills into an AppointBatchRejectFormService and runs its validation; afterDoOperation
 * refreshes through the service. closedCallBack hands the data returned by the "reject_all" or
 * "reject_part" dialogs to the matching service method. Each handler creates its own service
 * instance, so nothing passes between them except through this list view.
 */
package kd.tdc.cadm.formplugin.web.appointaudit;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.cadm.bussiness.application.service.AuditBillApplicationService;
import kd.tdc.cadm.bussiness.infrastructure.utils.CastUtils;
import kd.tdc.cadm.common.enums.AppointAuditStatusEnum;
import kd.tdc.cadm.common.enums.nominate.AppointStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchRejectFormService;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;

public final class AppointAuditList extends HRCoreBaseList {


    /**
     * Review statuses excluded by the "not in" filter in setFilter; these are the same two
     * statuses that make the edit form refuse to open.
     */
    private static final List<String> STATUS_LIST = Arrays.asList(
        AppointAuditStatusEnum.NOT_TRIGGER.getNumber(),
        AppointAuditStatusEnum.DEL.getNumber());
    private static final String WILL_DISMISS_POSITION = "nominatebill.dposition.name";


    @Override
    public void setFilter(SetFilterEvent e) {

        // 获取当前用户ID
        long currUserId = RequestContext.get().getCurrUserId();

        // 过滤条件：处理人包含当前用户
        QFilter handlerFilter = new QFilter("activityins.handlers.fbasedataid", "in", currUserId);

        // 过滤条件：流程节点不为未触发或已删除的数据
        QFilter statusFilter = new QFilter("appoauditstatus", "not in", STATUS_LIST);

        // 过滤条件：除了待任免，其余都显示
        QFilter appointStatusQFilter = new QFilter("nominatebill.appointstatus", "!=",
                AppointStatusEnum.WAIT_APPOINT.getVal());
        // 过滤条件：除已放弃的数据
        QFilter abandonFilter = new QFilter("activityins.isabandon", "=", "0");
        // 添加过滤条件
        e.getQFilters().add(appointStatusQFilter);
        // "in" with a single id on the multi-valued handlers field keeps a bill when any of its
        // handlers is the current user.
        e.getQFilters().add(handlerFilter);
        // All four conditions are added to the event's filter list, and each one further narrows
        // the rows shown.
        e.getQFilters().add(statusFilter);
        e.getQFilters().add(abandonFilter);
        // 设置前端列表默认排序方式
        e.setOrderBy("appoauditstatus asc,createtime desc");

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AppointBatchRejectFormService rejectFormService = new AppointBatchRejectFormService();
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only the reject operation is intercepted; every other operation passes through
        // unchanged.
        if ("reject".equals(operateKey)) {
            // 设置批量退回单据信息，并调用退回前校验
            rejectFormService.setExportBills(this.getAuditBills());
            // The service receives the event args, so its validation can cancel the reject before
            // it executes.
            rejectFormService.callValidatorBeforeDoOperation(args, "reject", this);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AppointBatchRejectFormService rejectFormService = new AppointBatchRejectFormService();
        String operateKey = ((FormOperate)args.getSource()).getOperateKey();
        if (operateKey.equals("reject")) {
            // 退回操作后刷新列表
            rejectFormService.refreshAfterDoOperation(args, this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        AppointBatchRejectFormService rejectFormService = new AppointBatchRejectFormService();
        String actionId = evt.getActionId();
        // The return data is cast to a String-keyed map. A dialog closed without returning data
        // gives an empty or null map, and then neither branch runs.
        Map<String, Object> returnMap = CastUtils.castMap(evt.getReturnData(), String.class);
        // 全部退回
        if ("reject_all".equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
            rejectFormService.rejectAllCloseCallBack(returnMap, this);
        }
        // 部分退回
        if ("reject_part".equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
            rejectFormService.rejectPartCloseCallBack(returnMap, this);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Passes the employee number column key to the shared service, which adjusts that column
        // before the list columns are built.
        FormCommonService formCommonService = new FormCommonService();
        // 处理工号列表字段
        formCommonService.beforeCreateListColumns(args,"employee.empnumber");
    }

    /**
     * Turns the selected rows' primary keys into a list and queries, in one call, the bill,
     * employee, position, job and status fields that the reject service needs. An empty selection
     * yields an empty id list.
     */
    private DynamicObject[] getAuditBills() {
        AuditBillApplicationService auditApplicationService = new AuditBillApplicationService();
        List<Object> pkIds = this.getSelectedRows().stream()
            .map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // The field list must cover every property the reject service reads from the bills; a
        // property missing from it is not loaded on the returned objects.
        return auditApplicationService.queryAuditBillById("id,employee.name,employee.empnumber,billno,nominatebill.aposition.name,,nominatebill.dposition.name,nominatebill.appointstatus,appoauditstatus,nominatebill.ajob.name,nominatebill.djob.name", pkIds);

    }
}
