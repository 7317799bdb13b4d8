/*
 * Drives the probation list: it limits and orders the rows, and turns four button operations into
 * dialogs whose results are written back to the tenure record or the inspection bill.
 * afterDoOperation runs after a listed operation succeeds. It checks that one row is selected and
 * that the row's status allows the action, then opens a dialog with a CloseCallBack whose action
 * id is the operation key. closedCallBack later matches that action id, reads the returned map and
 * saves the change. The row key is read again from the selection at that point, so the same row
 * must still be selected when the dialog closes.
 */
package kd.tdc.cadm.formplugin.web.tenure.probation;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;
import kd.tdc.cadm.bussiness.application.service.ExpedBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.common.enums.tenure.ExpedStatusEnum;
import kd.tdc.cadm.common.enums.tenure.PositiveOperateEnum;
import kd.tdc.cadm.common.enums.tenure.PositiveStatusEnum;
import kd.tdc.cadm.common.enums.tenure.TenureStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.TenureFormService;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;

/**
 * 试用期管理列表插件
 */
public final class ProbationManageList extends HRDataBaseList {

    /**
     * 操作标识集合
     */
    private static final List<String> OPERATE_KEY_LIST = Lists.newArrayList("donothing_exped",
            "donothing_stopexped", "donothing_finishexped", "donothing_apply");

    /**
     * The base class's filters are kept and one more is added to the same list, so a row must pass
     * all of them.
     */
    @Override
    public void setFilter(final SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // 按转正状态、预计转正日期升序排序
        setFilterEvent.setOrderBy("positivestatus asc,prepositivedate asc");
        setFilterEvent.getQFilters().add(this.getCustomFilter());
    }

    /**
     * 构建数据过滤：仅显示转正状态不为空的数据
     *
     * @return {@link QFilter}
     */
    private QFilter getCustomFilter() {
        // The value compared against is a one-space string, so only rows whose positivestatus
        // equals exactly that string are dropped.
        return new QFilter("positivestatus", "!=", " ");
    }

    /**
     * 创建列表列
     *
     * @param args 创建列表列参数
     */
    @Override
    public void beforeCreateListColumns(final BeforeCreateListColumnsArgs args) {
        // Column setup is handed entirely to FormCommonService with the key mergelistcolumnap; the
        // base class hook is not called here.
        final FormCommonService formCommonService = new FormCommonService();
        formCommonService.beforeCreateListColumns(args, "mergelistcolumnap");
    }


