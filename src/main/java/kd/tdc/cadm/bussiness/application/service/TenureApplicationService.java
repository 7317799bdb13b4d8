/*
 * Reads and writes the tenure records (cadm_tenure): records for the tenure and probation pages,
 * the records the tenure tasks act on, a new record built from an appointment bill that takes
 * effect, the records a dismissal ends, and the inspection state an inspection bill pushes back.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.infrastructure.utils.PermissionUtil;
import kd.tdc.cadm.common.enums.tenure.PositiveStatusEnum;
import kd.tdc.cadm.common.enums.tenure.TenureStatusEnum;

/**
 * Wraps one shared helper bound to cadm_tenure for the tenure and probation pages and tasks.
 * Queries filter by employee, status, positive status or caller filters. The permission variants
 * start from PermissionUtil's filters for cadm_tenure or cadm_probation and append the caller's
 * conditions. directEffectiveTenure and directInvalidTenure only build or change records in memory
 * and return them, so the caller must save them, for example with batchSave or updateData.
 * updateExpedBillInfo loads, changes and updates one record itself.
 */
public class TenureApplicationService {

    private static final HRBaseServiceHelper TENURE_HELPER = new HRBaseServiceHelper("cadm_tenure");

    /** Every tenure record, with its employee, cadre category, status and creation time. */
    public DynamicObject[] queryAllOriginalTenure() {
        // An empty filter array applies no condition, so every tenure record is read.
        return TENURE_HELPER.query("id,employee,cadrecat,tenurestatus,createtime", new QFilter[0]);
    }

    /**
     * 按条件查询任期记录
     */
    public DynamicObject[] queryTenureData(QFilter[] filters, String orderBy) {
        return TENURE_HELPER.query("", filters, orderBy);
    }

    /**
     * 查询人员非离任的任职记录（无记录时为空数组）
     */
    public DynamicObject[] queryNonLeaveDataByEmployee(String selectFields, long employeeId) {
        // Results are newest first, so element 0 is the latest non-leave record when any exist.
        return TENURE_HELPER.query(selectFields, new QFilter[]{new QFilter("employee", "=", employeeId),
            new QFilter("tenurestatus", "!=", TenureStatusEnum.LEAVE.getNumber())}, "createtime desc");
    }

    /**
     * 按条件查询人员的任职记录
     */
    public DynamicObject[] queryEmployeeTenureData(String selectFields, QFilter[] filters, String orderBy) {
        return TENURE_HELPER.query(selectFields, filters, orderBy);
    }

    /**
     * 按任职状态查询用户有数据权限的任职记录
     */
    public DynamicObject[] queryByPermission(String selectFields, long userId, List<String> statusList,
                                             String permItem) {
        List<QFilter> filters = PermissionUtil.getPermissionQFilter("cadm_tenure", userId, permItem);
        filters.add(new QFilter("tenurestatus", "in", statusList));
        return TENURE_HELPER.query(selectFields, filters.toArray(new QFilter[0]));
    }

    /**
     * 按条件查询用户有数据权限的任职记录
     */
    public DynamicObject[] queryByPermissionAndQFilters(String selectFields, long userId, List<QFilter> qFilters,
                                                        String permItem) {
        List<QFilter> filters = PermissionUtil.getPermissionQFilter("cadm_tenure", userId, permItem);
        filters.addAll(qFilters);
        return TENURE_HELPER.query(selectFields, filters.toArray(new QFilter[0]));
    }

    /**
     * 按条件查询用户有数据权限的试用期记录（试用期管理 cadm_probation 是任职记录上的转正视图）
     */
    public DynamicObject[] queryProbationByPermission(String selectFields, long userId, List<QFilter> qFilters,
                                                      String permItem) {
        // Permission is checked against cadm_probation while the rows still come from cadm_tenure,
        // so probation rights decide which tenure records appear.
        List<QFilter> filters = PermissionUtil.getPermissionQFilter("cadm_probation", userId, permItem);
        filters.addAll(qFilters);
        return TENURE_HELPER.query(selectFields, filters.toArray(new QFilter[0]));
    }

    /**
     * 根据主键查询任职记录
     */
    public DynamicObject queryTenureOneById(String fields, Object pk) {
        return TENURE_HELPER.queryOne(fields, pk);
    }

    /**
     * 根据主键查询任职记录（平铺字段）
     */
    public DynamicObject queryTenureOriginalOneById(String fields, Object pk) {
        return TENURE_HELPER.queryOriginalOne(fields, pk);
    }

    public Object saveOne(DynamicObject tenure) {
        return TENURE_HELPER.saveOne(tenure);
    }

    /**
     * 更新任职记录的监督信息分录
     */
    public void updateSupervisory(DynamicObject tenure) {
        // This is the same call as update, and it writes the whole record, not only the
        // supervisory entry.
        TENURE_HELPER.updateOne(tenure);
    }

    public void update(DynamicObject tenure) {
        TENURE_HELPER.updateOne(tenure);
    }

