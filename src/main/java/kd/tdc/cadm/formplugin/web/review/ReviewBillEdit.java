/*
 * Drives the edit form of a review bill. On open it checks that the bill is still active and that
 * the current user is one of its handlers. It then rebuilds a display entry of cooperating
 * reviewers from stored data and shows or hides panels by review status. The display entry
 * coopershowentry is a read-only copy of cooperateentry, rebuilt by updateShowEntry on bind, after
 * save and after a failed consent; each rebuild also recomputes the agree, disagree and defer
 * summary through setReviewResult. A hyperlink on a waiting row sends an urge message to that
 * cooperator, only after rechecking the bill and row status against stored records and only once
 * per interval per row. Launching a review opens a modal form whose close callback reports the
 * outcome and reloads the page.
 */
package kd.tdc.cadm.formplugin.web.review;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.cadm.bussiness.application.external.BosMessageService;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;
import kd.tdc.cadm.bussiness.application.service.ReviewBillApplicationService;
import kd.tdc.cadm.bussiness.infrastructure.utils.CastUtils;
import kd.tdc.cadm.bussiness.infrastructure.utils.UrlBuilder;
import kd.tdc.cadm.common.enums.nominate.CoopResultEnum;
import kd.tdc.cadm.common.enums.nominate.CoopStatusEnum;
import kd.tdc.cadm.common.enums.nominate.ReviewStatusEnum;
import kd.tdc.tdcs.bussiness.application.external.BosLogService;

/**
 * Form plugin that also listens for hyperlink clicks on both entry grids; each handler creates its
 * service objects per call, so the class holds no state besides its constants.
 */
public final class ReviewBillEdit extends HRCoreBaseBillEdit implements HyperLinkClickListener {

    /**
     * Action id of the close callback for the review launch form; closedCallBack matches on it to
     * know the returned data comes from that form.
     */
    private static final String A_REVIEW = "areview";
    /**
     * Serves both as the key of the operation that opens the history form and as the key of the
     * control shown only when review help records exist.
     */
    private static final String VIEW_HIS = "viewhistory";
    private static final String REVIEW_DYNAMIC = "cadm_reviewhisdynamic";
    /**
     * Minimum gap between two urges for the same row, in seconds: it is multiplied by 1000 and
     * compared with a millisecond difference, so 1800 means 30 minutes.
     */
    private static final int URGE_INTERVAL_SECONDS = 1800;

    /**
     * Hooks this plugin to the main toolbar and to hyperlink clicks in both the editable and the
     * display cooperator grids; hyperLinkClick only acts on the display grid's urge column.
     */
    @Override
    public void registerListener(EventObject eve) {
        super.registerListener(eve);
        Toolbar toolbar = this.getView().getControl("tbmain");
        toolbar.addItemClickListener(this);
        EntryGrid entryGrid = this.getView().getControl("cooperateentry");
        entryGrid.addHyperClickListener(this);

        EntryGrid entryShowGrid = this.getView().getControl("coopershowentry");
        entryShowGrid.addHyperClickListener(this);
        this.addItemClickListeners("coopershowentry");
    }

    /**
     * Opens the history form modally, passing this bill's primary key under the custom parameter
     * review; no close callback is set, so nothing on this page reacts when it closes.
     */
    private void showHistory() {
        IFormView view = this.getView();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(REVIEW_DYNAMIC);
        Object pkValue = getModel().getDataEntity().getPkValue();
        Map<String, Object> customParam = Maps.newHashMap();
        customParam.put("review", pkValue);
        formShowParameter.setCustomParams(customParam);
        // 设置弹出页面打开方式
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 打开动态表单
        view.showForm(formShowParameter);
    }


