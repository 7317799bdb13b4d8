/*
 * Helpers for exam-plan form pages. One narrows a list of exam plan ids to the plans an org may
 * use. One opens the exam bill read-only in a modal window. One turns the data returned by a
 * closed start-exam dialog into the save_startexam operation. The methods share no state and act
 * only on the ids or view passed in.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.infrastructure.utils.CastUtils;
import kd.tdc.cadm.common.enums.tenure.ExamPlanTypeEnum;

public class ExamineFormService {

    public ExamineFormService() {
    }

    /**
     * Keeps only the ids that pass all five filters together: in the given list, visible to orgId
     * under the base-data control rule for cadm_examplan, status C, enable 1, and examtype equal
     * to the enum's number. For example, ids 1, 2 and 3, where plan 2 is disabled, give 1 and 3.
     */
    public List<Long> getControlledExamPlanData(List<Long> examPlanIds, long orgId, ExamPlanTypeEnum typeEnum) {
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("cadm_examplan", orgId);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("cadm_examplan");
        QFilter idQFilter = new QFilter("id", "in", examPlanIds);
        QFilter statusQFilter = new QFilter("status", "=", "C");
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        QFilter typeQFilter = new QFilter("examtype", "=", typeEnum.getNumber());
        DynamicObject[] ids = helper.queryOriginalArray("id", new QFilter[]{idQFilter, baseDataFilter, statusQFilter, enableQFilter, typeQFilter});
        return Arrays.stream(ids).map((dynObj) -> {
            return dynObj.getLong("id");
        }).collect(Collectors.toList());
    }

    /**
     * Opens cadm_examinebill_layout on the bill examId as a modal, view-only form. The opened form
     * can read checkPerm 0, the localized caption and arrangeRecordId from its custom params.
     */
    public void openMoreDetail(IFormView view, long examId, long arrangeRecordId) {
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("cadm_examinebill_layout");
        formShowParameter.setStatus(OperationStatus.VIEW);
        Map<String, Object> customMap = Maps.newHashMap();
        customMap.put("checkPerm", "0");
        customMap.put("caption", ResManager.loadKDString("方案详情", "ExamineFormService_0", "tdc-cadm-formplugin", new Object[0]));
        customMap.put("arrangeRecordId", arrangeRecordId);
        formShowParameter.setCustomParams(customMap);
        formShowParameter.setPkId(examId);
        view.showForm(formShowParameter);
    }

    public void examStartOpAfterCloseCallBack(IFormView view, ClosedCallBackEvent evt) {
        // The return data is read as a string-keyed map, and nothing happens when it has no
        // examplan key.
        Map<String, Object> returnData = CastUtils.castMap(evt.getReturnData(), String.class);
        if (!returnData.containsKey("examplan")) {
        } else {
            // examplan is cast to Long and interviewee to a map of lists of Longs. Both are passed
            // to save_startexam as string variables, with the map serialized to Base64, so the
            // operation must decode the map the same way.
            Long examPlanSourceVid = (Long)returnData.get("examplan");
            Map<String, List<Long>> intervieweeMap = (Map)returnData.get("interviewee");
            OperateOption option = OperateOption.create();
            option.setVariableValue("examplan", examPlanSourceVid.toString());
            option.setVariableValue("interviewee", SerializationUtils.serializeToBase64(intervieweeMap));
            view.invokeOperation("save_startexam", option);
        }
    }
}
