/*
 * A detail form for one historical review record that lists its cooperative reviews. Before
 * binding, it reads pkId from the custom params and loads the linked cooperative review rows. It
 * then rebuilds entryEntity with one row per review, always copying cooperator and status, and
 * copying result and comment only for reviews that have been handled. Finally the model is marked
 * unchanged.
 */
package kd.tdc.cadm.formplugin.web.review;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.application.service.ReviewBillApplicationService;
import kd.tdc.cadm.common.enums.nominate.CoopStatusEnum;

/**
 * 功能名称：历史协评记录详情
 */
public final class ReviewHelpHisPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void beforeBindData(EventObject e) {
        // 填充协评记录列表中的子单据到单据体
        super.beforeBindData(e);
        ReviewBillApplicationService reviewBillApplicationService = new ReviewBillApplicationService();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // The caller must supply pkId, and its text must parse as a long.
        Object pkId = customParams.get("pkId");
        DynamicObject[] reviewHelpListByHisRevRecord = reviewBillApplicationService.getReviewHelpListByHisRevRecord("cooperater,coopstatus,revresult,revcomment,coopdealtime", Long.parseLong(pkId.toString()));
        // When no rows are found the method returns before the entry is cleared, so any existing
        // rows are left as they are.
        if (ArrayUtils.isEmpty(reviewHelpListByHisRevRecord)) {
            return;
        }
        // 充填单据体数据
        IDataModel model = this.getModel();
        // Existing rows are cleared first so the new rows replace them instead of being appended.
        model.deleteEntryData("entryEntity");
        int[] entryEntities = model.batchCreateNewEntryRow("entryEntity", reviewHelpListByHisRevRecord.length);
        // The loop uses i as the row index, which relies on the rows just created starting at
        // index 0 after the clear.
        for (int i = 0; i < entryEntities.length; i++) {
            // Each review must have a cooperater, because its primary key is read without a null
            // check.
            model.setValue("cooperater", reviewHelpListByHisRevRecord[i].getDynamicObject("cooperater").getPkValue(), i);
            model.setValue("coopstatus", reviewHelpListByHisRevRecord[i].getString("coopstatus"), i);
            String coopStatus = reviewHelpListByHisRevRecord[i].getString("coopstatus");
            Date coopDealTime = reviewHelpListByHisRevRecord[i].getDate("coopdealtime");

            // 待协评状态，丢弃状态且协评时间是空不填充信息
            if (!CoopStatusEnum.WAIT.getVal().equals(coopStatus) &&
                    !(CoopStatusEnum.DISCARD.getVal().equals(coopStatus) && coopDealTime == null)) {
                model.setValue("revresult", reviewHelpListByHisRevRecord[i].getString("revresult"), i);
                model.setValue("revcomment", reviewHelpListByHisRevRecord[i].getString("revcomment"), i);
            }
        }
        // Resetting the changed flag keeps the programmatic fill from counting as a user edit.
        model.setDataChanged(false);
    }

}
