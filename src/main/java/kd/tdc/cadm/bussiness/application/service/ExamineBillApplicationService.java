/*
 * 考察单应用服务：reads the examine bill (cadm_examinebill), its cooperation bills
 * (cadm_examinecooperate), its arrangement records (cadm_examarrangehis) and the exam plans
 * (cadm_examplan) that a new examination may start from.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.infrastructure.utils.PermissionUtil;
import kd.tdc.cadm.common.enums.tenure.ExamCoopStatusEnum;

public class ExamineBillApplicationService {

    private static final HRBaseServiceHelper EXAMINE_HELPER = new HRBaseServiceHelper("cadm_examinebill");
    private static final HRBaseServiceHelper EXAM_COOP_HELPER = new HRBaseServiceHelper("cadm_examinecooperate");
    private static final HRBaseServiceHelper EXAM_ARRANGE_HIS_HELPER = new HRBaseServiceHelper("cadm_examarrangehis");
    private static final HRBaseServiceHelper EXAM_PLAN_HELPER = new HRBaseServiceHelper("cadm_examplan");

    /**
     * 查询考察单
     */
    public DynamicObject queryOne(String selectProperties, Object pk) {
        return EXAMINE_HELPER.queryOne(selectProperties, pk);
    }

    /**
     * 查询考察单当前的考察协作单（已废弃的除外）
     *
     * @param examineId 考察单ID
     */
    public DynamicObject[] queryExamineCoopById(String selectProperties, long examineId) {
        QFilter examineFilter = new QFilter("examinebill", "=", examineId);
        QFilter statusFilter = new QFilter("coopstatus", "!=", ExamCoopStatusEnum.DISCARD.getNumber());
        return EXAM_COOP_HELPER.query(selectProperties, new QFilter[]{examineFilter, statusFilter});
    }

    /**
     * 查询一次考察调配记录的考察协作单
     *
     * @param arrangeRecordId 考察调配记录ID
     */
    public DynamicObject[] queryExamineCoopByArrangeRecordId(String selectProperties, long arrangeRecordId) {
        return EXAM_COOP_HELPER.query(selectProperties, new QFilter[]{new QFilter("examarrrecordid", "=", arrangeRecordId)});
    }

    /**
     * 查询考察调配记录
     */
    public DynamicObject getExamArrangeHisById(String selectProperties, long arrangeRecordId) {
        return EXAM_ARRANGE_HIS_HELPER.queryOne(selectProperties, arrangeRecordId);
    }

    /**
     * 考察单可选的考察方案ID：所有考察方案，由调用方再按组织管控和方案类型过滤
     *
     * @param examineId 考察单ID
     */
    public List<Long> queryExamPlanIds(long examineId) {
        return Arrays.stream(EXAM_PLAN_HELPER.queryOriginalArray("id", new QFilter[0]))
            .map(plan -> plan.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 查询考察方案（含分录 examplanentry）
     */
    public DynamicObject queryExamPlanByExamPlanId(long examPlanId) {
        return EXAM_PLAN_HELPER.loadSingle(examPlanId);
    }

    /**
     * 考察方案各分录行默认的协作人：分录行ID -> 协作人用户ID
     *
     * @param examPlan     考察方案
     * @param nominateBill 任免单
     */
    public Map<String, List<Long>> getExamCoopHandlerMap(DynamicObject examPlan, DynamicObject nominateBill) {
        Map<String, List<Long>> handlerMap = new HashMap<>(16);
        for (DynamicObject row : examPlan.getDynamicObjectCollection("examplanentry")) {
            List<Long> handlerIds = row.getDynamicObjectCollection("coophandler").stream()
                .map(handler -> handler.getLong("fbasedataid_id")).collect(Collectors.toList());
            handlerMap.put(row.getString("id"), handlerIds);
        }
        return handlerMap;
    }

    /**
     * 按状态查询用户有数据权限的考察单
     */
    public DynamicObject[] queryByPermission(String fields, long userId, List<String> statusList, String permItem) {
        List<QFilter> filters = PermissionUtil.getPermissionQFilter("cadm_examinebill", userId, permItem);
        filters.add(new QFilter("examinestatus", "in", statusList));
        return EXAMINE_HELPER.query(fields, filters.toArray(new QFilter[0]));
    }
}
