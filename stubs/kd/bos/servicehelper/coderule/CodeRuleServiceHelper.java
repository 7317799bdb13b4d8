/*
 * Stand-in for the host platform's code rules. A rule is a bos_coderule row in the store
 * ({"number": entity, "prefix": text, "next": n}); readNumber peeks at the next number, getNumber
 * takes it. An entity without a rule gets no number (null).
 */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    private static DynamicObject rule(String entity) {
        return Store.get().query("bos_coderule", new QFilter[]{new QFilter("number", "=", entity)}, null).stream()
            .findFirst().orElse(null);
    }

    private static String format(DynamicObject rule) {
        String prefix = rule.getString("prefix");
        return (prefix == null ? "" : prefix) + String.format("%04d", Math.max(1L, rule.getLong("next")));
    }

    public static String readNumber(String entity, DynamicObject data, String orgId) {
        DynamicObject rule = rule(entity);
        return rule == null ? null : format(rule);
    }

    public static synchronized String getNumber(String entity, DynamicObject data, String orgId) {
        DynamicObject rule = rule(entity);
        if (rule == null) {
            return null;
        }
        String number = format(rule);
        rule.set("next", Math.max(1L, rule.getLong("next")) + 1);
        Store.get().save(rule);
        return number;
    }
}
