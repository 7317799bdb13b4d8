/*
 * A review bill list for the current handler. setFilter keeps bills whose activity instance lists
 * the current user as a handler and drops not-triggered or deleted reviews, nominations waiting
 * for appointment and abandoned activities. The operation donothing_areview_list checks that every
 * selected bill can be reviewed and then opens the cadm_areview modal with the selected ids. The
 * reject operation hands validation and refresh to AppointBatchRejectFormService, giving it the
 * selected bills loaded with employee and position fields. closedCallBack handles the results of
 * both rejects and of the review modal, writes operation logs through BosLogService, and refreshes
 * the list.
 */
package kd.tdc.cadm.formplugin.web.review;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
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
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;
import kd.tdc.cadm.bussiness.application.service.ReviewBillApplicationService;
import kd.tdc.cadm.bussiness.infrastructure.utils.CastUtils;
import kd.tdc.cadm.common.enums.nominate.AppointStatusEnum;
import kd.tdc.cadm.common.enums.nominate.ReviewStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchRejectFormService;
import kd.tdc.tdcs.bussiness.application.external.BosLogService;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;

/**
 * 功能名称：评议单列表
 */
public final class ReviewBillList extends HRCoreBaseBillList {

    /**
     * Callback action id that links the review modal opened in showReviewWindowForm to the review
     * branch of closedCallBack.
     */
    private static final String A_REVIEW = "areview";

    /**
     * Review statuses that setFilter removes from the list.
     */
    private static final List<String> STATUS_LIST = Arrays.asList(ReviewStatusEnum.NOT_TRIGGER.getReviewStatus(), ReviewStatusEnum.DEL.getReviewStatus());

    private static final String WILL_DISMISS_POSITION = "nominatebill.dposition.name";

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        FormCommonService formCommonService = new FormCommonService();
        // The shared column setup is given employee.empnumber as the employee number field of this
        // list.
        formCommonService.beforeCreateListColumns(args, "employee.empnumber");
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // The "in" test against the multi-value handlers field keeps a bill when the current user
        // is any one of its handlers.
        QFilter handlerFilter = new QFilter("activityins.handlers.fbasedataid", "in", RequestContext.get().getCurrUserId());
        setFilterEvent.getQFilters().add(handlerFilter);
        setFilterEvent.getQFilters().add(new QFilter("reviewstatus", "not in", STATUS_LIST));
        // 排除待任命状态的单据
        QFilter appointStatusQFilter = new QFilter("nominatebill.appointstatus", "!=", AppointStatusEnum.WAIT_APPOINT.getVal());
        setFilterEvent.getQFilters().add(appointStatusQFilter);

        // Only activity instances whose isabandon flag is "0" stay visible.
        QFilter abandonFilter = new QFilter("activityins.isabandon", "=", "0");
        setFilterEvent.getQFilters().add(abandonFilter);
        // Rows are sorted by review status ascending, and rows with the same status show the
        // newest first.
        setFilterEvent.setOrderBy("reviewstatus asc,createtime desc");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AppointBatchRejectFormService rejectFormService = new AppointBatchRejectFormService();
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("reject".equals(operateKey)) {
            // The selected bills must be loaded into the service before
            // callValidatorBeforeDoOperation runs, because the validator works on them.
            rejectFormService.setExportBills(getReviewBills());
            rejectFormService.callValidatorBeforeDoOperation(args, "reject", this);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AppointBatchRejectFormService rejectFormService = new AppointBatchRejectFormService();
        ReviewBillApplicationService reviewBillApplicationService = new ReviewBillApplicationService();
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if ("donothing_areview_list".equals(operateKey)) {
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
            // Keys are converted through toString before parsing, so any key whose text is numeric
            // becomes a Long.
            List<Long> pkIds = Arrays.stream(primaryKeyValues).map(primaryKeyValue -> Long.valueOf(primaryKeyValue.toString())).collect(Collectors.toList());
            DynamicObject[] reviewBills = reviewBillApplicationService.getOriginalReviewBillById("id,reviewstatus", pkIds);
            // 判断所选单据评议状态是否可以发起评议，如不能则提示
            boolean checkResult = Arrays.stream(reviewBills).anyMatch(reviewBill -> !ReviewStatusEnum.canReview(reviewBill.getString("reviewstatus")));
            if (checkResult) {
                String tipNotification = ResManager.loadKDString("操作失败。仅可操作评议状态为“待评议/评议中”的数据。", "ReviewBillList_0", "tdc-cadm-formplugin");
                this.getView().showErrorNotification(tipNotification);
                BosLogService.recordLocalStringOpLogWithOp(getView(), "cadm_reviewbill", operate, new MultiLangEnumBridge("操作失败。仅可操作评议状态为“待评议/评议中”的数据。", "ReviewBillList_0", "tdc-cadm-formplugin"));
            } else {
                showReviewWindowForm();
            }
        }

        // reject is checked independently of the previous branch, so the batch-reject service
        // refreshes the list after its own operation.
        if (operateKey.equals("reject")) {
            rejectFormService.refreshAfterDoOperation(args, this);
        }
    }