    /**
     * Adds nothing to the base behaviour; the selection and status checks run after the operation,
     * in afterDoOperation.
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    /**
     * The services are created on each call and kept in no field. Nothing happens unless the key
     * is one of the four in OPERATE_KEY_LIST and the operation result is a success.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final TenureApplicationService tenureService = new TenureApplicationService();
        final TenureFormService tenureFormService = new TenureFormService();
        final ExpedBillApplicationService expedService = new ExpedBillApplicationService();
        final String operateKey = args.getOperateKey();
        // 操作成功
        if (OPERATE_KEY_LIST.contains(operateKey) && args.getOperationResult().isSuccess()) {
            // More than one selected row stops every listed operation with an error, because each
            // branch below acts on the first selected row only.
            if (this.getSelectedRows().size() > 1) {
                String errorNotification = ResManager.loadKDString("操作失败。一次只能操作一行数据。", "ProbationManageList_0",
                        "tdc-cadm-formplugin");
                if ("donothing_apply".equals(operateKey)) {
                    errorNotification = ResManager.loadKDString("操作失败。一次只能操作一行数据。",
                            "ProbationManageList_0", "tdc-cadm-formplugin");
                }
                this.getView().showErrorNotification(errorNotification);
                return;
            }
            // 发起考察
            if ("donothing_exped".equals(operateKey)) {
                final Map<String, Object> params = Maps.newHashMap();
                // With no row selected the inspection window still opens, with an empty parameter
                // map.
                if (this.getSelectedRows().size() > 0) {
                    final Object primaryKeyValue = this.getSelectedRows().get(0).getPrimaryKeyValue();
                    // Only employee and empposorgrel are loaded; their long ids and the row key go
                    // to the window under the keys employee, empposrel and tenure.
                    final DynamicObject tenureDy = tenureService.queryTenureOriginalOneById("employee,empposorgrel", primaryKeyValue);
                    params.put("employee", tenureDy.getLong("employee"));
                    params.put("empposrel", tenureDy.getLong("empposorgrel"));
                    params.put("tenure", primaryKeyValue);
                }
                // This window gets no CloseCallBack, which is why closedCallBack skips
                // donothing_exped.
                tenureFormService.showExploreWindow(this.getView(), params);
                // 其他操作需要获取任职信息
            } else {
                // One query loads the fields that all remaining branches need; employee.name is
                // read only by the stop branch.
                final Object primaryKeyValue = this.getSelectedRows().get(0).getPrimaryKeyValue();
                final DynamicObject tenureDy = tenureService.queryTenureOriginalOneById(
                        "employee,employee.name,prepositivedate," +
                                "expedcoopratio,positivestatus,expedstatus,realstartdate,planenddate", primaryKeyValue);
                // 申请转正
                if ("donothing_apply".equals(operateKey)) {
                    if (!PositiveStatusEnum.DELAY.getNumber().equals(tenureDy.getString("positivestatus"))
                            && !PositiveStatusEnum.TODO.getNumber().equals(tenureDy.getString("positivestatus"))) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("操作失败。仅可操作转正状态为“待转正/延期转正”的数据。",
                                        "ProbationManageList_2", "tdc-cadm-formplugin"));
                        return;
                    }
                    // The dates go to the apply window as Date values; its result map comes back
                    // to closedCallBack under the action id donothing_apply.
                    final Map<String, Object> paramMap = Maps.newHashMap();
                    paramMap.put("employee", tenureDy.get("employee"));
                    paramMap.put("prepositivedate", tenureDy.getDate("prepositivedate"));
                    paramMap.put("planenddate", tenureDy.getDate("planenddate"));
                    paramMap.put("realstartdate", tenureDy.getDate("realstartdate"));
                    tenureFormService.showApplyWindow(this.getView(), paramMap,
                            new CloseCallBack(this, operateKey));
                    // 完成考察
                } else if ("donothing_finishexped".equals(operateKey)) {
                    // Finishing is allowed only while expedstatus is TO_BE_EXAMINE or IN_EXAMINE;
                    // any other status gets the ProbationManageList_3 error.
                    if (!ExpedStatusEnum.TO_BE_EXAMINE.getNumber().equals(
                            tenureDy.getString("expedstatus"))
                            && !ExpedStatusEnum.IN_EXAMINE.getNumber().equals(
                            tenureDy.getString("expedstatus"))) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("操作失败。仅可操作考察状态为“待启动/考察中”的数据。",
                                        "ProbationManageList_3", "tdc-cadm-formplugin"));
                        return;
                    }
                    // 查询最新的考察单
                    final DynamicObject beHandleExpedDy = expedService.queryNewestExpedOneByTenureId("id",
                            this.getSelectedRows().get(0).getPrimaryKeyValue());
                    // Only the id of the newest inspection bill for this tenure is loaded, and its
                    // key opens the finish window. closedCallBack later passes the selected tenure
                    // key, not this bill id, to completeOrTerminateExpedBill.
                    tenureFormService.showFinishWindow(this.getView(),
                            beHandleExpedDy.getPkValue(), new CloseCallBack(this, operateKey));
                    // 终止考察
                } else if ("donothing_stopexped".equals(operateKey)) {
                    // Same status rule as finishing, with its own message key
                    // ProbationManageList_4.
                    if (!ExpedStatusEnum.TO_BE_EXAMINE.getNumber().equals(
                            tenureDy.getString("expedstatus"))
                            && !ExpedStatusEnum.IN_EXAMINE.getNumber().equals(
                            tenureDy.getString("expedstatus"))) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("操作失败。仅可终止考察状态为“待启动/考察中”的数据。",
                                        "ProbationManageList_4", "tdc-cadm-formplugin"));
                        return;
                    }
                    // setDefaultReasonByDepart receives this plugin and runs only after the status
                    // check passes, just before the terminate window opens.
                    tenureService.setDefaultReasonByDepart(this);
                    // The employee name is passed to the terminate window with null as the second
                    // argument; the result returns under the action id donothing_stopexped.
                    tenureFormService.showTerminateWindow(this.getView(), tenureDy.get("employee.name"), null,
                            new CloseCallBack(this, operateKey));
                }
            }
        }
    }

    /**
     * Each branch acts only when the dialog returned a Map, so closing without returning data
     * leaves the records unchanged.
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent callBackEvent) {
        super.closedCallBack(callBackEvent);
        final TenureApplicationService tenureService = new TenureApplicationService();
        final ExpedBillApplicationService expedService = new ExpedBillApplicationService();
        final String actionId = callBackEvent.getActionId();
        // 处理弹窗返回结果（发起考察除外）
        if (!"donothing_exped".equals(actionId) && OPERATE_KEY_LIST.contains(actionId)) {
            // 转正操作
            final Object returnData = callBackEvent.getReturnData();
            // The row key comes from the current selection when the dialog closes, not from the
            // data the dialog returned.
            if ("donothing_apply".equals(actionId) && returnData instanceof Map) {
                // 获取主键
                final Object primaryKeyValue = this.getSelectedRows().getPrimaryKeyValues()[0];
                // 更新转正信息（状态+计划日期等）
                final DynamicObject tenureDy = tenureService.queryTenureOneById(
                        "id," +
                                "positiveentryentity," +
                                "positiveentryentity.operation," +
                                "positiveentryentity.operationdate," +
                                "positiveentryentity.planunit," +
                                "positiveentryentity.opinion," +
                                "positiveentryentity.prepositivedateentry," +
                                "positiveentryentity.plannumber," +
                                "tenurestatus," +
                                "positivestatus," +
                                "realpositivedate," +
                                "prepositivedate", primaryKeyValue);
                // The value of operation picks the branch below that sets the status. The new
                // entry row is added whatever the value, even if it matches none of the four
                // operations.
                final String operation = (String) ((Map) returnData).get("operation");
                final DynamicObjectCollection positiveEntryEntity = tenureDy.getDynamicObjectCollection("positiveentryentity");
                // currDate is today passed through truncateDate and is what both date checks
                // compare against; operationdate below stores the untruncated current time.
                final Date currDate = HRDateTimeUtils.truncateDate(new Date());
                // 新增转正操作信息
                final DynamicObject entry = positiveEntryEntity.addNew();
                entry.set("operation", operation);
                entry.set("operationdate", new Date());
                entry.set("opinion", ((Map) returnData).get("opinion"));
                // 正常转正
                if (HRStringUtils.equals(operation, PositiveOperateEnum.NORMAL.getNumber())) {
                    final Date realPositiveDate = (Date) ((Map) returnData).get("realpositivedate");
                    tenureDy.set("realpositivedate", realPositiveDate);
                    // 实际转正日期晚于当前日期，则转正未生效；
                    if (HRDateTimeUtils.dayAfter(realPositiveDate, currDate)) {
                        tenureDy.set("positivestatus", PositiveStatusEnum.INEFFECTIVE.getNumber());
                    } else {
                        tenureDy.set("positivestatus", PositiveStatusEnum.DONE.getNumber());
                        tenureDy.set("tenurestatus", TenureStatusEnum.ASSUME.getNumber());
                    }
                    // 提前转正
                } else if (HRStringUtils.equals(operation, PositiveOperateEnum.ADVANCED.getNumber())) {
                    final Date realPositiveDate = (Date) ((Map) returnData).get("realpositivedate");
                    tenureDy.set("realpositivedate", realPositiveDate);
                    // 实际转正日期不晚于当前日期，则转正生效，否则未生效；
                    if (realPositiveDate.compareTo(currDate) <= 0) {
                        tenureDy.set("tenurestatus", TenureStatusEnum.ASSUME.getNumber());
                        tenureDy.set("positivestatus", PositiveStatusEnum.DONE.getNumber());
                    } else {
                        tenureDy.set("positivestatus", PositiveStatusEnum.INEFFECTIVE.getNumber());
                    }
                    // 延期转正
                } else if (HRStringUtils.equals(operation, PositiveOperateEnum.DELAY.getNumber())) {
                    // Delay stores the plan number, unit and new expected date on the entry. It
                    // also moves the tenure's prepositivedate to delaypreposdate, so the list
                    // order and the next apply check see the new date together with the DELAY
                    // status.
                    entry.set("plannumber", ((Map) returnData).get("plannumber"));
                    entry.set("planunit", ((Map) returnData).get("planunit"));
                    entry.set("prepositivedateentry", ((Map) returnData).get("delaypreposdate"));
                    tenureDy.set("prepositivedate", ((Map) returnData).get("delaypreposdate"));
                    tenureDy.set("positivestatus", PositiveStatusEnum.DELAY.getNumber());
                    // 拒绝转正
                } else if (HRStringUtils.equals(operation, PositiveOperateEnum.REFUSE.getNumber())) {
                    // Refusal changes only positivestatus; no dates are written.
                    tenureDy.set("positivestatus", PositiveStatusEnum.REFUSE.getNumber());
                }
                // One update saves both the new entry row and the header fields; the refresh after
                // it reloads the list with the new status.
                tenureService.update(tenureDy);
                // 提示
                this.getView().showSuccessNotification(ResManager.loadKDString("转正结果已确认。",
                        "ProbationManageList_5", "tdc-cadm-formplugin"));
                this.getView().invokeOperation("refresh");
                return;
            }
            // 完成考察
            if ("donothing_finishexped".equals(actionId) &&
                    returnData instanceof Map) {
                // Only a true success flag completes the bill; the notification and refresh run
                // only in that case.
                final Boolean success = (Boolean) ((Map) returnData).get("success");
                if (success) {
                    // 更新考察单为完成状态
                    expedService.completeOrTerminateExpedBill(ExpedStatusEnum.COMPLETE, null,
                            this.getSelectedRows().getPrimaryKeyValues()[0], 0L, RequestContext.get().getCurrUserId());
                    // 完成提示
                    this.getView().showSuccessNotification(ResManager.loadKDString("考察已完成。",
                            "ProbationManageList_6", "tdc-cadm-formplugin"));
                    this.getView().invokeOperation("refresh");
                }
            }
            // 终止考察
            if ("donothing_stopexped".equals(actionId) &&
                    returnData instanceof Map) {
                // Termination passes the returned terminatereason together with TERMINATED, where
                // finishing passes null.
                final Boolean success = (Boolean) ((Map) returnData).get("success");
                if (success) {
                    // 更新终止相关信息
                    expedService.completeOrTerminateExpedBill(ExpedStatusEnum.TERMINATED,
                            ((Map) returnData).get("terminatereason"), this.getSelectedRows().getPrimaryKeyValues()[0], 0L, RequestContext.get().getCurrUserId());
                    // 完成提示
                    this.getView().showSuccessNotification(ResManager.loadKDString("考察已终止。",
                            "ProbationManageList_7", "tdc-cadm-formplugin"));
                    this.getView().invokeOperation("refresh");
                }
            }
        }
    }

    /**
     * Replaces the list's data provider with a DimissionIconProvider built from the tenurestatus
     * field and the PROBATION and ASSUME codes.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // 按任职状态（试用/已转正）设置列表数据提供者
        args.setListDataProvider(new CadmFormService.DimissionIconProvider(
                        "tenurestatus",
                        Arrays.asList(new String[]{TenureStatusEnum.PROBATION.getNumber(), TenureStatusEnum.ASSUME.getNumber()})
                )
        );
    }
}
