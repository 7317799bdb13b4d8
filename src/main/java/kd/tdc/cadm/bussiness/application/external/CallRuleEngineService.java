/*
 * Asks the rule engine which inspection plans fit a record. The rules are rows of cadm_planrule in
 * the store: a plan (examplan) and the conditions a record must meet, each left blank when any value
 * fits: its cadre category (cadrecat) and its org (org).
 */
package kd.tdc.cadm.bussiness.application.external;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CallRuleEngineService {

    private static final HRBaseServiceHelper RULE_HELPER = new HRBaseServiceHelper("cadm_planrule");

    /**
     * 匹配转正考察方案：规则条件都满足的方案
     */
    public List<Long> matchExpedPlan(DynamicObject tenure) {
        return Arrays.stream(RULE_HELPER.query("examplan,cadrecat,org", null))
            .filter(rule -> fits(rule, tenure, "cadrecat") && fits(rule, tenure, "org"))
            .map(rule -> rule.getLong("examplan.id")).distinct().collect(Collectors.toList());
    }

    private static boolean fits(DynamicObject rule, DynamicObject tenure, String field) {
        long wanted = rule.getLong(field + ".id");
        return wanted == 0L || wanted == tenure.getLong(field + ".id");
    }
}
