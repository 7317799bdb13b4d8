/*
 * Application service of appointment nomination bills (cadm_nominatebill): reads bills, finds the
 * passed brewing bills (cadm_brewbill) of a candidate for a position or job whose nomination
 * handler is the user, judges whether a bill may be unsubmitted, and prepares the default
 * termination reason of a page opened from a department message.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.infrastructure.utils.PermissionUtil;
import kd.tdc.cadm.common.enums.nominate.AppointStatusEnum;

/**
 * Serves appointment nomination bills and the brewing bills they come from, through two shared
 * helpers. Nomination bills are read by id, as entities or flat rows, or by appointment status
 * under the user's data permission. The three brewing-bill queries share one filter set from
 * brewFilters: a target condition (position, job or id) must hold together with the candidate, a
 * passed conclusion and the user as nomination handler. judgeEnableUnSubmit and
 * getAllWaitEffectBills derive a bill's state from its status values, and updateData writes bills
 * back.
 */
public class NominateApplicationService {

    private static final HRBaseServiceHelper NOMINATE_HELPER = new HRBaseServiceHelper("cadm_nominatebill");
    private static final HRBaseServiceHelper BREW_HELPER = new HRBaseServiceHelper("cadm_brewbill");
    /**
     * These are the fields every brewing-bill query returns; entryentity holds the candidate rows
     * that the filters test.
     */
    private static final String BREW_FIELDS = "id,billno,brewposition,brewjob,entryentity";
    /**
     * 单据状态：已提交（尚未审批）
     */
    private static final String BILL_STATUS_SUBMIT = "B";

    public DynamicObject queryNominateBillById(String selectFields, long pkId) {
        return NOMINATE_HELPER.loadOne(selectFields, pkId);
    }

    public DynamicObject[] queryNominateBillsByIds(String selectFields, List<Long> pkIds) {
        return NOMINATE_HELPER.query(selectFields, new QFilter[]{new QFilter("id", "in", pkIds)}, null);
    }

    /**
     * 按id查询单据平铺数据
     */
    public DynamicObject[] queryOriginalNominateBillsByIds(String selectFields, List<Long> pkIds) {
        return NOMINATE_HELPER.queryOriginalArray(selectFields, new QFilter[]{new QFilter("id", "in", pkIds)});
    }

    /**
     * 是否可撤销：任免中且已提交未审批的单据；附带单据状态与工作流id
     */
    public Tuple<Boolean, Tuple<String, String>> judgeEnableUnSubmit(long nominateId) {
        DynamicObject bill = NOMINATE_HELPER.loadOne("appointstatus,billstatus,workflowid", nominateId);
        if (bill == null) {
            // A missing bill counts as not unsubmittable, with null status and null workflow id,
            // so callers can still read the inner tuple.
            return new Tuple<>(Boolean.FALSE, new Tuple<>(null, null));
        }
        String billStatus = bill.getString("billstatus");
        // Both conditions must hold: the appointment is in progress and the bill status is B. For
        // example, status B with a successful appointment gives false.
        boolean enable = AppointStatusEnum.ING_APPOINT.getVal().equals(bill.getString("appointstatus"))
            && BILL_STATUS_SUBMIT.equals(billStatus);
        return new Tuple<>(enable, new Tuple<>(billStatus, bill.getString("workflowid")));
    }

    /**
     * 从部门异动消息打开时，设置默认终止原因（customReason）
     */
    public void setDefaultReasonByDepart(AbstractFormPlugin formPlugin) {
        Map<String, Object> customParams = formPlugin.getView().getFormShowParameter().getCustomParams();
        // Only a page whose custom params carry dataSource departMsg gets the reason, which is put
        // into that same map under customReason.
        if ("departMsg".equals(customParams.get("dataSource"))) {
            customParams.put("customReason", ResManager.loadKDString("人员已发生异动，终止任免。",
                "NominateApplicationService_0", "tdc-cadm-business"));
        }
    }

