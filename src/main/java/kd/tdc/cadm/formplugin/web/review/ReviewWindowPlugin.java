/*
 * Confirmation dialog for starting a review on one or more selected review bills. Before binding,
 * it caches the selected ids. For a single bill, it pre-fills reviewers from the non-discarded
 * cooperators, plus topic, points, time and place, and shows the repeat-start button only when
 * such reviewers exist. When the areview operation succeeds, it asks the parent view for
 * permission and checks that some bill is in BE_REVIEW or IN_REVIEW status. It then calls doReview
 * and returns the failed bill numbers to the parent before closing.
 */
package kd.tdc.cadm.formplugin.web.review;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.application.service.ReviewBillApplicationService;
import kd.tdc.cadm.bussiness.infrastructure.utils.CastUtils;
import kd.tdc.cadm.common.enums.nominate.CoopStatusEnum;
import kd.tdc.cadm.common.enums.nominate.ReviewStatusEnum;

/**
 * @ClassName ReviewWindowPlugin
 * @Description 发起评审确认界面
 */
public final class ReviewWindowPlugin extends HRDynamicFormBasePlugin {

    /**
     * 发起评审按钮
     */
    private final static String A_REVIEW = "areview";

    /**
     * Operation key invoked on the parent view; only a successful result lets the user start a
     * review.
     */
    private final static String HAS_REVIEW_PERM = "hasreviewperm";

    /**
     * Page-cache key for the Base64-serialized id list, so the ids read from custom parameters in
     * beforeBindData are still available in afterDoOperation.
     */
    private final static String PK_IDS = "pkIds";
    /**
     * Button key, visible only when exactly one bill is selected and it has at least one
     * non-discarded cooperator.
     */
    private static final String REPEAT_START_REVIEW = "repeatstartreview";

