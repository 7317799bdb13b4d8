/*
 * Shows the details of an expediting bill as a read-only view. Before data binding it reads "pkId"
 * from the custom params and loads the bill's creation time, result and comment. It then loads the
 * bill's non-abandoned coop bills, orders them, converts them to ExpedCoopBo, and writes one entry
 * row per coop bill. Finally it uploads the cadm_expedbill attachments into the attachment panel.
 * Time used is computed live for pending coop bills and read from cooptaketime for completed ones.
 */
package kd.tdc.cadm.formplugin.web.tenure;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;
import kd.tdc.cadm.bussiness.application.service.ExpedBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.ExpedCoopBillApplicationService;
import kd.tdc.cadm.bussiness.domain.tenure.models.ExamItemBo;
import kd.tdc.cadm.bussiness.domain.tenure.models.ExpedCoopBo;
import kd.tdc.cadm.common.constants.AppointCommonConstants;
import kd.tdc.cadm.common.enums.tenure.ExpedCoopStatusEnum;

public final class TenureExpedDynamicPlugin extends HRDynamicFormBasePlugin {
    public final static Log LOG = LogFactory.getLog(TenureExpedDynamicPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        showForm();
    }

    private void showForm() {
        ExpedCoopBillApplicationService expedCoopBillApplicationService = new ExpedCoopBillApplicationService();
        ExpedBillApplicationService expedBillApplicationService = new ExpedBillApplicationService();
        FormShowParameter formShowParameter = getView().getFormShowParameter();

        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Without custom params there is no bill id, so the form stays empty.
        if (CollectionUtils.isEmpty(customParams)) {
            return;
        }

        Object pkId = customParams.get("pkId");

        // 1. 设置关联单据数据
        String selectProperties = "createtime,expedresult,expedcomment";
        DynamicObject dynamicObject = expedBillApplicationService.queryExpedOneById(selectProperties, pkId);
        // If no expediting bill is found, the method returns before touching the entry or the
        // attachments.
        if (null == dynamicObject) {
            return;
        }

        if (null != dynamicObject.getDate("createtime")) {
            // The creation time is stored as formatted yyyy-MM-dd text in a separate copy field,
            // not as a date.
            getModel().setValue("createtimecopy", HRDateTimeUtils.format(dynamicObject.getDate("createtime"), "yyyy-MM-dd"));
        }

        if (null != dynamicObject.get("expedcomment")) {
            getModel().setValue("expedcomment", dynamicObject.get("expedcomment"));
        }

        getModel().setValue("expedresult", dynamicObject.get("expedresult"));

        // 2 查询办理单
        selectProperties = "coopstatus,expedplan,expedplan.examplanentry,coopresult,coopcomment,examsla,isurge,createtime,cooptaketime,itemgroup,entryentity.examitem,entryentity.score," +
                "entryentity.itemremark,examarrrecordid,startTime,handler,handletime";

        DynamicObject[] dynamicObjects = expedCoopBillApplicationService.queryNotAbandonedDataByExpedId(selectProperties, pkId);

        // The entry is shown only when at least one coop bill exists; otherwise it is hidden and
        // no rows are written.
        if (null != dynamicObjects && dynamicObjects.length > 0) {

            this.getView().setVisible(true, new String[]{"entryentity"});
            // 3. 调整单据排序

            dynamicObjects = expedCoopBillApplicationService.adjustCoopsBySeq(dynamicObjects);

            List<ExpedCoopBo> expedCoopBillBos = parseCoopBills(dynamicObjects);

            // 4. 数据条目加载到前端
            loadExamCoopEntry(expedCoopBillBos);

            this.getView().updateView("entryentity");
        }
        else{
            this.getView().setVisible(false, new String[]{"entryentity"});
        }

        // 5. 附件
        List<Map<String, Object>> attachmentList = AttachmentServiceHelper.getAttachments("cadm_expedbill", pkId, "attachmentpanel", false);

        if(!CollectionUtils.isEmpty(attachmentList)) {
            AttachmentPanel attachmentPanel = this.getControl("attachmentpanel");
            attachmentPanel.upload(attachmentList);
        }

    }