    /**
     * Rebuilds the display entry before binding, then shows the urge columns only when the form
     * was opened for edit or add and the bill is in review; in any other open status both stay
     * hidden.
     */
    @Override
    public void beforeBindData(EventObject eve) {
        super.beforeBindData(eve);

        IDataModel model = this.getModel();
        IFormView view = this.getView();

        String status = (String) model.getValue("reviewstatus");
        updateShowEntry();

        // The rebuild writes coopcomprate and the display rows into the model, so the dirty flag
        // is cleared to keep these generated values from counting as user edits.
        this.getModel().setDataChanged(false);

        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();

        if (OperationStatus.EDIT.getValue() == operationStatus.getValue() ||
                OperationStatus.ADDNEW.getValue() == operationStatus.getValue()) {
            view.setVisible(ReviewStatusEnum.IN_REVIEW.getReviewStatus()
                    .equals(status), "urge");
            view.setVisible(ReviewStatusEnum.IN_REVIEW.getReviewStatus()
                    .equals(status), "urgeshow");
        } else {
            view.setVisible(false, "urge");
            view.setVisible(false, "urgeshow");
        }
    }


    /**
     * After binding, fills the header, person card and nomination panel, locks the form to view
     * mode once results are submitted, and then sets panel visibility and the result summary.
     */
    @Override
    public void afterBindData(EventObject eve) {
        super.afterBindData(eve);

        CadmFormService cadmFormService = new CadmFormService();
        cadmFormService.showBillHead(getView(), "headbillinfo");
        cadmFormService.showPersonInfoCard(getView(), "perinfo");
        cadmFormService.showAppointInfoFlex(getView(), "nominateflex");

        String reviewStatus = this.getModel().getDataEntity().getString("reviewstatus");

        if (ReviewStatusEnum.RESULT_SUBMITTED.getReviewStatus().equals(reviewStatus)) {
            // Once results are submitted the page becomes read only, whatever status it was opened
            // with.
            this.getView().setStatus(OperationStatus.VIEW);
        }

        showOrHide();
        setReviewResult();
        // setReviewResult may write statisticrate, so the dirty flag is cleared again after it.
        this.getModel().setDataChanged(false);
    }

    /**
     * Counts stored review help records by result and writes the counts into statisticrate as
     * agree, disagree and defer figures. For example, three counted records with results 1, 1 and
     * the disagree number give 2, 1, 0. With no records at all the history button is hidden and
     * statisticrate is left untouched.
     */
    private void setReviewResult() {
        ReviewBillApplicationService reviewBillApplicationService = new ReviewBillApplicationService();
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        String selectProperties = "coopstatus,revresult";
        DynamicObject[] reviewHelpByReviewId = reviewBillApplicationService.getReviewHelpByReviewId(selectProperties, pkValue);
        if (reviewHelpByReviewId != null && reviewHelpByReviewId.length != 0) {
            this.getView().setVisible(true, VIEW_HIS);
            int agreeNum = 0;
            int disagreeNum = 0;
            int slowNum = 0;
            for (DynamicObject entry : reviewHelpByReviewId) {
                // Discarded and waiting records have no result to count, so they are skipped;
                // every other status is counted.
                if (HRStringUtils.equals(entry.getString("coopstatus"), CoopStatusEnum.DISCARD.getVal())
                        || HRStringUtils.equals(entry.getString("coopstatus"), CoopStatusEnum.WAIT.getVal())) {
                    continue;
                }
                // A result equal to 1 counts as agree; the three checks are independent, so a
                // result matching none of them is counted nowhere.
                if (HRStringUtils.equals(entry.getString("revresult"), CoopResultEnum.AGREE.getNumber())) {
                    agreeNum++;
                }
                if (CoopResultEnum.DISAGREE.getNumber().equals(entry.getString("revresult"))) {
                    disagreeNum++;
                }
                if (CoopResultEnum.SLOW.getNumber().equals(entry.getString("revresult"))) {
                    slowNum++;
                }
            }
            String result = ResManager.loadKDString("同意 {0} 不同意 {1} 缓议 {2}", "ReviewBillEdit_14", "tdc-cadm-formplugin", agreeNum,
                disagreeNum, slowNum);
            this.getModel().setValue("statisticrate", result);
            return;
        }
        this.getView().setVisible(false, VIEW_HIS);
    }


