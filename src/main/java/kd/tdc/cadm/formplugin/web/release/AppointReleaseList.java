/*
 * Drives the appointment release bill list: it limits the rows to active bills the current user
 * handles, checks the selection before a release, and runs the release from a modal window. A
 * release happens in three steps. First, "listrelease" is validated in beforeDoOperation. If it
 * succeeds, releaseCore opens "cadm_releasewindow". When that window closes, closedCallBack
 * re-checks permission, reports the outcome and releases the eligible bills. The selected rows are
 * re-read from the list at each step, so the selection at callback time decides what gets
 * released. Reject and withdraw work the same way through their form services.
 */
package kd.tdc.cadm.formplugin.web.release;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;
import kd.tdc.cadm.bussiness.application.service.ReleaseBillApplicationService;
import kd.tdc.cadm.bussiness.infrastructure.utils.CastUtils;
import kd.tdc.cadm.common.enums.nominate.AppointStatusEnum;
import kd.tdc.cadm.common.enums.nominate.ReleaseStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchRejectFormService;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchWithdrawFormService;
import kd.tdc.tdcs.bussiness.application.external.BosLogService;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;

/**
 * @description 任命发布单列表插件
 */
public final class AppointReleaseList extends HRCoreBaseBillList {

    /**
     * Release statuses that setFilter hides from the list through a "not in" condition.
     */
    private static final List<String> STATUS_LIST = Arrays.asList(
            ReleaseStatusEnum.NOT_TRIGGER.getNum(),
            ReleaseStatusEnum.DEL.getNum()
    );