    private void loadExamCoopEntry(List<ExpedCoopBo> expedCoopBos) {
        // 清除原数据
        this.getModel().deleteEntryData("entryentity");

        // Rows are created in one batch. The i-th returned row index receives the i-th
        // ExpedCoopBo, so the list order decides the row order.
        int[] indexArr = this.getModel().batchCreateNewEntryRow("entryentity", expedCoopBos.size());

        for (int i = 0; i < indexArr.length; i++) {

                ExpedCoopBo expedCoopBo = expedCoopBos.get(i);

                this.getModel().setValue("timeused", expedCoopBo.getTimeUsed(), indexArr[i]);

                this.getModel().setValue("expedcoop", expedCoopBo.getCoopId(), indexArr[i]);

                // 完成办理
                if (ExpedCoopStatusEnum.COMPLETED.getNumber().equals(expedCoopBo.getCoopStatus())) {
                    this.getModel().setValue("coopresultvalue", expedCoopBo.getCoopResult(), indexArr[i]);
                    this.getModel().setValue("coopcomment", expedCoopBo.getCoopComment(), indexArr[i]);
                }

                List<ExamItemBo> examItemBoList = expedCoopBo.getExamItemBoList();
                // Collects the exam item ids into an array so the multi-value planexpeditem field
                // gets all items of the coop bill at once.
                Object[] examItemIdArr = examItemBoList.stream().map(item -> item.getExamItemId()).toArray();
                this.getModel().setValue("planexpeditem", examItemIdArr, indexArr[i]);

        }

        this.getView().updateView("entryentity");

    }


    private List<ExpedCoopBo> parseCoopBills(DynamicObject[] coopBills) {
        CadmFormService cadmFormService = new CadmFormService();
        List<ExpedCoopBo> expedCoopBos = Lists.newArrayListWithCapacity(coopBills.length);
        for (DynamicObject coopBill : coopBills) {
            Long coopBillId = coopBill.getLong("id");
            String coopResult = coopBill.getString("coopresult");
            // Assumes every coop bill has an item group; a missing one would throw when its name
            // is read.
            String itemGroupName = coopBill.getDynamicObject("itemgroup").getString("name");
            String coopStatus = coopBill.getString("coopstatus");
            String coopComment = coopBill.getString("coopcomment");
            Date handleTime = coopBill.getDate("handletime");
            Date startTime = coopBill.getDate("starttime");
            long handlerId = coopBill.getLong("handler.id");

            BigDecimal timeUsed;
            // Completed bills use the stored cooptaketime; all other statuses go through
            // calculateProcessedTime.
            if (!ExpedCoopStatusEnum.COMPLETED.getNumber().equals(coopStatus)) {
                timeUsed = calculateProcessedTime(coopStatus, startTime);
            } else {
                timeUsed = coopBill.getBigDecimal("cooptaketime");
            }

            // 获取考核条目项
            List<ExamItemBo> examItemBoList = cadmFormService.convertCoopBillToExamItemBos(coopBill);

            ExpedCoopBo expedCoopBo = new ExpedCoopBo(coopBillId, itemGroupName, coopResult, coopComment, timeUsed, examItemBoList, coopStatus);
            expedCoopBos.add(expedCoopBo);

            expedCoopBo.setHandleTime(handleTime);

            expedCoopBo.setHandlerId(handlerId);

        }
        return expedCoopBos;

    }

    private BigDecimal calculateProcessedTime(String coopStatus, Date startTime) {
        // Only a bill still to be handled with a known start time gets a live value. The value is
        // the milliseconds from start until now, divided by MILLISECONDS_IN_A_DAY and rounded half
        // up to one decimal place.
        if (ExpedCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coopStatus) && startTime != null) {
            Date currentDate = new Date();
            BigDecimal costTimeMills = BigDecimal.valueOf(currentDate.getTime() - startTime.getTime());
            return costTimeMills.divide(AppointCommonConstants.MILLISECONDS_IN_A_DAY, 1, RoundingMode.HALF_UP);
        } else {
            // Any other status, or a missing start time, yields zero time used.
            return BigDecimal.ZERO;
        }
    }
}
