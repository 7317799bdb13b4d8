/*
 * Publicity bill list plugin: it narrows the list to bills the current user handles, then wires
 * the list's reject, withdraw and publicity operations to helper form services. Before reject or
 * withdraw runs, the affected bills are loaded and handed to a validator service. After the
 * publicity entry operation "donothing_publicity_list", the selected bills are checked and a modal
 * publicity window opens. When that window closes with action "publicity", closedCallBack performs
 * the publicity through PublicityBillApplicationService and reports the outcome. Each handler
 * creates its service objects locally, so the only state handlers share is the view's current row
 * selection.
 */
package kd.tdc.cadm.formplugin.web.publicity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;
import kd.tdc.cadm.bussiness.application.service.PublicityBillApplicationService;
import kd.tdc.cadm.bussiness.infrastructure.utils.CastUtils;
import kd.tdc.cadm.common.enums.nominate.AppointStatusEnum;
import kd.tdc.cadm.common.enums.nominate.PublicityStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchRejectFormService;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchWithdrawFormService;
import kd.tdc.cadm.formplugin.web.formservice.AppointPublicityWithdrawFormService;
import kd.tdc.tdcs.bussiness.application.external.BosLogService;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;

/**
 * Every handler reads getSelectedRows() at the moment it runs, so the publicity flow relies on the
 * selection staying the same between opening the window and its close callback.
 */
public final class PublicityBillList extends HRCoreBaseBillList {

