/*
 * 考察协作单应用服务：reads and updates the examine cooperation bills (cadm_examinecooperate) and
 * the exam result plans (cadm_examresultplan) that give their results.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ExamCoopBillApplicationService {

    private static final HRBaseServiceHelper EXAM_COOP_HELPER = new HRBaseServiceHelper("cadm_examinecooperate");
    private static final HRBaseServiceHelper EXAM_RESULT_PLAN_HELPER = new HRBaseServiceHelper("cadm_examresultplan");

    /**
     * 查询考察协作单
     */
    public DynamicObject queryExamCoopBillById(String selectProperties, long id) {
        // Reads only the fields named in selectProperties; queryExamCoopById below loads every
        // field instead.
        return EXAM_COOP_HELPER.queryOne(selectProperties, id);
    }

    /**
     * 加载考察协作单（全部字段）
     */
    public DynamicObject queryExamCoopById(long id) {
        return EXAM_COOP_HELPER.loadSingle(id);
    }

    /**
     * 更新考察协作单
     */
    public void updateExamCoop(DynamicObject examCoop) {
        // Writes the given object back as it stands, so the caller sets the changed fields before
        // calling.
        EXAM_COOP_HELPER.updateOne(examCoop);
    }

    /**
     * 按考察方案分录中考察项目组的顺序排列协作单；方案中没有的项目组排在最后
     */
    public DynamicObject[] adjustCoopsBySeq(DynamicObject[] coops) {
        // Stream sorting is stable, so coops with equal positions, including all those whose group
        // the plan lacks, keep their input order; a new array is returned and the one passed in is
        // not reordered.
        return Arrays.stream(coops).sorted(Comparator.comparingInt(this::seqInPlan)).toArray(DynamicObject[]::new);
    }

    private int seqInPlan(DynamicObject coop) {
        List<Long> itemGroupIds = coop.getDynamicObjectCollection("examplan.examplanentry").stream()
            .map(row -> row.getLong("itemgroup.id")).collect(Collectors.toList());
        // The position is the 0-based index among the plan's entry rows, not a stored sequence:
        // for plan groups [7, 3, 9] a coop of group 3 gets 1, and if a group appears twice indexOf
        // takes the first.
        int seq = itemGroupIds.indexOf(coop.getLong("itemgroup.id"));
        // A group missing from the plan, reported as -1, becomes Integer.MAX_VALUE so such coops
        // sort after every matched one.
        return seq < 0 ? Integer.MAX_VALUE : seq;
    }

    /**
     * 查询考察结果方案（含分录 entryentity.result）
     */
    public DynamicObject queryExamResultPlanByExamResultPlanId(long examResultPlanId) {
        return EXAM_RESULT_PLAN_HELPER.loadSingle(examResultPlanId);
    }

    /**
     * 查询一次考察调配记录的考察协作单
     */
    public DynamicObject[] queryExamCoopByArrangeRecordId(long arrangeRecordId) {
        // Only the fields listed here are loaded, so a caller reading any other field of these
        // coops needs another query.
        return EXAM_COOP_HELPER.query("id,coopstatus,coopresult,handler,starttime,entryentity.examitem",
            new QFilter[]{new QFilter("examarrrecordid", "=", arrangeRecordId)});
    }
}