    private void showReviewWindowForm() {
        IFormView view = this.getView();
        FormShowParameter showParameter = new FormShowParameter();
        //设置弹出页面的标识
        showParameter.setFormId("cadm_areview");

        Map<String, Object> customParam = Maps.newHashMap();
        // 选中的rows,多选
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // With nothing selected no form is shown; an empty selection also passes the anyMatch
        // check above, because anyMatch on an empty stream is false.
        if (selectedRows.size() == 0) {
            return;
        }
        // The selected primary keys reach the modal as the custom parameter "ids".
        customParam.put("ids", HRArrayUtils.objects2ArrayList(selectedRows.getPrimaryKeyValues()));
        showParameter.setCustomParams(customParam);
        // Registering this plugin with A_REVIEW makes the modal's close land in closedCallBack
        // with that action id.
        showParameter.setCloseCallBack(new CloseCallBack(this, A_REVIEW));
        //作为弹出框view并展示
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent callBackEvent) {
        super.closedCallBack(callBackEvent);
        AppointBatchRejectFormService rejectFormService = new AppointBatchRejectFormService();
        CadmFormService cadmFormService = new CadmFormService();
        IFormView view = this.getView();
        Map<String, Object> returnMap = CastUtils.castMap(callBackEvent.getReturnData(), String.class);
        String actionId = callBackEvent.getActionId();
        // 驳回
        if ("reject_all".equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
            rejectFormService.rejectAllCloseCallBack(returnMap, this);
        }
        // 定向驳回
        if ("reject_part".equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
            rejectFormService.rejectPartCloseCallBack(returnMap, this);
        }
        // 发起评议弹窗关闭操作
        if (A_REVIEW.equals(actionId) &&
                (CollectionUtils.isEmpty(returnMap) || Boolean.TRUE.equals(returnMap.get("isClose")))) {
            String opName = ResManager.loadKDString("发起评议", "ReviewBillList_1", "tdc-cadm-formplugin");
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("发起评议", "ReviewBillList_1", "tdc-cadm-formplugin");
            if (CollectionUtils.isEmpty(returnMap)) {
                if (HRStringUtils.isNotEmpty(opName)) {
                    BosLogService.recordLocalStringOpLogWithNoOp(getView(), "cadm_reviewbill", actionId, opNameBridge, new MultiLangEnumBridge("评议已取消。", "ReviewBillList_2", "tdc-cadm-formplugin"));
                }
                return;
            }
            Set<String> failedIds = CastUtils.castSet(returnMap.get("failedIds"), String.class);
            // allSucceeded is true when failedIds is null or empty, meaning every bill started its
            // review successfully.
            boolean allSucceeded = CollectionUtils.isEmpty(failedIds);
            // On full success the method shows a notice, refreshes and logs, then returns, so the
            // refresh at the end of the method is not run a second time.
            if (allSucceeded) {
                String successNotification = ResManager.loadKDString("发起评议成功。", "ReviewBillList_3", "tdc-cadm-formplugin");
                view.showSuccessNotification(successNotification);
                // 刷新列表
                view.invokeOperation("refresh");
                // sendFormAction pushes the refreshed list to the client within this request.
                view.sendFormAction(view);
                BosLogService.recordLocalStringOpLogWithNoOp(getView(), "cadm_reviewbill", actionId, opNameBridge, new MultiLangEnumBridge("发起评议成功。", "ReviewBillList_3", "tdc-cadm-formplugin"));
                return;
            }
            // 错误提示
            List<String> errorMsgList = Lists.newArrayList();
            List<String> billNoList = new ArrayList<>(failedIds);
            String tipNotification = ResManager.loadKDString("操作失败。仅可操作评议状态为“待评议/评议中”的数据。", "ReviewBillList_0", "tdc-cadm-formplugin");
            billNoList.forEach(billNo -> errorMsgList.add(billNo + ":" + tipNotification));
            // The total is read from the current selection. Five selected and two failed give the
            // title "共5条单据，发起评议操作成功3条，失败2条。" and two detail lines of the form billno:message.
            int total = this.getSelectedRows().size();
            int failedNum = failedIds.size();
            int successNum = total - failedNum;
            String title = MessageFormat.format(ResManager.loadKDString("共{0}条单据，发起评议操作成功{1}条，失败{2}条。", "ReviewBillList_4", "tdc-cadm-formplugin")
                    , total, successNum, failedNum);
            cadmFormService.showBosDefaultOperationResult(title, errorMsgList, view);
            // The log gets the untranslated template plus the three counts as strings, so the
            // logging service can fill the placeholders.
            BosLogService.recordLocalStringOpLogWithNoOp(getView(), "cadm_reviewbill", actionId, new MultiLangEnumBridge("发起评议", "ReviewBillList_1", "tdc-cadm-formplugin"), new MultiLangEnumBridge("共{0}条单据，发起评议操作成功{1}条，失败{2}条。", "ReviewBillList_4", "tdc-cadm-formplugin"), null, null,
                    new String[]{String.valueOf(total), String.valueOf(successNum), String.valueOf(failedNum)});
        }
        // 刷新列表
        view.invokeOperation("refresh");
        view.sendFormAction(view);
    }