    /**
     * 检查操作权限
     */
    private static final String HAS_PUB_PERM = "haspubperm";
    /**
     * Publicity statuses that setFilter hides from the list: the NOT_TRIGGER and DEL values of
     * PublicityStatusEnum.
     */
    private static final List<String> STATUS_LIST = Arrays.asList(PublicityStatusEnum.NOT_TRIGGER.getPubStatus(), PublicityStatusEnum.DEL.getPubStatus());
    private static final String WILL_DISMISS_POSITION = "nominatebill.dposition.name";

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // Keeps only bills whose activity instance lists the current user among its handlers.
        QFilter handlerFilter = new QFilter("activityins.handlers.fbasedataid","in",RequestContext.get().getCurrUserId());
        setFilterEvent.getQFilters().add(handlerFilter);
        // Drops bills whose linked nominate bill still has the WAIT_APPOINT appointment status.
        QFilter appointStatusQFilter = new QFilter("nominatebill.appointstatus","!=", AppointStatusEnum.WAIT_APPOINT.getVal());
        // Keeps only activity instances whose isabandon flag is "0".
        QFilter abandonFilter = new QFilter("activityins.isabandon","=","0");
        setFilterEvent.getQFilters().add(appointStatusQFilter);
        setFilterEvent.getQFilters().add(new QFilter("pubstatus","not in",STATUS_LIST));
        setFilterEvent.getQFilters().add(abandonFilter);
        // Rows are grouped by publicity status, and within each status the most recently created
        // rows come first.
        setFilterEvent.setOrderBy("pubstatus asc,createtime desc");
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        CadmFormService.CadmListShowHandler listDataProvider = new CadmFormService.CadmListShowHandler(this,"handler");
        args.setListDataProvider(listDataProvider);
    }

    /**
     * Column setup is delegated entirely to FormCommonService, which is given the employee number
     * field path.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        FormCommonService formCommonService = new FormCommonService();
        formCommonService.beforeCreateListColumns(args,"employee.empnumber");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AppointBatchRejectFormService rejectFormService =  new AppointBatchRejectFormService();
        AppointPublicityWithdrawFormService appointPublicityWithdrawFormService =  new AppointPublicityWithdrawFormService();
        // The cast assumes the operation source is always a FormOperate.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("reject".equals(operateKey)){
            rejectFormService.setExportBills(getPublicityBills());
            rejectFormService.callValidatorBeforeDoOperation(args,"reject",this);
        }
        if ("withdraw".equals(operateKey)){
            appointPublicityWithdrawFormService.setExportBills(getPublicityBillsByWithdraw());
            appointPublicityWithdrawFormService.callValidatorBeforeDoOperation(args,operateKey,this);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AppointBatchWithdrawFormService withdrawFormService = new AppointBatchWithdrawFormService();
        PublicityBillApplicationService publicityBillApplicationService = new PublicityBillApplicationService();
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if (operateKey.equals("donothing_publicity_list")) {
            // Reloads the pubstatus of every selected row, so the check below uses stored values
            // rather than whatever the list currently shows.
            DynamicObject[] pubBills = publicityBillApplicationService.queryPublicityBillById("id,nominatebill,pubstatus", HRArrayUtils.objects2ArrayList(getSelectedRows().getPrimaryKeyValues()));
            // One bill that cannot be published blocks the whole selection. For example, if three
            // rows are selected and one is not awaiting publicity, none of them proceed and the
            // window never opens.
            boolean checkResult = Arrays.stream(pubBills).anyMatch(pubBill -> !PublicityStatusEnum.canBePublicity(pubBill.getString("pubstatus")));
            if (checkResult) {
                String tipNotification = ResManager.loadKDString("操作失败。仅可操作公示状态为“待公示/待重新公示”的数据。",
                        "PublicityBillList_9", "tdc-cadm-formplugin", new Object[0]);
                this.getView().showErrorNotification(tipNotification);
                // The failure is also written to the operation log with the same localized
                // message, tied to the operation that triggered it.
                BosLogService.recordLocalStringOpLogWithOp(this.getView(), "cadm_publicity", operate, new MultiLangEnumBridge("操作失败。仅可操作公示状态为“待公示/待重新公示”的数据。", "PublicityBillList_9", "tdc-cadm-formplugin"));
                return;
            }
            showPubWindowForm();
        }
        // After reject or withdraw, the list refresh is delegated to the batch withdraw service
        // for both operations.
        if (operateKey.equals("reject")|| operateKey.equals("withdraw")) {
            withdrawFormService.refreshAfterDoOperation(args,this);
        }
    }

    /**
     * Builds the modal "cadm_pubwindow" form in add-new status and passes it the selected ids plus
     * two code-rule numbers.
     */
    private void showPubWindowForm() {
        PublicityBillApplicationService publicityBillApplicationService = new PublicityBillApplicationService();
        IFormView view = this.getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cadm_pubwindow");
        Map<String, Object> customParam = Maps.newHashMap();
        if (HRStringUtils.equals("publicity", "publicity")) {
            // Only the first selected bill is loaded. It serves as the data context for both
            // code-rule number reads and supplies the prefill values below.
            DynamicObject pubBill = publicityBillApplicationService.queryOriginalOneById("id,pubstartdate,pubenddate,pubfile,pubinstruction", getSelectedRows().getPrimaryKeyValues()[0]);
            // The batch number and file number come from the code rules of "cadm_publicity" and
            // "cadm_publicitybasebill", both evaluated for the current organization.
            String pubBatchNum = CodeRuleServiceHelper.readNumber("cadm_publicity", pubBill, String.valueOf(RequestContext.get().getOrgId()));
            String pubFileNum = CodeRuleServiceHelper.readNumber("cadm_publicitybasebill", pubBill, String.valueOf(RequestContext.get().getOrgId()));
            customParam.put("pubbatchnum",pubBatchNum);
            customParam.put("pubfilenum",pubFileNum);
            customParam.put("ids", getSelectedRows().getPrimaryKeyValues());
            showParameter.setStatus(OperationStatus.ADDNEW);
            // Existing file, dates and instruction are prefilled only when exactly one row is
            // selected. With several rows selected, the window opens without them, since they
            // could differ between bills.
            if (getSelectedRows().size() == 1) {
                customParam.put("pubfile",pubBill.getString("pubfile"));
                customParam.put("pubstartdate",pubBill.getDate("pubstartdate"));
                customParam.put("pubenddate",pubBill.getDate("pubenddate"));
                customParam.put("pubinstruction",pubBill.getString("pubinstruction"));
            }
        }
        customParam.put("ids", getSelectedRows().getPrimaryKeyValues());
        showParameter.setCustomParams(customParam);
        // The "publicity" action id is what routes this window's close into the publicity branch
        // of closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this,"publicity"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent callBackEvent) {
        super.closedCallBack(callBackEvent);
        CadmFormService cadmFormService = new CadmFormService();
        AppointBatchRejectFormService rejectFormService = new AppointBatchRejectFormService();
        PublicityBillApplicationService publicityBillApplicationService = new PublicityBillApplicationService();
        AppointBatchWithdrawFormService withdrawFormService = new AppointBatchWithdrawFormService();
        Map<String, Object> returnMap = CastUtils.castMap(callBackEvent.getReturnData(), String.class);
        String actionId = callBackEvent.getActionId();
        if ("withdraw_part".equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
            withdrawFormService.withdrawPartCloseCallBackPublicity(returnMap,this);
        }
        if ("withdraw_all".equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
            withdrawFormService.withdrawAllCloseCallBack(returnMap,this);
        }
        if ("reject_all".equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
            rejectFormService.rejectAllCloseCallBack(returnMap,this);
        }
        if ("reject_part".equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
            rejectFormService.rejectPartCloseCallBack(returnMap,this);
        }

        Boolean isOperationClose = (Boolean) returnMap.get("isClose");
        // The publicity branch runs when the window reports isClose as TRUE or returns nothing. It
        // then invokes the haspubperm operation and stops silently if that returns no result or an
        // unsuccessful one.
        if ("publicity".equals(actionId) && (CollectionUtils.isEmpty(returnMap) || Boolean.TRUE.equals(isOperationClose))) {
            OperationResult hasPubPerm = this.getView().invokeOperation(HAS_PUB_PERM);
            if (hasPubPerm == null || !hasPubPerm.isSuccess()) {
                return;
            }
            String opName = ResManager.loadKDString("公示", "PublicityBillList_13", "tdc-cadm-formplugin", new Object[0]);
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("公示", "PublicityBillList_13", "tdc-cadm-formplugin");
            // An empty return map is treated as a cancelled publicity. It is logged as a
            // cancellation and nothing else happens.
            if (CollectionUtils.isEmpty(returnMap)) {
                if (HRStringUtils.isNotEmpty(opName)) {
                    // 公示已取消
                    BosLogService.recordLocalStringOpLogWithNoOp(this.getView(), "cadm_publicity", actionId, opNameBridge, new MultiLangEnumBridge("公示已取消。", "PublicityBillList_21", "tdc-cadm-formplugin"));
                }
                return;
            }
            IFormView view = this.getView();
            String successNotification = ResManager.loadKDString("公示成功。", "PublicityBillList_5", "tdc-cadm-formplugin", new Object[0]);
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
            // Selected primary keys are converted to Long through their string form before being
            // passed to the service.
            List<Long> pkIds = Arrays.stream(primaryKeyValues).map(primaryKey -> Long.valueOf(primaryKey.toString())).collect(Collectors.toList());
            // The service returns the bill numbers that failed. An empty set means every selected
            // bill was published.
            Set<String> failedBillNos = publicityBillApplicationService.doPublicAfterConfirmOp(returnMap, pkIds);
            if (CollectionUtils.isEmpty(failedBillNos)) {
                view.showSuccessNotification(successNotification);
                // 公示成功
                BosLogService.recordLocalStringOpLogWithNoOp(this.getView(), "cadm_publicity", actionId, opNameBridge, new MultiLangEnumBridge("公示成功。", "PublicityBillList_5", "tdc-cadm-formplugin"));
                // On full success the list is refreshed and the form action is sent, so the new
                // publicity statuses appear at once.
                view.invokeOperation("refresh");
                view.sendFormAction(view);
            } else {
                String tipNotification = ResManager.loadKDString("操作失败。仅可操作公示状态为“待公示/待重新公示”的数据。",
                        "PublicityBillList_9", "tdc-cadm-formplugin", new Object[0]);
                // With a single selected row, a plain error notification is enough. With several
                // rows, a summary result is shown instead.
                if (this.getSelectedRows().size() == 1) {
                    view.showErrorNotification(tipNotification);
                    // 操作失败。仅可操作公示状态为“待公示/待重新公示”的数据。
                    BosLogService.recordLocalStringOpLogWithNoOp(this.getView(), "cadm_publicity", actionId, opNameBridge, new MultiLangEnumBridge("操作失败。仅可操作公示状态为“待公示/待重新公示”的数据。", "PublicityBillList_9", "tdc-cadm-formplugin"));
                    view.invokeOperation("refresh");
                    view.sendFormAction(view);
                } else {
                    List<String> errorMsgList = Lists.newArrayList();
                    int total = this.getSelectedRows().size();
                    int failedNum = failedBillNos.size();
                    // Successes are derived from the counts. For example, 5 selected rows with 2
                    // failed bill numbers give the title "共5条单据，公示操作成功3条，失败2条。", and each failed
                    // bill number is prefixed to the failure tip.
                    int successNum = total - failedNum;
                    String title = MessageFormat.format(ResManager.loadKDString("共{0}条单据，公示操作成功{1}条，失败{2}条。", "PublicityBillList_1", "tdc-cadm-formplugin", new Object[0]), total, successNum, failedNum);
                    failedBillNos.forEach((billNo) -> {
                        errorMsgList.add(billNo + ":" + tipNotification);
                    });
                    cadmFormService.showBosDefaultOperationResult(title, errorMsgList, view);
                    // 共{0}条单据，公示操作成功{1}条，失败{2}条。
                    BosLogService.recordLocalStringOpLogWithNoOp(this.getView(), "cadm_publicity", actionId, new MultiLangEnumBridge("公示", "PublicityBillList_13", "tdc-cadm-formplugin"), new MultiLangEnumBridge("共{0}条单据，公示操作成功{1}条，失败{2}条。", "PublicityBillList_1", "tdc-cadm-formplugin"), null, null, new String[]{String.valueOf(total), String.valueOf(successNum), String.valueOf(failedNum)});
                }
            }
        }
    }

    /**
     * Expands the selection to whole publicity batches. For example, if A is in batch B1 and B has
     * no batch number, the result holds every bill in B1 plus B itself.
     */
    private DynamicObject[] getPublicityBillsByWithdraw(){
        PublicityBillApplicationService publicityBillApplicationService = new PublicityBillApplicationService();
        List<Object> pkIds = this.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        DynamicObject[] batchNumDynamic = publicityBillApplicationService.queryPublicityBillById("pubbatchnum",pkIds);
        if (null == batchNumDynamic || batchNumDynamic.length == 0) {
            return new DynamicObject[0];
        }
        // Maps each bill id to its batch number. If an id appears twice, the first batch number is
        // kept.
        Map<Object,String> pkMapBatchNum = Arrays.stream(batchNumDynamic).collect(Collectors.toMap(dynamicObject -> dynamicObject.get("id"), dynamicObject -> dynamicObject.getString("pubbatchnum"), (v1, v2) -> v1));
        List<String> batchNumList = Arrays.stream(batchNumDynamic).map(dynamicObject -> dynamicObject.getString("pubbatchnum")).distinct().collect(Collectors.toList());
        List<Object> notBatchNumList = Lists.newArrayList();
        // Null, "" and " " all mean "no batch". Selected bills with such a value are looked up one
        // by one and collected so they can be loaded individually.
        if (batchNumList.contains(null) ||batchNumList.contains("")||batchNumList.contains(" ")) {
            pkIds.forEach(pk -> {
                String batchNum = pkMapBatchNum.get(pk);
                if (HRStringUtils.isBlank(batchNum)) {
                    notBatchNumList.add(pk);
                }
            });
        }
        // The no-batch markers are removed so that only real batch numbers reach the batch query.
        // A single remove per value is enough because the list is already distinct.
        batchNumList.remove(null);
        batchNumList.remove("");
        batchNumList.remove(" ");
        String selectProperties = "id,employee.name,employee.empnumber,billno,nominatebill.aposition.name,nominatebill.ajob.name,nominatebill.appointstatus,nominatebill.dposition.name,nominatebill.djob.name,pubstatus,pubbatchnum";
        //拿到有公示批次号的数据
        DynamicObject[] haveBatchData = publicityBillApplicationService.getAllByPubBatchNumList(selectProperties,batchNumList);
        //拿到无公示批次号的数据
        DynamicObject[] dynamicObjects = publicityBillApplicationService.queryPublicityBillById(selectProperties,notBatchNumList);
        // Batch members come first in the result, followed by the selected bills that have no
        // batch number.
        List<DynamicObject> result = Lists.newArrayList(haveBatchData);
        result.addAll(Arrays.asList(dynamicObjects));
        return result.toArray(new DynamicObject[0]);
    }

    /**
     * Unlike the withdraw path, reject validation receives only the selected bills themselves,
     * loaded with the fields the reject service reads.
     */
    private DynamicObject[] getPublicityBills() {
        PublicityBillApplicationService publicityBillApplicationService = new PublicityBillApplicationService();
        List<Object> pkIds = this.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        return publicityBillApplicationService.queryPublicityBillById("id,employee.name,employee.empnumber,billno,nominatebill.aposition.name,nominatebill.appointstatus,nominatebill.dposition.name,pubstatus,nominatebill.ajob.name,nominatebill.djob.name",pkIds);
    }


}