    public void updateData(DynamicObject[] tenures) {
        TENURE_HELPER.update(tenures);
    }

    public void batchSave(DynamicObject[] tenures) {
        TENURE_HELPER.save(tenures);
    }

    /**
     * 查询待生效（已确认转正、转正日期未到）的任职记录
     */
    public DynamicObject[] queryBeEffectiveData() {
        // Selects positive status INEFFECTIVE with a real positive date; records without that date
        // are left out.
        QFilter filter = new QFilter("positivestatus", "=", PositiveStatusEnum.INEFFECTIVE.getNumber());
        return TENURE_HELPER.query("id,tenurestatus,positivestatus,realpositivedate,modifier,modifytime",
            new QFilter[]{filter, QFilter.isNotNull("realpositivedate")});
    }

    /**
     * 生效任命单上的任命：按任命信息生成一条新的任职记录（未保存）。有预计转正日期的为试用期任职，否则为在任。
     */
    public DynamicObject directEffectiveTenure(DynamicObject nominateBill) {
        // Without an employee or an appointment date no record is built and null is returned, so
        // callers must skip null.
        if (nominateBill.getDynamicObject("employee") == null || nominateBill.getDate("appointdate") == null) {
            return null;
        }
        DynamicObject tenure = TENURE_HELPER.generateEmptyDynamicObject();
        tenure.set("employee", nominateBill.getDynamicObject("employee"));
        tenure.set("empposorgrel", nominateBill.getDynamicObject("empposrel"));
        tenure.set("position", nominateBill.getDynamicObject("aposition"));
        tenure.set("job", nominateBill.getDynamicObject("ajob"));
        tenure.set("cadrecat", nominateBill.getDynamicObject("cadrecat"));
        tenure.set("planstartdate", nominateBill.getDate("appointdate"));
        // The planned and real start are both the appointment date, because the record is built
        // when the appointment takes effect.
        tenure.set("realstartdate", nominateBill.getDate("appointdate"));
        tenure.set("planenddate", nominateBill.getDate("planenddate"));
        tenure.set("prepositivedate", nominateBill.getDate("prepositivedate"));
        boolean probation = nominateBill.getDate("prepositivedate") != null;
        tenure.set("tenurestatus", probation ? TenureStatusEnum.PROBATION.getNumber() : TenureStatusEnum.ASSUME.getNumber());
        tenure.set("positivestatus", probation ? PositiveStatusEnum.TODO.getNumber() : " ");
        tenure.set("createtime", new java.util.Date());
        return tenure;
    }

    /**
     * 免职生效：人员在免职岗位（无岗位时按职位）上未离任的任职记录置为离任，实际结束日期为免职日期
     */
    public DynamicObject[] directInvalidTenure(long employeeId, DynamicObject nominateBill) {
        DynamicObject dPosition = nominateBill.getDynamicObject("dposition");
        // Matches by dismissal position when one is set, otherwise by dismissal job; with neither,
        // the job filter uses 0L.
        QFilter postFilter = dPosition != null ? new QFilter("position", "=", dPosition.getPkValue())
            : new QFilter("job", "=", nominateBill.getDynamicObject("djob") == null ? 0L : nominateBill.getDynamicObject("djob").getPkValue());
        DynamicObject[] tenures = TENURE_HELPER.query("id,tenurestatus,realenddate",
            new QFilter[]{new QFilter("employee", "=", employeeId), postFilter,
                new QFilter("tenurestatus", "!=", TenureStatusEnum.LEAVE.getNumber())});
        // Records are changed in memory only and nothing is saved here. For example, two open
        // records on the position both become LEAVE with realenddate set to the bill's
        // appointenddate.
        for (DynamicObject tenure : tenures) {
            tenure.set("tenurestatus", TenureStatusEnum.LEAVE.getNumber());
            tenure.set("realenddate", nominateBill.getDate("appointenddate"));
        }
        return tenures;
    }

    /**
     * 从人员异动消息打开时，终止考察弹窗带上默认的终止原因（customReason）
     */
    public void setDefaultReasonByDepart(AbstractFormPlugin plugin) {
        // Delegates to a new ExpedBillApplicationService instance on each call.
        new ExpedBillApplicationService().setDefaultReasonByDepart(plugin);
    }

    /**
     * 考察单保存后，把考察状态、协作完成比例和结果写回任职记录
     */
    public void updateExpedBillInfo(long tenureId, long expedBillId, Map<String, Object> values) {
        DynamicObject tenure = TENURE_HELPER.loadSingle(tenureId);
        // An unknown tenure id is ignored without error.
        if (tenure == null) {
            return;
        }
        // Each map entry is set as the field of the same name, so every key must be a cadm_tenure
        // field. expedbill is set afterwards, so it overrides any expedbill key in values.
        values.forEach(tenure::set);
        tenure.set("expedbill", expedBillId);
        TENURE_HELPER.updateOne(tenure);
    }
}
