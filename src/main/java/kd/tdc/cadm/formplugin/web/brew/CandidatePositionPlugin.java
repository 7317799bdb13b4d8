/*
 * Lists a candidate's current assignments in a view-only grid. beforeBindData reads the
 * "candidateempid" param and loads that employee's records through BrewBillApplicationService. It
 * then rebuilds "entryentity" with one row per record: org, position, job, record id, service
 * length in years and a manager flag. The manager flag comes from two batch lookups made once
 * before the row loop, with the position taking priority over the job.
 */
package kd.tdc.cadm.formplugin.web.brew;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;

/**
 * 查看在职任职经历
 */
public final class CandidatePositionPlugin extends HRDynamicFormBasePlugin {
    /**
     * 任职经历录入分录实体编码
     */
    public static final String ENTRY_ENTRYENTITY = "entryentity";

    /**
     * 任职经历录入:分录_行政组织
     */
    public static final String ENTRYFIELD_ADMINORG = "adminorg";

    /**
     * 任职经历录入:分录_岗位
     */
    public static final String ENTRYFIELD_POSITION = "position";

    /**
     * 任职经历录入:分录_任职主记录标识
     */
    public static final String ENTRYFIELD_EMPPOSORGREL = "empposorgrel";

    /**
     * 任职经历录入:分录_任职年限
     */
    public static final String ENTRYFIELD_SERVICELEN = "servicelen";

    /**
     * 任职天数折算年限时每年的天数
     */
    public static final int YEAR_DAYS = 365;

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 从父页面获取候选人在职任职记录
        Long candidateEmpId = Long.valueOf((String) getView().getFormShowParameter().getCustomParam("candidateempid"));
        // The param must be a numeric string; the service is queried with a one-element list and
        // the list for that id is taken out.
        List<DynamicObject> personEmpposorgrels = queryEmpposorgrels(candidateEmpId);
        // 展示候选人在职任职记录
        showEntryInfo(personEmpposorgrels);
    }

    /**
     * 展示候选人在职任职经历
     *
     * @param personEmpposorgrels 候选人在职任职经历
     */
    private void showEntryInfo(List<DynamicObject> personEmpposorgrels) {
        // 构建查询服务类
        BrewBillApplicationService brewBillApplicationService = new BrewBillApplicationService();
        // 准备创建分录
        this.getModel().deleteEntryData(ENTRY_ENTRYENTITY);
        // One row per record, in list order; values are written at entryRow[i].
        int[] entryRow = this.getModel().batchCreateNewEntryRow(ENTRY_ENTRYENTITY, personEmpposorgrels.size());

        // 获取候选人岗位,当前岗位是否具备管理权
        List<Object> positionIds = personEmpposorgrels.stream().map(p -> p.get("position.id")).collect(Collectors.toList());
        List<Object> jobIds = personEmpposorgrels.stream().map(p -> p.get("job.id")).collect(Collectors.toList());
        // Empty defaults let contains() run in the loop even when a lookup is skipped.
        List<Long> managePositionIds = new ArrayList<>(10);
        List<Long> manageJobIds = new ArrayList<>(10);
        // The service is only called when there are ids, avoiding an empty batch query.
        if (CollectionUtils.isNotEmpty(positionIds)) {
            managePositionIds = brewBillApplicationService.queryManagePosition(positionIds);
        }
        if (CollectionUtils.isNotEmpty(jobIds)) {
            manageJobIds = brewBillApplicationService.queryManageJob(jobIds);
        }
        // 初始化候选人在职任职经历
        for (int i = 0; i < entryRow.length; i++) {
            DynamicObject empposorgrelObj = personEmpposorgrels.get(i);
            Long adminorgId = empposorgrelObj.getLong("adminorg.id");
            Long positionId = empposorgrelObj.getLong("position.id");
            Long empposorgrelId = empposorgrelObj.getLong("id");
            Integer serviceLength = (Integer) empposorgrelObj.get("servicelength");
            BigDecimal serviceLenYear = BigDecimal.ZERO;
            if (serviceLength != null) {
                // Days become years with one decimal place, always rounded up. For example,
                // 400/365 = 1.0958 gives 1.1, and 730 gives 2.0, which stripTrailingZeros shows as
                // 2. A null length stays 0.
                serviceLenYear = BigDecimal.valueOf(serviceLength).divide(BigDecimal.valueOf(YEAR_DAYS), 1, RoundingMode.UP);
            }
            Long jobId = empposorgrelObj.getLong("job.id");
            this.getModel().setValue(ENTRYFIELD_ADMINORG, adminorgId, entryRow[i]);
            this.getModel().setValue(ENTRYFIELD_POSITION, positionId, entryRow[i]);
            this.getModel().setValue(ENTRYFIELD_EMPPOSORGREL, empposorgrelId, entryRow[i]);
            this.getModel().setValue(ENTRYFIELD_SERVICELEN, serviceLenYear.stripTrailingZeros(), entryRow[i]);
            this.getModel().setValue("job", jobId, entryRow[i]);
            // 是否主管
            boolean isManage = false;
            // The position decides when it is non-zero, and the job is checked only otherwise. For
            // example, position 0 with job 9 is a manager only if 9 is in manageJobIds. When both
            // are 0 the flag stays false.
            if (positionId != 0L) {
                isManage = managePositionIds.contains(positionId);
            } else if (jobId != 0L) {
                isManage = manageJobIds.contains(jobId);
            }
            this.getModel().setValue("ismanage", isManage, entryRow[i]);
        }
    }

    /**
     * 查询候选人任职记录
     *
     * @param candidateEmpId 候选人id
     * @return 候选人任职记录
     */
    private List<DynamicObject> queryEmpposorgrels(Long candidateEmpId) {
        BrewBillApplicationService brewBillApplicationService = new BrewBillApplicationService();
        Map<Long, List<DynamicObject>> empposorgrels = brewBillApplicationService.queryEmpposorgrels(Collections.singletonList(candidateEmpId));
        // Returns the record list for the single requested employee.
        return empposorgrels.get(candidateEmpId);
    }
}
