/*
 * Shows the current user's issue bills and handles batch issue and reject from the list. setFilter
 * limits rows to bills where the current user is a handler, that are not untriggered or discarded,
 * whose nomination is not waiting for appointment and whose activity is not abandoned. After a
 * successful batchsubmit, it checks that every selected bill is pending, then opens a modal
 * dialog. When the dialog closes with data, that data is serialized into the listbatchconsent
 * operation. Reject is validated before the operation with freshly queried bills, and its
 * follow-up dialogs come back through closedCallBack under the keys reject_all and reject_part.
 */
package kd.tdc.cadm.formplugin.web.issue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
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
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;
import kd.tdc.cadm.bussiness.application.service.IssueBillApplicationService;
import kd.tdc.cadm.bussiness.infrastructure.utils.CastUtils;
import kd.tdc.cadm.common.enums.nominate.AppointStatusEnum;
import kd.tdc.cadm.common.enums.nominate.IssueStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchRejectFormService;
import kd.tdc.tdcs.bussiness.application.external.BosLogService;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;

/**
 * function 签发单列表
 */
public final class IssueBillList extends HRCoreBaseList {

    // 签发单状态为未触发和被废弃的单据不允许在列表界面展示
    private static final List<String> STATUS_LIST = Arrays.asList(
            IssueStatusEnum.UN_TRIGGER.getNumber(),
            IssueStatusEnum.DEL.getNumber());

    /**
     * Path of the dismissed-position name on the linked nomination bill.
     */
    private static final String WILL_DISMISS_POSITION = "nominatebill.dposition.name";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //按当前用户为处理人过滤
        QFilter handlerFilter = new QFilter("activityins.handlers.fbasedataid", "in", RequestContext.get().getCurrUserId());
        //过滤掉未触发和已废弃状态的单据
        QFilter statusFilter = new QFilter("issuestatus", "not in", STATUS_LIST);
        e.addCustomQFilter(handlerFilter);
        e.addCustomQFilter(statusFilter);
        // Added directly to the list's own filters rather than as a custom filter, and excludes
        // bills whose nomination appointstatus equals WAIT_APPOINT.
        QFilter appointStatusQFilter = new QFilter("nominatebill.appointstatus", "!=", AppointStatusEnum.WAIT_APPOINT.getVal());
        e.getQFilters().add(appointStatusQFilter);
        //待处理任务
        QFilter abandonFilter = new QFilter("activityins.isabandon", "=", "0");
        e.addCustomQFilter(abandonFilter);
        // Sorts by status ascending, then newest first, so rows with a lower status code appear
        // first.
        e.setOrderBy("issuestatus asc,createtime desc");
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replaces the default data provider with CadmListShowHandler, passing "handler" along
        // with this list.
        CadmFormService.CadmListShowHandler listDataProvider = new CadmFormService.CadmListShowHandler(this, "handler");
        args.setListDataProvider(listDataProvider);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AppointBatchRejectFormService rejectFormService = new AppointBatchRejectFormService();
        FormOperate source = (FormOperate) args.getSource();
        // 获取操作标识
        String operateKey = source.getOperateKey();
        //如果是驳回操作
        if ("reject".equals(operateKey)) {
            // The selected bills are loaded and handed to the reject service before its validator
            // runs, so validation sees current data rather than only the row keys.
            rejectFormService.setExportBills(getIssueBills());
            rejectFormService.callValidatorBeforeDoOperation(args, "reject", this);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AppointBatchRejectFormService rejectFormService = new AppointBatchRejectFormService();
        String operateKey = args.getOperateKey();
        AbstractOperate operate = (AbstractOperate) args.getSource();
        OperationResult operationResult = args.getOperationResult();
        // A missing operation result counts as a failure, so the batch flow runs only on an
        // explicit success.
        boolean success = Optional.ofNullable(operationResult).map(OperationResult::isSuccess).orElse(false);
        if ("batchsubmit".equals(operateKey) && success) {
            // 校验签发状态
            boolean isPass = checkIssueStatus();
            // If any selected bill is not pending, an error is shown and logged, and the flow
            // returns before the success log and the dialog.
            if (!isPass) {
                recordSubmitErrorInfo(operate);
                return;
            }
            // 记录操作日志
            BosLogService.recordLocalStringOpLogWithOp(this.getView(), "cadm_appointissue",
                operate, new MultiLangEnumBridge("点击了“签发”按钮", "IssueBillList_11", "tdc-cadm-formplugin"));
            // 显示弹窗-处理签发数据
            this.showBatchIssueDlg();
        }
        // Runs independently of the batchsubmit branch and passes every reject result to the
        // reject service.
        if (operateKey.equals("reject")) {
            rejectFormService.refreshAfterDoOperation(args, this);
        }
    }