    /**
     * Chooses which placeholder or content panel to show, depending on whether any review help
     * record refers to this bill.
     */
    private void showOrHide() {
        ReviewBillApplicationService reviewHelpService = new ReviewBillApplicationService();
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        QFilter filter = new QFilter("review", "=", pkValue);
        // Without records the content panel stays hidden; a bill still waiting to be reviewed
        // shows the not-started panel, and any other status shows the no-data image and tips
        // instead.
        if (!reviewHelpService.ifExistReviewHelp(new QFilter[]{filter})) {
            this.getView().setVisible(false, "advconap");
            String reviewStatus = this.getModel().getDataEntity().getString("reviewstatus");
            if (ReviewStatusEnum.BE_REVIEW.getReviewStatus().equals(reviewStatus)) {
                this.getView().setVisible(true, "nonstartexamflex");
                this.getView().setVisible(false, "nodataimage", "nodatatips");
            } else {
                this.getView().setVisible(false, "nonstartexamflex");
                this.getView().setVisible(true, "nodataimage", "nodatatips");
            }
            return;
        }
        // With records, the blank panel is hidden and the content panel shown; the not-started and
        // no-data controls are left as they are.
        this.getView().setVisible(false, "flexpanebanklap");
        this.getView().setVisible(true, "advconap");
    }

