/*
 * Fills the entryentity grid of an exam arrangement history detail with its coop records before
 * data binding. The history id comes in the custom param pkId as a string; its status and the coop
 * records tied to it are loaded through two application services, sorted by start time with the
 * latest first, and written one row per record. The coop result is shown only for completed coops,
 * or, when the history is discarded, for coops with a nonzero handler id.
 */
package kd.tdc.cadm.formplugin.web.examine;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.application.service.ExamCoopBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.ExamineBillApplicationService;
import kd.tdc.cadm.common.enums.tenure.ExamCoopStatusEnum;
import kd.tdc.cadm.common.enums.tenure.ExamHisStatusEnum;

public final class ExamHisDetailPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        ExamCoopBillApplicationService examCoopBillApplicationService = new ExamCoopBillApplicationService();
        ExamineBillApplicationService examineBillApplicationService = new ExamineBillApplicationService();

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // pkId must be a numeric string; a missing or non-string value fails the cast or the
        // parse.
        Long recordId = Long.parseLong((String) formShowParameter.getCustomParam("pkId"));

        DynamicObject examArrange = examineBillApplicationService.getExamArrangeHisById("status", recordId);
        String status = examArrange.getString("status");

        DynamicObject[] coops = examCoopBillApplicationService.queryExamCoopByArrangeRecordId(recordId);

        // 按开始时间倒序排列，开始时间为空的排在最后
        List<DynamicObject> sortedRecords = Arrays.stream(coops).sorted(Comparator.comparing(
                (item) -> item.getDate("starttime"), (o1, o2) -> {
                    if (o1 == null && o2 == null) {
                        return 0;
                    }
                    if (o1 == null) {
                        return 1;
                    }
                    if (o2 == null) {
                        return -1;
                    }
                    // Comparing o2 to o1 gives descending order, and null start times go last; for
                    // times t1 earlier than t2 plus one null, the order is t2, t1, null.
                    return o2.compareTo(o1);
                })).collect(Collectors.toList());
        if (sortedRecords.size() > 0) {
            // Rows are created in one batch; indexArr[i] is the row for sortedRecords.get(i), so
            // the sorted order carries into the grid.
            int[] indexArr = this.getModel().batchCreateNewEntryRow("entryentity", sortedRecords.size());
            for (int i = 0; i < indexArr.length; i++) {
                DynamicObject examCoop = sortedRecords.get(i);
                //交流Id，如果是中止，就需要判断是否产生交流，未产生交流就不展示结果
                long handlerId = examCoop.getLong("handler_id");
                this.getModel().setValue("examinecoop", examCoop.get("id"), indexArr[i]);
                String coopstatus = examCoop.getString("coopstatus");

                // 考核状态为已中止且中止产生交流时，展示交流结果
                boolean isDiscard = ExamHisStatusEnum.DISCARD.getNumber().equals(status)
                        && handlerId != 0;

                // A row that passes neither test gets an empty result set explicitly rather than
                // being left unset.
                if (ExamCoopStatusEnum.COMPLETED.getNumber().equals(coopstatus) || isDiscard) {
                    // 交流结果
                    this.getModel().setValue("coopresult", examCoop.getString("coopresult"), indexArr[i]);
                } else {
                    this.getModel().setValue("coopresult", "", indexArr[i]);
                }
                DynamicObjectCollection entryentity = (DynamicObjectCollection) examCoop.get("entryentity");
                // planexamitem takes the array of examitem ids from the coop's own entry rows; a
                // coop with no entry rows gives an empty array.
                Object[] examItemIdArr = entryentity.stream().map(item -> item.get("examitem_id")).toArray();
                this.getModel().setValue("planexamitem", examItemIdArr, indexArr[i]);
                this.getModel().setValue("starttime", examCoop.getDate("starttime"), indexArr[i]);
            }
        }
        // The grid is refreshed once after all rows are set, and also when there are no coop
        // records.
        this.getView().updateView("entryentity");

    }
}