    /**
     * 候选人在岗位上酝酿通过、由当前用户提名的酝酿单
     */
    public DynamicObject[] queryBrewBills(long employeeId, long positionBoId, long userId) {
        // Results are ordered newest brewing bill first, by createtime descending.
        return BREW_HELPER.query(BREW_FIELDS, brewFilters(employeeId, userId,
            new QFilter("brewposition.boid", "=", positionBoId)), "createtime desc");
    }

    /**
     * 候选人在职务上酝酿通过、由当前用户提名的酝酿单
     */
    public DynamicObject[] queryBrewBillsByJob(long employeeId, long jobBoId, long userId) {
        return BREW_HELPER.query(BREW_FIELDS, brewFilters(employeeId, userId,
            new QFilter("brewjob.boid", "=", jobBoId)), "createtime desc");
    }

    /**
     * 按id查询候选人酝酿通过、由当前用户提名的酝酿单，无则为null
     */
    public DynamicObject queryBrewById(long brewId, long employeeId, long userId) {
        DynamicObject[] brewBills = BREW_HELPER.query(BREW_FIELDS,
            brewFilters(employeeId, userId, new QFilter("id", "=", brewId)), null);
        // The id filter matches at most one bill. An empty result means the bill is missing or
        // fails the candidate, conclusion or handler condition, and then null is returned.
        return brewBills.length == 0 ? null : brewBills[0];
    }

    private static QFilter[] brewFilters(long employeeId, long userId, QFilter target) {
        // The query applies all four filters together; brewconclusion 1 is the passed conclusion
        // that the callers' comments describe.
        return new QFilter[]{target, new QFilter("entryentity.candidate", "=", employeeId),
            new QFilter("entryentity.brewconclusion", "=", "1"), new QFilter("entryentity.nomhandler", "=", userId)};
    }

    /**
     * 按任免状态查询用户有数据权限的任免单
     */
    public DynamicObject[] queryNominateByPermission(String selectFields, long userId, List<String> statusList,
                                                     String permItem) {
        List<QFilter> filters = PermissionUtil.getPermissionQFilter("cadm_nominatebill", userId, permItem);
        filters.add(new QFilter("appointstatus", "in", statusList));
        return NOMINATE_HELPER.query(selectFields, filters.toArray(new QFilter[0]));
    }

    /**
     * 酝酿单上已被终止任免的人员：酝酿单id -> 员工id
     */
    public Map<Long, List<Long>> queryTerminationDepemp(List<Long> brewIds) {
        QFilter filter = new QFilter("brewingbill", "in", brewIds)
            .and("appointstatus", "=", AppointStatusEnum.TERMINATE_APPOINT.getVal());
        Map<Long, List<Long>> result = new HashMap<>(16);
        for (DynamicObject bill : NOMINATE_HELPER.query("brewingbill,employee", new QFilter[]{filter})) {
            // Groups employee ids by brewing bill id. For example, terminated bills on brewing
            // bill 7 for employees 11 and 12 give 7 -> [11, 12]. A brewing bill with no terminated
            // bill is absent from the map.
            result.computeIfAbsent(bill.getLong("brewingbill.id"), k -> new ArrayList<>()).add(bill.getLong("employee.id"));
        }
        return result;
    }

    /**
     * 查询任免成功、任命或免职尚未生效的任免单
     */
    public DynamicObject[] getAllWaitEffectBills(String selectFields) {
        QFilter success = new QFilter("appointstatus", "=", AppointStatusEnum.SUCCESS_APPOINT.getVal());
        // A bill is pending when either effect status is null, empty or 0. A bill whose
        // appointment status has another value but whose dismissal status is 0 still matches.
        QFilter waitEffect = QFilter.isNull("appointeffectstatus").or("appointeffectstatus", "in", new String[]{"", "0"})
            .or(QFilter.isNull("dismisseffectstatus")).or("dismisseffectstatus", "in", new String[]{"", "0"});
        return NOMINATE_HELPER.query(selectFields, new QFilter[]{success, waitEffect});
    }

    public void updateData(DynamicObject[] bills) {
        NOMINATE_HELPER.update(bills);
    }
}
