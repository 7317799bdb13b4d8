/*
 * Stand-in for the host platform's code rules: rules are rows of bos_coderule in the store
 * (entity, prefix, length, serial). readNumber peeks at the next number, getNumber takes it; no
 * rule for the entity gives null.
 */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    private static DynamicObject rule(String entity) {
        return Store.get().query("bos_coderule", new QFilter[]{new QFilter("entity", "=", entity)}, null)
            .stream().findFirst().orElse(null);
    }

    private static String format(DynamicObject rule, long serial) {
        String number = String.valueOf(serial);
        int length = rule.getInt("length");
        StringBuilder text = new StringBuilder(rule.getString("prefix") == null ? "" : rule.getString("prefix"));
        for (int i = number.length(); i < length; i++) {
            text.append('0');
        }
        return text.append(number).toString();
    }

    public static String readNumber(String entity, DynamicObject data, String orgId) {
        DynamicObject rule = rule(entity);
        return rule == null ? null : format(rule, rule.getLong("serial") + 1);
    }

    public static String getNumber(String entity, DynamicObject data, String orgId) {
        DynamicObject rule = rule(entity);
        if (rule == null) {
            return null;
        }
        long serial = rule.getLong("serial") + 1;
        rule.set("serial", serial);
        Store.get().save(rule);
        return format(rule, serial);
    }
}