    /**
     * 显示弹窗
     */
    private void showBatchIssueDlg() {
        IssueBillApplicationService issueApplicationService = new IssueBillApplicationService();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cadm_batchissuedlg");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback key "batchsubmit" is what closedCallBack matches to start the batch
        // consent.
        parameter.setCloseCallBack(new CloseCallBack(this, "batchsubmit"));
        parameter.setCustomParam("ids", this.getSelectedRows().getPrimaryKeyValues());
        // 查询详细信息
        Long primaryKeyValue = (Long) this.getSelectedRows().getPrimaryKeyValues()[0];
        DynamicObject[] dynamicObjects =
                issueApplicationService.queryOriginalIssueBillById("id", Collections.singletonList(primaryKeyValue));
        // 获取签发识别号
        DynamicObject dataEntity = dynamicObjects[0];
        // The number is read from the cadm_appointissue rule for the current org and passed to the
        // dialog as issuebatchnum.
        String batchNum = CodeRuleServiceHelper.readNumber("cadm_appointissue", dataEntity, String.valueOf(RequestContext.get().getOrgId()));
        parameter.setCustomParam("issuebatchnum", batchNum);
        this.getView().showForm(parameter);
    }

    /**
     * 记录提交失败的错误信息
     *
     * @param operate 当前操作
     */
    private void recordSubmitErrorInfo(AbstractOperate operate) {
        String errorMsg = ResManager.loadKDString("操作失败。仅可操作签发状态为“待签发”的数据。", "IssueBillList_7", "tdc-cadm-formplugin");
        this.getView().showErrorNotification(errorMsg);
        // The same message is both shown to the user and written to the operation log under
        // cadm_appointissue.
        BosLogService.recordLocalStringOpLogWithOp(this.getView(), "cadm_appointissue",
            operate, new MultiLangEnumBridge("操作失败。仅可操作签发状态为“待签发”的数据。", "IssueBillList_7", "tdc-cadm-formplugin"));
    }

    /**
     * 检验签发单状态是否都为待签发
     *
     * @return boolean
     */
    private boolean checkIssueStatus() {
        // With no rows selected, the collection is empty, anyMatch returns false and the check
        // passes.
        DynamicObjectCollection issueBillObjs = this.getIssueBillListData();
        // 获取签发单状态为非待签发的数据
        boolean isStatusError = issueBillObjs.stream()
                .anyMatch(issueBill -> !IssueStatusEnum.TOBE_ISSUE.getNumber().equals(issueBill.getString("issuestatus")));
        // 如果状态为非待签发则返回false
        return !isStatusError;
    }

    /**
     * 获取签发单列表数据
     *
     * @return 签发单列表数据
     */
    private DynamicObjectCollection getIssueBillListData() {
        // 存放签发单数据
        DynamicObjectCollection issueBillObjs = new DynamicObjectCollection();
        // 获取选中的数据
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Returns an empty collection rather than querying with no ids.
        if (selectedRows.isEmpty()) {
            return issueBillObjs;
        }
        // 获取选中行签发单id
        Object[] billIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        // 获取列表实例编号
        String entityNumber = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        // 根据编号及签发单id获取签发单据数据
        Map<Object, DynamicObject> issueBillObjsMap =
                BusinessDataServiceHelper.loadFromCache(billIds, entityNumber);
        // 返回获取的数据
        issueBillObjs.addAll(issueBillObjsMap.values());
        return issueBillObjs;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        AppointBatchRejectFormService rejectFormService = new AppointBatchRejectFormService();
        //用于获取关闭时的标识
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("batchsubmit".equals(actionId)) {
            // If the dialog closed without data, nothing is run.
            if (HRObjectUtils.isEmpty(returnData)) {
                return;
            }
            //批量签发
            OperateOption operateOption = OperateOption.create();
            // 跳过数据权限校验
            operateOption.setVariableValue("skipCheckDataPermission", "true");
            // The dialog's return data travels to the listbatchconsent operation as a Base64
            // string under batchIssueParams, and data permission checks are skipped for that call.
            operateOption.setVariableValue("batchIssueParams", SerializationUtils.serializeToBase64(returnData));
            this.getView().invokeOperation("listbatchconsent", operateOption);
        }
        // The return data is cast to a map for every action, and the reject branches run only when
        // that map is not empty.
        Map<String, Object> returnMap = CastUtils.castMap(returnData, String.class);
        if ("reject_all".equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
            rejectFormService.rejectAllCloseCallBack(returnMap, this);
        }
        if ("reject_part".equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
            rejectFormService.rejectPartCloseCallBack(returnMap, this);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        FormCommonService formCommonService = new FormCommonService();
        // Column setup is delegated to FormCommonService together with the field
        // employee.empnumber.
        formCommonService.beforeCreateListColumns(args, "employee.empnumber");
    }

    /**
     * 获取选中行的签发单数据
     */
    private DynamicObject[] getIssueBills() {
        // Queries id, employee, bill number, positions, jobs and statuses of the selected rows for
        // the reject service.
        IssueBillApplicationService issueApplicationService = new IssueBillApplicationService();
        //获取选中id
        List<Object> pkIds = getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        //查询数据
        return issueApplicationService.queryIssueBillById(
                "id,employee.name,employee.empnumber,billno,nominatebill.aposition.name,nominatebill.appointstatus,nominatebill.dposition.name,issuestatus," +
                        "nominatebill.ajob.name,nominatebill.djob.name",
                pkIds);
    }
}