    /**
     * 拟免职岗位名称字段
     */
    private static final String WILL_DISMISS_POSITION = "nominatebill.dposition.name";
    /**
     * 是否有发布权限
     */
    private static final String HAS_RELEASE_PERM = "hasreleaseperm";


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("release", "recallrelease", "reject");
    }

    /**
     * Every QFilter added to the event is combined, so a row must pass all four conditions to be
     * listed.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // 仅查询当前用户办理的
        QFilter handlerFilter = new QFilter("activityins.handlers.fbasedataid", "in",
                RequestContext.get().getCurrUserId());
        // 排除未触发和已删除状态的单据
        QFilter statusFilter = new QFilter("releasestatus", "not in", STATUS_LIST);
        // The single current user id is used with "in" against the handler list of the workflow
        // activity instance, so only bills where this user is one of the handlers match.
        e.getQFilters().add(handlerFilter);
        e.getQFilters().add(statusFilter);
        // 过滤任命状态为“待任命”
        QFilter appointStatusQFilter = new QFilter("nominatebill.appointstatus", "!=", AppointStatusEnum.WAIT_APPOINT.getVal());
        // Drops bills whose linked nomination bill is still waiting for appointment.
        e.getQFilters().add(appointStatusQFilter);

        // 过滤掉废弃流程
        QFilter abandonFilter = new QFilter("activityins.isabandon", "=", "0");
        // Keeps only rows whose activity instance abandon flag equals "0".
        e.getQFilters().add(abandonFilter);

        // 单据状态正序，创建时间倒序
        e.setOrderBy("releasestatus asc,createtime desc");
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Set after super, so this provider replaces any provider the base class installed; it is
        // bound to this plugin and the "activityins.handlers" path.
        CadmFormService.CadmListShowHandler listDataProvider = new CadmFormService.CadmListShowHandler(this, "activityins.handlers");
        args.setListDataProvider(listDataProvider);
    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        FormCommonService FORM_COMMON_SERVICE = new FormCommonService();
        // The base class column handling is not called here; columns come only from
        // FormCommonService, which is given the employee number field.
        FORM_COMMON_SERVICE.beforeCreateListColumns(args, "employee.empnumber");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AppointBatchRejectFormService REJECT_FORM_SERVICE = new AppointBatchRejectFormService();
        AppointBatchWithdrawFormService WITHDRAW_FORM_SERVICE = new AppointBatchWithdrawFormService();
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // The selected bills are reloaded and checked as a whole. For example, if three bills are
        // selected and one fails canBeRelease, an error is shown and logged and the whole
        // operation is cancelled, so none of the three is released.
        if ("listrelease".equals(operateKey)) {
            DynamicObject[] releaseArr = getSelectRows();
            List<String> statusNoOkList = Arrays.stream(releaseArr)
                    .filter(releaseBill ->
                            !ReleaseStatusEnum.canBeRelease(releaseBill.getString("releasestatus")))
                    .map(release -> release.getString("billno"))
                    .collect(Collectors.toList());
            // 存在不可发布状态的单据时提示并取消操作
            if (!CollectionUtils.isEmpty(statusNoOkList)) {
                String errorMess = ResManager.loadKDString("操作失败。仅可提交发布状态为“待发布/待重新发布”的数据。",
                        "AppointReleaseList_5", "tdc-cadm-formplugin", new Object[0]);
                this.getView().showErrorNotification(errorMess);
                BosLogService.recordLocalStringOpLogWithOp(this.getView(), "cadm_appointrelease", formOperate,
                        new MultiLangEnumBridge("操作失败。仅可提交发布状态为“待发布/待重新发布”的数据。",
                                "AppointReleaseList_5", "tdc-cadm-formplugin"));
                // Cancelling stops the release operation for every selected bill, not only for the
                // invalid ones.
                args.setCancel(true);
                return;
            }
        }
        if ("reject".equals(operateKey)) {
            // Rejection validation receives a fresh query of the selected bills, which also
            // includes the job names that getSelectRows does not load.
            REJECT_FORM_SERVICE.setExportBills(this.queryReleaseBills());
            REJECT_FORM_SERVICE.callValidatorBeforeDoOperation(args, "reject", this);
        }
        if ("withdraw".equals(operateKey)) {
            // Withdrawal validation gets the same fresh query before it runs.
            WITHDRAW_FORM_SERVICE.setExportBills(this.queryReleaseBills());
            WITHDRAW_FORM_SERVICE.callValidatorBeforeDoOperation(args, "withdraw", this);
        }
    }

    /**
     * 操作逻辑处理
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AppointBatchRejectFormService REJECT_FORM_SERVICE = new AppointBatchRejectFormService();
        String operateKey = args.getOperateKey();
        // The release window opens only when the operation result is a success, so a cancelled or
        // failed validation never reaches releaseCore.
        if ("listrelease".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // 发布业务处理 
            this.releaseCore();
        }
        // The reject and withdraw operations are both refreshed through the reject form service.
        if (operateKey.equals("reject") || operateKey.equals("withdraw")) {
            REJECT_FORM_SERVICE.refreshAfterDoOperation(args, this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        AppointBatchRejectFormService REJECT_FORM_SERVICE = new AppointBatchRejectFormService();
        ReleaseBillApplicationService RELEASE_BILL_APPLICATION_SERVICE = new ReleaseBillApplicationService();
        AppointBatchWithdrawFormService WITHDRAW_FORM_SERVICE = new AppointBatchWithdrawFormService();
        // 发布单列表关闭回调
        String actId = closedCallBackEvent.getActionId();
        // The window's return data is read as a String-keyed map; an empty map ends the callback
        // for every action id.
        Map<String, Object> returnMap = CastUtils.castMap(closedCallBackEvent.getReturnData(), String.class);

        if (CollectionUtils.isEmpty(returnMap)) {
            return;
        }
        // 关闭窗口回调，获取打印参数，执行发布
        if ("cadm_releasewindow".equals(actId)) {
            // 回调返回时，再执行一次发布窗口权限校验
            OperationResult hasReleasePerm = this.getView().invokeOperation(AppointReleaseList.HAS_RELEASE_PERM);
            if (hasReleasePerm == null || !hasReleasePerm.isSuccess()) {
                return;
            }
            // The ids come from the current list selection. Full bill objects are then loaded by
            // those ids so the status check uses stored data.
            DynamicObject[] releaseArr = getSelectRows();
            List<Object> idList = Arrays.stream(releaseArr)
                    .map(dataEntity -> dataEntity.getLong("id"))
                    .collect(Collectors.toList());
            DynamicObject[] dynamicObjects = new HRBaseServiceHelper("cadm_appointrelease")
                    .loadDynamicObjectArray(idList.stream().toArray());
            // 校验，并记录log
            this.noticeMessage(dynamicObjects, actId);
            DynamicObject[] releaseBills = Arrays.stream(dynamicObjects)
                    .filter(dynamicObject -> ReleaseStatusEnum.canBeRelease(dynamicObject.getString("releasestatus")))
                    .toArray(DynamicObject[]::new);
            // Only bills that pass canBeRelease are released; the map returned by the window is
            // passed through unchanged.
            RELEASE_BILL_APPLICATION_SERVICE.doReleaseForBatchBill(releaseBills, returnMap);
            // A refresh reloads the list, so released bills show their new status.
            this.getView().invokeOperation("refresh");
        }
        if ("withdraw_all".equals(actId)
                && !CollectionUtils.isEmpty(returnMap)) {
            // The other action ids are sent to the matching withdraw or reject callback, each with
            // the window's return map.
            WITHDRAW_FORM_SERVICE.withdrawAllCloseCallBack(returnMap, this);
        }
        if ("withdraw_part".equals(actId)
                && !CollectionUtils.isEmpty(returnMap)) {
            WITHDRAW_FORM_SERVICE.withdrawPartCloseCallBack(returnMap, this);
        }
        if ("reject_all".equals(actId)
                && !CollectionUtils.isEmpty(returnMap)) {
            REJECT_FORM_SERVICE.rejectAllCloseCallBack(returnMap, this);
        }
        if ("reject_part".equals(actId)
                && !CollectionUtils.isEmpty(returnMap)) {
            REJECT_FORM_SERVICE.rejectPartCloseCallBack(returnMap, this);
        }
    }

    /**
     * 记录日志，提示异常信息
     */
    private void noticeMessage(DynamicObject[] dynamicObjects, String actId) {
        CadmFormService CADM_FORM_SERVICE = new CadmFormService();
        List<String> statusNotOk = Arrays.stream(dynamicObjects)
                .filter(releaseBill ->
                        !ReleaseStatusEnum.canBeRelease(releaseBill.getString("releasestatus")))
                .map(release -> release.getString("billno"))
                .collect(Collectors.toList());
        List<String> statusOk = Arrays.stream(dynamicObjects)
                .filter(releaseBill ->
                        ReleaseStatusEnum.canBeRelease(releaseBill.getString("releasestatus")))
                .map(release -> release.getString("billno"))
                .collect(Collectors.toList());
        String mess = ResManager.loadKDString("发布成功", "AppointReleaseList_9",
                "tdc-cadm-formplugin", new Object[0]);
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("发布",
                "AppointReleaseList_6", "tdc-cadm-formplugin");
        if (CollectionUtils.isEmpty(statusNotOk)) {
            this.getView().showSuccessNotification(mess);
            BosLogService.recordLocalStringOpLogWithNoOp(this.getView(), "cadm_appointrelease", actId, opNameBridge,
                    new MultiLangEnumBridge("发布成功", "AppointReleaseList_9",
                            "tdc-cadm-formplugin"));
            return;
        }
        // failedNum is at least 1 here, because the all-passing case has already returned.
        int failedNum = statusNotOk.size();
        String errorMess = ResManager.loadKDString("操作失败。仅可提交发布状态为“待发布/待重新发布”的数据。",
                "AppointReleaseList_5", "tdc-cadm-formplugin", new Object[0]);
        if (!CollectionUtils.isEmpty(statusNotOk) && failedNum == 1 && dynamicObjects.length == 1) {
            this.getView().showErrorNotification(errorMess);
            BosLogService.recordLocalStringOpLogWithNoOp(this.getView(), "cadm_appointrelease", actId, opNameBridge,
                    new MultiLangEnumBridge("操作失败。仅可提交发布状态为“待发布/待重新发布”的数据。",
                            "AppointReleaseList_5", "tdc-cadm-formplugin"));
            return;
        }
        List<String> errorMsgList = Lists.newArrayList();
        int total = dynamicObjects.length;
        int successNum = statusOk.size();
        // MessageFormat fills {0}, {1} and {2} with the total, success and failure counts in that
        // order.
        String title = MessageFormat.format(ResManager.loadKDString("共{0}条单据，发布操作成功{1}条，失败{2}条。",
                "AppointReleaseList_2", "tdc-cadm-formplugin", new Object[0]), total, successNum, failedNum);
        // Each failed bill number is prefixed to the same status error text, giving one line per
        // bill in the result dialog.
        statusNotOk.forEach(billNo -> {
            errorMsgList.add(billNo + ":" + errorMess);
        });
        CADM_FORM_SERVICE.showBosDefaultOperationResult(title, errorMsgList, this.getView());
        // The log uses the same summary template, with the three counts passed as strings in the
        // same order as the displayed title.
        BosLogService.recordLocalStringOpLogWithNoOp(this.getView(), "cadm_appointrelease", actId,
                new MultiLangEnumBridge("发布",
                        "AppointReleaseList_6", "tdc-cadm-formplugin"),
                new MultiLangEnumBridge("共{0}条单据，发布操作成功{1}条，失败{2}条。",
                        "AppointReleaseList_2", "tdc-cadm-formplugin"),
                null, null, new String[]{String.valueOf(total), String.valueOf(successNum), String.valueOf(failedNum)});
    }

    /**
     * 发布业务处理
     */
    private void releaseCore() {
        // With no selected rows, no window opens and no numbers are generated.
        DynamicObject[] releaseArr = this.getSelectRows();
        if (HRArrayUtils.isEmpty(releaseArr)) {
            return;
        }
        // 获取若干参数，准备传入下个窗体使用
        String releaseBatchId = CodeRuleServiceHelper.getNumber("cadm_appointrelease",
                this.getModel().getDataEntity(), String.valueOf(RequestContext.get().getOrgId()));
        String fileId = CodeRuleServiceHelper.getNumber("cadm_releasebasebill",
                this.getModel().getDataEntity(), String.valueOf(RequestContext.get().getOrgId()));
        FormShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("cadm_releasewindow");
        showParameter.setCustomParam("releaseBatchId", releaseBatchId);
        showParameter.setCustomParam("fileId", fileId);
        List<String> billList = Arrays.stream(releaseArr)
                .map(release -> release.getString("billno"))
                .collect(Collectors.toList());
        List<Long> billIdList = Arrays.stream(releaseArr)
                .map(release -> release.getLong("id"))
                .collect(Collectors.toList());
        // Bill numbers are sent under "releaseIdList" and primary keys under "releasePkvalueList".
        showParameter.setCustomParam("releaseIdList", billList);
        showParameter.setCustomParam("releasePkvalueList", billIdList);
        // 若只选中一条单据，则将发布时间等参数带入发布窗口
        Map<String, Object> paramsMap = new HashMap<>(16);
        // Release time, signer, sign date and print template are prefilled only for a single
        // selected bill; with several bills the map stays empty.
        if (releaseArr.length == 1) {
            paramsMap.put("releasetime", releaseArr[0].get("releasetime"));
            paramsMap.put("signer", releaseArr[0].get("signer"));
            paramsMap.put("signdate", releaseArr[0].get("signdate"));
            paramsMap.put("relsprinttpl", releaseArr[0].get("relsprinttpl"));
        }
        showParameter.setCustomParam("paramsMap", paramsMap);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id "cadm_releasewindow" is what routes the window's close into the release
        // branch of closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "cadm_releasewindow"));
        this.getView().showForm(showParameter);
    }

    /**
     * Each selected primary key is cast to Long. The bills are loaded with the fields used by
     * status checks, logging and the window prefill.
     */
    private DynamicObject[] getSelectRows() {
        ReleaseBillApplicationService RELEASE_BILL_APPLICATION_SERVICE = new ReleaseBillApplicationService();
        List<Long> pkIds = this.getSelectedRows().stream()
                .map(releaseBill -> (Long) releaseBill.getPrimaryKeyValue())
                .collect(Collectors.toList());
        return RELEASE_BILL_APPLICATION_SERVICE.getOriginalReleaseBillById("id,billno,releasestatus,relsbatchnum,employee.empnumber," +
                "employee.name,releasetime,signer,signdate,relsprinttpl,nominatebill.aposition.name,nominatebill.appointstatus," +
                "nominatebill.dposition.name", pkIds);
    }

    /**
     * Passes the primary keys as plain objects and loads the same fields as getSelectRows plus the
     * appointed and dismissed job names, for the reject and withdraw services.
     */
    private DynamicObject[] queryReleaseBills() {
        ReleaseBillApplicationService RELEASE_BILL_APPLICATION_SERVICE = new ReleaseBillApplicationService();
        List<Object> pkIds = this.getSelectedRows().stream()
                .map(ListSelectedRow::getPrimaryKeyValue)
                .collect(Collectors.toList());
        return RELEASE_BILL_APPLICATION_SERVICE.queryReleaseBills("id,billno,releasestatus,relsbatchnum,employee.empnumber," +
                "employee.name,releasetime,signer,signdate,relsprinttpl," +
                "nominatebill.aposition.name,nominatebill.appointstatus," +
                "nominatebill.dposition.name,nominatebill.ajob.name,nominatebill.djob.name", pkIds);
    }
}