    @Override
    public void registerListener(EventObject eve) {
        super.registerListener(eve);
        Button btn = this.getView().getControl(A_REVIEW);
        // Clicks on the areview button are routed to this plugin.
        btn.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject eve) {
        super.beforeBindData(eve);

        ReviewBillApplicationService reviewBillApplicationService = new ReviewBillApplicationService();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        IDataModel model = this.getModel();
        // 获取当前选中的单据id
        List<Long> pkIds = CastUtils.castList(customParams.get("ids"), Long.class);
        this.getView().getPageCache().put(PK_IDS, SerializationUtils.serializeToBase64(pkIds));

        // 仅选中一条单据时才可重新发起评审，选择了多条则隐藏重新发起评审按钮。
        if (pkIds.size() == 1) {
            DynamicObject[] reviewBills = reviewBillApplicationService.queryReviewBillById(
                    "reviewtopic,reviewpoints,cooperateentry.cooperater,cooperateentry.coopsla,"
                            + "cooperateentry.coopstatus,reviewtime,reviewplace", pkIds);

            if (reviewBills == null || reviewBills.length == 0 ) {
                this.getView().setVisible(false, REPEAT_START_REVIEW);
                return;
            }
            DynamicObject reviewBill = reviewBills[0];
            // 取出审批人，并过滤出状态不为discard的。如果这些审批人全部为discard，则重新发起审核按钮隐藏。
            DynamicObjectCollection cooperEntry = reviewBill.getDynamicObjectCollection("cooperateentry");
            // Cooperators in DISCARD status are dropped. For example, entries in WAIT, DISCARD and
            // DISCARD give a one-element reviewer array, so the button shows.
            List<DynamicObject> notDisCardCoopBills = cooperEntry.stream()
                    .filter(coopBill ->
                            !CoopStatusEnum.DISCARD.getVal().equals(coopBill.getString("coopstatus"))
                    ).collect(Collectors.toList());

            Long[] reviewerIds = new Long[notDisCardCoopBills.size()];
            for (int i = 0; i < notDisCardCoopBills.size(); i++) {
                reviewerIds[i] = notDisCardCoopBills.get(i).getLong("cooperater.id");
            }

            // An all-discarded or empty cooperator list hides the button and leaves the reviewer
            // field empty.
            if (ArrayUtils.isNotEmpty(reviewerIds)) {
               this.getView().setVisible(true, REPEAT_START_REVIEW);
            } else {
                this.getView().setVisible(false, REPEAT_START_REVIEW);
            }

            // 评审人
            model.setValue("reviewer", reviewerIds);
            // 评审事项
            String reviewTopic = reviewBill.getString("reviewtopic");
            // Empty source values leave the form defaults in place instead of clearing them.
            if(HRStringUtils.isNotEmpty(reviewTopic)){
                model.setValue("reviewtopic", reviewTopic);
            }
            // 评审要点
            String reviewPoints = reviewBill.getString("reviewpoints");
            if (HRStringUtils.isNotEmpty(reviewPoints)) {
                model.setValue("reviewpoints", reviewPoints);
            }
            // 评审时间
            Date reviewTime = reviewBill.getDate("reviewtime");
            if (reviewTime != null){
                model.setValue("reviewtime", reviewTime);
            }
            // 评审地点
            String reviewPlace = reviewBill.getString("reviewplace");
            if (HRStringUtils.isNotEmpty(reviewPlace)) {
                model.setValue("reviewplace", reviewPlace);
            }
        } else {
            this.getView().setVisible(false, REPEAT_START_REVIEW);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        ReviewBillApplicationService reviewBillApplicationService = new ReviewBillApplicationService();
        // 点击确定按钮
        if (HRStringUtils.equals("donothing_areview", args.getOperateKey()) && args.getOperationResult().isSuccess()) {

            // 判断当前用户是否有权限发起评审
            OperationResult hasReviewPerm = this.getView().getParentView().invokeOperation(HAS_REVIEW_PERM);
            // 没有权限时报错提醒
            if (hasReviewPerm == null || !hasReviewPerm.isSuccess()) {
                // A null result from the parent counts the same as a failed check.
                this.getView().showErrorNotification(ResManager.loadKDString("你没有发起评议的权限，请联系管理员。",
                        "ReviewWindowPlugin_2", "tdc-cadm-formplugin"));
                return;
            }
            IDataModel model = this.getModel();
            // The reviewer field is multi-valued, so it is read from the data entity as a
            // collection.
            DynamicObjectCollection reviewers = (DynamicObjectCollection)model.getDataEntity().get("reviewer");
            String reviewPoints = (String) model.getValue("reviewpoints");
            String reviewTopic = (String) model.getValue("reviewtopic");
            Date reviewTime = (Date) model.getValue("reviewtime");
            String reviewPlace = (String) model.getValue("reviewplace");
            String pkIdsStr = this.getView().getPageCache().get(PK_IDS);
            // Restores the ids written in beforeBindData; the cache holds them as a Base64 string.
            List<Long> pkIds = (List<Long>) SerializationUtils.deSerializeFromBase64(pkIdsStr);
            // 校验单据是否处于待评议或评议中状态
            DynamicObject[] dynamicObjects = reviewBillApplicationService.queryReviewBillByIdAndStatus(
                    Arrays.asList(ReviewStatusEnum.BE_REVIEW, ReviewStatusEnum.IN_REVIEW), pkIds);
            // The action stops only when none of the selected bills is in BE_REVIEW or IN_REVIEW.
            // If some are, all ids still go to doReview, which reports failures as bill numbers.
            if (dynamicObjects.length == 0 ){
                this.getView().showErrorNotification(ResManager.loadKDString("单据状态异常。",
                        "ReviewWindowPlugin_3", "tdc-cadm-formplugin"));
                return;
            }

            // 发起评议
            Set<String> failedBillNos = reviewBillApplicationService.doReview(pkIds, reviewers, reviewPoints, reviewTopic, reviewTime, reviewPlace);
            // 关闭页面
            Map<Object, Object> returnMap = Maps.newHashMap();
            // The parent receives a close flag and the set of failed bill numbers.
            returnMap.put("isClose", true);
            returnMap.put("failedIds", failedBillNos);
            this.getView().returnDataToParent(returnMap);
            // Data is returned before closing so that it reaches the parent.
            this.getView().close();
        }
    }
}
