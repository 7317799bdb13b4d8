/*
 * Drives the form for a single review-cooperation record. Before the form opens, it works out
 * which record to show and loads that record's cooperation status and reviewer name. It then makes
 * the form view-only unless the status is WAIT, and puts the reviewer name in the caption. After
 * data binding, it fills the appointment, employee-card and bill-head panels through
 * CadmFormService and hides the editing buttons for records not in WAIT. When a history record is
 * linked, it copies topic, points, time and place from it. A successful submit triggers a refresh
 * so that status and buttons are read again.
 */
package kd.tdc.cadm.formplugin.web.review;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;
import kd.tdc.cadm.bussiness.application.service.ReviewBillApplicationService;
import kd.tdc.cadm.common.enums.nominate.ApplyTypeEnum;
import kd.tdc.cadm.common.enums.nominate.CoopStatusEnum;

public final class ReviewHelpPlugin extends HRDataBaseEdit {

    private final static String REVIEWPOINTS = "reviewpoints";
    private final static String REVIEWTOPIC = "reviewtopic";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        ReviewBillApplicationService reviewBillApplicationService = new ReviewBillApplicationService();
        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();

        // A non-empty "formPkId" custom parameter overrides the key the form was opened with;
        // otherwise the existing pkId is kept.
        String pkIdStr = (String) billShowParameter.getCustomParam("formPkId");

        if(HRStringUtils.isNotEmpty(pkIdStr)) {
            billShowParameter.setPkId(pkIdStr);
        }

        // 评审协作id
        Long pkId = Long.parseLong(billShowParameter.getPkId().toString());
        // Only coopstatus and the reviewer's name are fetched. getPkId() must be non-null and
        // parse as a long, or the line above throws.
        DynamicObject[] dataEntities = reviewBillApplicationService.getOriginalReviewHelpBillById(
                "coopstatus,entryemp.name",  Collections.singletonList(pkId));

        // When no record matches, the form opens with its default status and caption.
        if (dataEntities == null || dataEntities.length == 0){
            return;
        }

        DynamicObject reviewHelpBill = dataEntities[0];
        String coopStatus = reviewHelpBill.getString("coopstatus");
        CoopStatusEnum coopStatusEnum = CoopStatusEnum.getEnumByVal(coopStatus);
        // 配置表单为查看表单
        if (coopStatusEnum != CoopStatusEnum.WAIT){
            // Only a WAIT cooperation stays editable; every other status opens read-only, the same
            // rule showBtnByCoopStatus uses for the buttons.
            e.getFormShowParameter().setStatus(OperationStatus.VIEW);
        }

        // 将当前表单的标题改为 评审人员名字
        String personName = reviewHelpBill.getString("entryemp.name");
        // The reviewer name fills the {0} placeholder of the localized caption template, so the
        // caption reads as the template followed by that name.
        String caption = ResManager.loadKDString("评议协作-{0}", "ReviewHelpPlugin_1", "tdc-cadm-formplugin", personName);
        billShowParameter.setCaption(caption);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        CadmFormService cadmFormService = new CadmFormService();
        ReviewBillApplicationService reviewBillApplicationService = new ReviewBillApplicationService();
        // 任免信息
        final String ltAppointCard = "nominateflex";
        // Each panel is rendered into the container whose key is passed, so these keys must exist
        // on the form layout.
        cadmFormService.showAppointInfoFlex(this.getView(), ltAppointCard);

        // 员工卡片
        final String ltPersonCard = "personcardflex";
        cadmFormService.showPersonInfoCard(this.getView(), ltPersonCard);

        // 单据头部
        final String ltBillHead = "headbillinfo";
        Map<String, Object> customParams = buildCustomParams();
        // The head panel gets its labels and status from the map assembled in buildCustomParams.
        cadmFormService.showBillHead(this.getView(), ltBillHead, customParams);

        // 根据协作状态显示按钮
        showBtnByCoopStatus();