    /**
     * Runs before the form opens and can cancel it. A formPkId custom parameter, when present,
     * overrides the page's primary key, so a link carrying only that parameter opens the right
     * bill. The stored bill is then loaded fresh. Opening is refused when the bill is in the
     * not-triggered status or when the current user is not among its activity handlers; otherwise
     * the caption is set to include the employee name.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs eve) {
        super.preOpenForm(eve);
        ReviewBillApplicationService reviewBillApplicationService = new ReviewBillApplicationService();
        BillShowParameter billShowParameter = (BillShowParameter) eve.getSource();
        String pkId = (String) billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(pkId);
        }
        // The key is converted through its string form, so it must be numeric whether it came from
        // formPkId or from the show parameter.
        Long id = Long.valueOf(String.valueOf(billShowParameter.getPkId()));
        List<Long> pkIds = Lists.newArrayList(id);
        DynamicObject[] bills = reviewBillApplicationService.getOriginalReviewBillById("reviewstatus,activityins.handlers.fbasedataid_id,employee.name", pkIds);
        DynamicObject bill = bills.length == 0 ? null : bills[0];
        String reviewStatus = bill == null ? null : bill.getString("reviewstatus");

        if (bill == null || ReviewStatusEnum.NOT_TRIGGER.getReviewStatus().equals(reviewStatus)) {
            eve.setCancelMessage(ResManager.loadKDString("当前单据状态已发生变更，您的访问链接已失效。", "ReviewBillEdit_10",
                "tdc-cadm-formplugin"));
            eve.setCancel(true);
            return;
        }
        // Each returned row yields one handler id, and the user passes if any row matches; status
        // and name are taken from the first row only.
        List<Long> userIds = Arrays.stream(bills)
                .map(p -> p.getLong("activityins.handlers.fbasedataid_id"))
                .collect(Collectors.toList());
        if (!userIds.contains(RequestContext.get().getCurrUserId())) {
            eve.setCancelMessage(ResManager.loadKDString("你没有当前单据的处理权限，请联系管理员。", "ReviewBillEdit_9",
                "tdc-cadm-formplugin"));
            eve.setCancel(true);
            return;
        }
        String personName = bill.getString("employee.name");
        String caption = ResManager.loadKDString("评议记录-{0}", "ReviewBillEdit_13", "tdc-cadm-formplugin", personName);
        billShowParameter.setCaption(caption);
    }


    /**
     * Reacts after an operation finishes; each branch tests the operation key and the result in
     * turn.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        IFormView view = this.getView();

        // The review launch form opens only when the preparatory operation succeeded. It receives
        // this bill's id as a one-element list under ids, and its result comes back through
        // closedCallBack with action id areview.
        if (HRStringUtils.equals(operateKey, "donothing_areview") && args.getOperationResult()
                .isSuccess()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("cadm_areview");
            Map<String, Object> customParam = new HashMap<>(16);
            customParam.put("ids", Lists.newArrayList(this.getModel().getValue("id")));
            showParameter.setCustomParams(customParam);
            // 设置弹出页面关闭回调类
            showParameter.setCloseCallBack(new CloseCallBack(this, A_REVIEW));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 弹出页面
            view.showForm(showParameter);
        }

        // A successful consent reloads the page instead of patching the display entry here.
        if (HRStringUtils.equals(operateKey, "consent") && args.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }

        // After a save, or after a consent that failed, the page is not reloaded, so the display
        // entry is rebuilt here from stored data and the dirty flag cleared.
        if (HRStringUtils.equals(operateKey, "save") ||
                ((HRStringUtils.equals(operateKey, "consent") && !args.getOperationResult().isSuccess()))) {
            updateShowEntry();
            this.getModel().setDataChanged(false);
        }

        if (HRStringUtils.equals(operateKey, VIEW_HIS)) {
            showHistory();
        }
    }

    /**
     * Compares the review status held by the page with the stored one. When they match it returns
     * false with no side effect. When they differ it shows an error, logs the attempt under the
     * urge operation name, and returns true.
     */
    private boolean isChangeStatus(String fieldName) {
        // 比较页面上的状态与数据库中的状态
        ReviewBillApplicationService reviewBillApplicationService = new ReviewBillApplicationService();
        DynamicObject dataEntity = this.getModel().getDataEntity();

        String reviewStatus = dataEntity.getString("reviewstatus");

        List<Long> pkIds = new ArrayList<>();
        pkIds.add(Long.valueOf(dataEntity.getPkValue().toString()));
        DynamicObject[] bills = reviewBillApplicationService.getOriginalReviewBillById("reviewstatus", pkIds);
        DynamicObject reviewBill = bills[0];
        if (HRStringUtils.equals(reviewStatus, reviewBill.getString("reviewstatus"))) {
            return false;
        }

        String opDescription = ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ReviewBillEdit_4",
            "tdc-cadm-formplugin");
        this.getView().showErrorNotification(opDescription);
        BosLogService.recordLocalStringOpLogWithNoOp(this.getView(), fieldName, new MultiLangEnumBridge("催办", "ReviewBillEdit_0",
            "tdc-cadm-formplugin"), new MultiLangEnumBridge("当前单据状态已发生变更，请重新打开页面。", "ReviewBillEdit_4",
            "tdc-cadm-formplugin"));
        return true;
    }


    /**
     * Handles clicks on the urge link of the display grid and ignores other fields. Before
     * sending, it rechecks the bill status and the row's cooperation status against stored data
     * and stops with an error if either changed. It then applies the per-row resend interval.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent eve) {
        CadmFormService cadmFormService = new CadmFormService();
        ReviewBillApplicationService reviewBillApplicationService = new ReviewBillApplicationService();

        String fieldName = eve.getFieldName();

        if (HRStringUtils.equals(fieldName, "urgeshow")) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("coopershowentry",
                    eve.getRowIndex());

            Object pkValue = entryRowEntity.getPkValue();

            // Aborts when the bill status changed since the page was loaded; isChangeStatus has
            // already notified and logged.
            if (isChangeStatus(fieldName)) {
                return;
            }

            IFormView view = this.getView();
            // 再判断一次协办当前的状态
            List<Long> pkIds = new ArrayList<>();
            pkIds.add(Long.valueOf(pkValue.toString()));
            DynamicObject[] bills = reviewBillApplicationService.getOriginalReviewHelpBillById("coopstatus", pkIds);
            // The row's shown status must still equal the stored cooperation status of the review
            // help record with the same id, so no urge goes out for a row whose status changed
            // elsewhere.
            if (!HRStringUtils.equals(entryRowEntity.getString("coopstatusshow"), bills[0].getString("coopstatus"))) {
                String opDescription = ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。",
                    "ReviewBillEdit_4", "tdc-cadm-formplugin");
                view.showErrorNotification(opDescription);
                BosLogService.recordLocalStringOpLogWithNoOp(this.getView(), fieldName, new MultiLangEnumBridge("催办",
                        "ReviewBillEdit_0", "tdc-cadm-formplugin"),
                    new MultiLangEnumBridge("当前单据状态已发生变更，请重新打开页面。", "ReviewBillEdit_4",
                        "tdc-cadm-formplugin"));
                return;
            }

            // 判断距上次催办是否已超过限制间隔
            DynamicObject entryShowRow = this.getModel().getEntryRowEntity("coopershowentry",
                    eve.getRowIndex());
            // 获取上次催办的发送时间
            Date sendShowTime = entryShowRow.getDate("sendshowtime");

            // 判断是否催办过
            if (HRObjectUtils.isEmpty(sendShowTime)) {
                // 没有催办过 发送消息并记录当前时间
                // 发送消息代码
                sendUrgeMessage(entryRowEntity, fieldName);
                // 数据库更新
                reviewBillApplicationService.updateSendMsgTime(entryRowEntity.getLong("id"));
                // 页面更新
                getModel().setValue("sendshowtime", new Date(), eve.getRowIndex());
                // Database and page get separate timestamps taken moments apart; the page value
                // only drives the next interval check while this form stays open.
                cadmFormService.setPropertyNotDataChanged(getModel(), new String[]{"sendshowtime"});
            } else {
                // 催办过 判断当前时间和上次发送时间的间隔
                Long sendTime = sendShowTime.getTime();
                Long currentTime = System.currentTimeMillis();
                long costTime = currentTime - sendTime;
                int thousand = 1000;
                // The interval is measured from the page's sendshowtime, not re-read from the
                // database. Example: a send 10 minutes ago gives costTime 600000 ms, under the
                // 1800000 ms limit, so the remaining wait is 1200000 ms, that is 1200 s, shown as
                // 20 minutes and 0 seconds.
                if (costTime > URGE_INTERVAL_SECONDS * thousand) {
                    // 超过间隔 发送消息代码
                    sendUrgeMessage(entryRowEntity, fieldName);
                    // 数据库更新
                    reviewBillApplicationService.updateSendMsgTime(entryRowEntity.getLong("id"));
                    // 页面更新
                    getModel().setValue("sendshowtime", new Date(), eve.getRowIndex());
                    cadmFormService.setPropertyNotDataChanged(getModel(), new String[]{"sendshowtime"});
                } else {
                    // 页面提示 还需等待多久才允许发送消息

                    long waitMinutesTime = (URGE_INTERVAL_SECONDS * thousand - costTime) / thousand / 60;
                    // Both parts use integer division on the remaining milliseconds, so fractions
                    // of a second are dropped; with 1000500 ms remaining, the tip shows 16 minutes
                    // and 40 seconds.
                    long waitSecondsTime = (URGE_INTERVAL_SECONDS * thousand - costTime) / thousand % 60;

                    // 该协办已发送催办消息，再次发送还需等待{0}分{1}秒。
                    String opDescription = MessageFormat.format(ResManager.loadKDString("该协办已发送催办消息，再次发送还需等待{0}分{1}秒。", "ReviewBillEdit_6", "tdc-cadm-formplugin"), waitMinutesTime, waitSecondsTime);
                    this.getView().showTipNotification(opDescription);


                    // This log call passes the minute and second values as arguments for the
                    // placeholders of the logged message.
                    BosLogService.recordLocalStringOpLogWithNoOp(this.getView(), null, fieldName, new MultiLangEnumBridge("催办",
                            "ReviewBillEdit_0", "tdc-cadm-formplugin"),
                        new MultiLangEnumBridge("该协办已发送催办消息，再次发送还需等待{0}分{1}秒。", "ReviewBillEdit_6",
                            "tdc-cadm-formplugin"), null, null, new String[]{String.valueOf(waitMinutesTime),
                            String.valueOf(waitSecondsTime)});
                }
            }
        }
    }

    /**
     * Sends the urge template message to the cooperator of the given display row, with a link to
     * the review help bill whose formPkId is the row's primary key, then shows success and logs
     * it. The row key is cast to Long, so rows must carry Long primary keys, and the nomination id
     * comes from the header's nominatebill.
     */
    private void sendUrgeMessage(DynamicObject entryRowEntity, String fieldName) {
        Object pkValue = entryRowEntity.getPkValue();
        Long nominateId = this.getModel().getDataEntity().getLong("nominatebill.id");
        // 发送消息代码
        String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(),
            "cadm_reviewhelpbill").setParameter(
            "formPkId", String.valueOf(pkValue)).builder();
        BosMessageService.sendTemplateMessage(contentUrl, Lists.newArrayList(Long.valueOf(entryRowEntity.getLong(
                "cooperatershow.id"))), nominateId,
            "cadm_reviewbill", "cadm_cb", (Long) pkValue);
        String opDescription = ResManager.loadKDString("催办成功。", "ReviewBillEdit_7",
            "tdc-cadm-formplugin");
        this.getView().showSuccessNotification(opDescription);
        BosLogService.recordLocalStringOpLogWithNoOp(this.getView(), fieldName, new MultiLangEnumBridge("催办",
                "ReviewBillEdit_0", "tdc-cadm-formplugin"),
            new MultiLangEnumBridge("催办成功。", "ReviewBillEdit_7", "tdc-cadm-formplugin"));
    }

    /**
     * Handles the return of the review launch form. Empty or missing return data counts as
     * cancelling and is logged only for that form. When the form reports isClose as Boolean true,
     * the outcome depends on failedIds: none means success, any means the bill status changed. In
     * both cases the page then updates its panels and reloads. A non-empty result without isClose
     * true is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent callBackEvent) {
        super.closedCallBack(callBackEvent);

        IFormView view = this.getView();
        Map<String, Object>
            returnMap =
            CastUtils.castMap(callBackEvent.getReturnData(), String.class);
        String actionId = callBackEvent.getActionId();

        if (CollectionUtils.isEmpty(returnMap)) {
            if (A_REVIEW.equals(actionId)) {
                BosLogService.recordLocalStringOpLogWithNoOp(this.getView(), actionId, getOpName(),
                    new MultiLangEnumBridge("评议已取消。", "ReviewBillEdit_11",
                        "tdc-cadm-formplugin"));
            }
            return;
        }

        if (A_REVIEW.equals(actionId) && Boolean.TRUE.equals(returnMap.get("isClose"))) {
            Set<String> failedBillNos = CastUtils.castSet(returnMap.get("failedIds"), String.class);

            if (CollectionUtils.isEmpty(failedBillNos)) {
                String opDescription = ResManager.loadKDString("发起评议成功。",
                    "ReviewBillEdit_8", "tdc-cadm-formplugin");
                view.showSuccessNotification(opDescription);
                BosLogService.recordLocalStringOpLogWithNoOp(this.getView(), actionId, getOpName(), new MultiLangEnumBridge("发起评议成功。",
                    "ReviewBillEdit_8", "tdc-cadm-formplugin"));
            } else {
                String opDescription = ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ReviewBillEdit_4",
                    "tdc-cadm-formplugin");
                view.showErrorNotification(opDescription);
                BosLogService.recordLocalStringOpLogWithNoOp(this.getView(), actionId, getOpName(), new MultiLangEnumBridge("当前单据状态已发生变更，请重新打开页面。", "ReviewBillEdit_4",
                    "tdc-cadm-formplugin"));
            }
            // After notifying, the panels are re-evaluated, since launching may have created
            // review help records, and then the page is reloaded.
            view.sendFormAction(view);
            showOrHide();
            view.invokeOperation("refresh");
        }
    }

    private MultiLangEnumBridge getOpName() {
        return new MultiLangEnumBridge("发起评议", "ReviewBillEdit_12", "tdc-cadm-formplugin");
    }

    /**
     * Localized label written into the urge column of waiting rows; all other rows get an empty
     * string there.
     */
    private String getUrgeOpName() {
        return ResManager.loadKDString("催办", "ReviewBillEdit_0", "tdc-cadm-formplugin");
    }

    /**
     * Rebuilds the display entry coopershowentry from the stored cooperateentry rows of this bill,
     * dropping discarded ones, and copies coopcomprate to the header. It ends by recomputing the
     * result summary and redrawing the grid.
     */
    private void updateShowEntry() {
        ReviewBillApplicationService reviewBillApplicationService = new ReviewBillApplicationService();
        // 只处理有协办的情况下
        DynamicObject reviewBill =
            reviewBillApplicationService.queryOne("cooperateentry.cooperater,cooperateentry.coopstatus,"
                    + "cooperateentry.coopcreatetime,cooperateentry.entrynominatebill,cooperateentry.entrycreator,"
                    + "cooperateentry.entryemp,cooperateentry.coopsla,cooperateentry.sendtime,"
                    + "cooperateentry.revresult,cooperateentry.revcomment,cooperateentry.cooptaketime,"
                    + "reviewpassrate,coopcomprate,cooperateentry.hisrevrecord",
                this.getModel().getDataEntity().getPkValue());

        // The header rate is taken from the stored value, not from what the page holds.
        this.getModel().setValue("coopcomprate", reviewBill.get("coopcomprate"));

        // 向列表插入数据
        // 先进行删除 原有数据
        AbstractFormDataModel formDataModel = (AbstractFormDataModel) this.getModel();
        // All existing display rows are removed first, so repeated calls never duplicate rows.
        formDataModel.deleteEntryData("coopershowentry");
        // 再进行添加
        formDataModel.beginInit();
        // Column order here must match the argument order of addRow below: id, cooperator, status,
        // result, comment, time taken, nomination, creator, person, SLA, urge label, last send
        // time.
        TableValueSetter setter = new TableValueSetter("id",
            "cooperatershow",
            "coopstatusshow",
            "showresultshow",
            "showcommentshow",
            "showtimeshow",
            "entrynomibillshow",
            "entrycreatorshow",
            "entrypersonshow",
            "coopslashow",
            "urgeshow",
            "sendshowtime");
        DynamicObjectCollection cooperateEntry = reviewBill.getDynamicObjectCollection("cooperateentry");

        for (DynamicObject entry : cooperateEntry) {
            // Discarded rows never reach the display entry, which matches setReviewResult skipping
            // them in its counts.
            if (CoopStatusEnum.DISCARD.getVal().equals(entry.get("coopstatus"))) {
                continue;
            }

            // 设置默认值
            String urge = "";
            String comment = "";
            String result = "";
            // Rows that are neither waiting nor processed keep these defaults: no urge label,
            // empty result and comment, and a time of 0.
            double takeTime = new Double("0");

            if (HRStringUtils.equals((String) entry.get("coopstatus"), CoopStatusEnum.WAIT.getVal())) {
                // 时间差的计算
                Date createTime = entry.getDate("coopcreatetime");
                // For a waiting row, the time taken is its age since creation in days; a row
                // created 36 hours ago gives 1.5, and HALF_UP to one decimal turns 1.46 into 1.5
                // and 1.44 into 1.4.
                double takeTimeDay =
                    (System.currentTimeMillis() - createTime.getTime()) / 1000.0 / 60 / 60.0 / 24;
                BigDecimal bigDecimal = BigDecimal.valueOf(takeTimeDay);
                urge = getUrgeOpName();
                takeTime = bigDecimal.setScale(1, RoundingMode.HALF_UP).doubleValue();
            }
            // A processed row shows its stored result, comment and time taken instead, and gets no
            // urge label.
            if (CoopStatusEnum.PROCESSED.getVal().equals(entry.get("coopstatus"))) {
                result = entry.getString("revresult");
                comment = entry.getString("revcomment");
                takeTime = entry.getBigDecimal("cooptaketime").doubleValue();
            }

            // The display row keeps the source row id, which hyperLinkClick later uses as the key
            // of the review help record.
            setter.addRow(entry.getLong("id"),entry.getLong("cooperater.id"), entry.getString("coopstatus"),
                result, comment,
                takeTime, entry.getLong(
                    "entrynominatebill.id"), entry.getLong("entrycreator.id"), entry.getLong("entryemp.id"),
                entry.getString("coopsla"),
                urge, entry.getDate("sendtime"));
        }
        // Rows are created in one batch between beginInit and endInit, and the grid is redrawn
        // only at the end.
        formDataModel.batchCreateNewEntryRow("coopershowentry", setter);
        formDataModel.endInit();
        // setReviewResult also toggles the history button, so its visibility follows every
        // rebuild.
        setReviewResult();
        this.getView().updateView("coopershowentry");
    }
}