    private List<String> getBillNoList(Set<Long> failedIds) {
        // 获取失败单据的单据编号
        ReviewBillApplicationService reviewBillApplicationService = new ReviewBillApplicationService();
        // Bill numbers come back in the order the service returns the bills, which need not match
        // failedIds.
        DynamicObject[] reviewBills = reviewBillApplicationService.getOriginalReviewBillById("billno", new ArrayList<>(failedIds));
        return Arrays.stream(reviewBills).map(reviewBill -> reviewBill.getString("billno")).collect(Collectors.toList());
    }

    private DynamicObject[] getReviewBills() {
        ReviewBillApplicationService reviewBillApplicationService = new ReviewBillApplicationService();
        // The primary keys must already be Long instances, because this path casts them directly
        // instead of parsing their text.
        List<Long> pkIds = this.getSelectedRows().stream().map(value -> (Long) value.getPrimaryKeyValue()).collect(Collectors.toList());
        return reviewBillApplicationService.queryReviewBillById("employee.name,employee.empnumber,billno,nominatebill.aposition.name,"
                + "nominatebill.appointstatus,nominatebill.dposition.name,reviewstatus,nominatebill.ajob.name,nominatebill.djob.name", pkIds);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The list data provider is built with the handlers field activityins.handlers, which
        // matches the handler filter in setFilter.
        CadmFormService.CadmListShowHandler listDataProvider = new CadmFormService.CadmListShowHandler(this, "activityins.handlers");
        args.setListDataProvider(listDataProvider);
    }



}