        // A hisrevrecord of 0 means no linked history record and leaves the current values as they
        // are; any other id has its four fields copied over the form values.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long recordId = dataEntity.getLong("hisrevrecord");
        if (recordId != 0) {
            // 通过recordid获取历史评审记录数据
            String selectPros = "reviewtopic,reviewpoints,reviewtime,reviewplace";
            DynamicObject reviewHistoryDynamic = reviewBillApplicationService.getReviewHisByRecordId(selectPros, recordId);
            // Returning here also skips the data-changed reset below.
            if (null == reviewHistoryDynamic) {
                return;
            }
            this.getModel().setValue("reviewtopic", reviewHistoryDynamic.getString("reviewtopic"));
            this.getModel().setValue("reviewpoints", reviewHistoryDynamic.getString("reviewpoints"));
            this.getModel().setValue("reviewtime", reviewHistoryDynamic.getDate("reviewtime"));
            this.getModel().setValue("reviewplace", reviewHistoryDynamic.getString("reviewplace"));
        }

        // The values set above are loaded rather than typed by the user, so the model is marked
        // unchanged after them.
        this.getView().getModel().setDataChanged(false);
    }

    /**
     * 构建头部单据
     */
    private Map<String, Object> buildCustomParams() {
        // The nominatebill reference must be set, because its fields are read without a null
        // check.
        DynamicObject bill = this.getModel().getDataEntity();
        Map<String, Object> customParams = new HashMap<>(16);
        // 原提名单单号
        DynamicObject nominateBill = bill.getDynamicObject("nominatebill");
        customParams.put("billno", nominateBill.getString("billno"));

        // 任免类型
        customParams.put("appointtype", nominateBill.getString("appointtype.name"));

        // 任免机构
        customParams.put("orgname", nominateBill.getString("org.name"));

        customParams.put("billtypename", ResManager.loadKDString("评议协作", "ReviewHelpPlugin_0", "tdc-cadm-formplugin"));

        // 单据状态
        CoopStatusEnum coopStatusEnum = CoopStatusEnum.getEnumByVal(bill.getString("coopstatus"));
        // Status name and status type both come from the enum resolved from coopstatus, so that
        // value must map to a known constant.
        customParams.put("statusname", coopStatusEnum.getName());
        customParams.put("statustype", coopStatusEnum.getStatusType());
        // 处理人、处理人工号
        DynamicObject handler = bill.getDynamicObject("cooperater");
        // Handler name and number appear only once the cooperation has left WAIT and a cooperater
        // is assigned. handletime is always added, possibly as null.
        if (!Objects.isNull(handler) && coopStatusEnum != CoopStatusEnum.WAIT) {
            String handlerName = handler.getString("name");
            String handlerNumber = handler.getString("number");
            customParams.put("handlername", handlerName);
            customParams.put("handlernumber", handlerNumber);
        }
        // 操作时间
        customParams.put("handletime", bill.getDate("coopdealtime"));
        // 是否为便捷流程
        String applyType = bill.getString("nominatebill.applytype");
        // True only when the nominate bill's applytype equals the FAST value; a null applytype
        // gives false.
        customParams.put("isfastapply", ApplyTypeEnum.FAST.getVal().equals(applyType));
        return customParams;
    }

    /**
     * 根据单据状态展示按钮
     */
    private void showBtnByCoopStatus() {
        DynamicObject dataEntity = this.getModel().getDataEntity();

        String coopStatus = dataEntity.getString("coopstatus");
        CoopStatusEnum coopStatusEnum = CoopStatusEnum.getEnumByVal(coopStatus);
        // 协作状态不为wait时，隐藏暂存、修改、提交按钮
        if (coopStatusEnum != CoopStatusEnum.WAIT) {
            this.getView().setVisible(Boolean.FALSE, "bar_save", "bar_edit", "bar_submit");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        // Only a submit that succeeded reloads the form, so the shown status and button visibility
        // follow the new state.
        if ("submit".equals(operateKey)){
            // 操作成功后，刷新页面
            if (args.getOperationResult().isSuccess()){
                this.getView().invokeOperation("refresh");
            }
        }
    }

}
