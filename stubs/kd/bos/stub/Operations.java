/*
 * Part of the host stand-in: runs an operation on the store. forms.json gives each form's
 * operations as key: type. Types: "save" stores the page's data; "delete" removes the rows;
 * "set:field=value" sets a field (a bill status) on the rows and stores them; "deleteentry:entry"
 * (run by the view) drops the entry's current row from the page; "perm:item" fails unless the user
 * holds the permission item on the entity (perm_userpermission); "refresh" (run by the view) reloads
 * a bill page from the store and binds it again, or reloads a list; types joined by ";" run in
 * turn; "plugin:CLASS" names an operation plug-in of the project (OperationPlugin) that validates the
 * rows first and does its work where it stands; anything else (and an operation that forms.json does
 * not name) does nothing and succeeds. A validator registered for an entity and operation is asked
 * first too; a row it refuses is left alone. On a bill page "set:" stores the page's data with the
 * field; an operation that a bill form does not name is the one its list names (a list runs its
 * bill's operations).
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public final class Operations {

    private static final Map<String, BiFunction<DynamicObject, OperateOption, String>> VALIDATORS = new HashMap<>();

    private Operations() {
    }

    /** Registers a rule for an operation on an entity: it returns an error text, or null to pass. */
    public static void validator(String entity, String operateKey, BiFunction<DynamicObject, OperateOption, String> rule) {
        VALIDATORS.put(entity + "#" + operateKey, rule);
    }

    public static void clearValidators() {
        VALIDATORS.clear();
    }

    public static String typeOf(String formId, String operateKey) {
        Object ops = FormMeta.form(formId).get("operations");
        Object type = ops instanceof Map ? ((Map<?, ?>) ops).get(operateKey) : null;
        for (Map<String, Object> list : FormMeta.listsOf(formId)) {
            Object listOps = list.get("operations");
            type = type == null && listOps instanceof Map ? ((Map<?, ?>) listOps).get(operateKey) : type;
        }
        if (type == null && !formId.equals(FormMeta.entityOf(formId))) {
            return typeOf(FormMeta.entityOf(formId), operateKey);
        }
        return type == null ? "donothing" : type.toString();
    }

    /** Runs the operation on the page's data (data not null) or on the stored rows pks. */
    public static OperationResult execute(String entity, String operateKey, String type, Object[] pks,
                                          DynamicObject data, OperateOption option) {
        OperationResult result = new OperationResult();
        if (type.startsWith("perm:") && !kd.bos.servicehelper.permission.PermissionServiceHelper.checkPermission(
            kd.bos.context.RequestContext.get().getCurrUserId(), null, entity, type.substring(5))) {
            result.setSuccess(false);
            result.setMessage("no permission " + type.substring(5) + " on " + entity);
            return result;
        }
        List<DynamicObject> rows = new ArrayList<>();
        if (data != null) {
            rows.add(data);
        } else {
            for (Object pk : pks) {
                DynamicObject row = Store.get().load(entity, pk);
                if (row != null) {
                    rows.add(row);
                }
            }
        }
        result.setBillCount(rows.size());
        BiFunction<DynamicObject, OperateOption, String> rule = VALIDATORS.get(entity + "#" + operateKey);
        OperateOption options = option == null ? OperateOption.create() : option;
        boolean validateOnly = "1".equals(options.getVariableValue("isopcancel", ""));
        Map<String, OperationPlugin> plugins = plugins(type);
        for (DynamicObject row : rows) {
            result.getBillNos().put(row.getPkValue(), row.getString("billno"));
            String error = rule == null ? null : rule.apply(row, options);
            for (OperationPlugin plugin : plugins.values()) {
                error = error == null ? plugin.validate(operateKey, row, options) : error;
            }
            if (error != null) {
                result.addError(row.getPkValue(), error);
                continue;
            }
            if (!validateOnly) {
                for (String one : type.split(";")) {
                    if (one.startsWith("plugin:")) {
                        plugins.get(one).execute(operateKey, row, options);
                    } else {
                        applyOne(entity, one, row, data != null);
                    }
                }
            }
            result.getSuccessPkIds().add(row.getPkValue());
        }
        if (!result.isSuccess()) {
            result.setMessage(result.getAllErrorOrValidateInfo().get(0).getMessage());
        }
        return result;
    }

    private static Map<String, OperationPlugin> plugins(String types) {
        Map<String, OperationPlugin> plugins = new java.util.LinkedHashMap<>();
        for (String type : types.split(";")) {
            if (type.startsWith("plugin:")) {
                try {
                    plugins.put(type, (OperationPlugin) Class.forName(type.substring(7)).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot load operation plug-in " + type, e);
                }
            }
        }
        return plugins;
    }

    private static void applyOne(String entity, String type, DynamicObject row, boolean page) {
        if ("save".equals(type)) {
            Store.get().save(row);
        } else if ("delete".equals(type)) {
            Store.get().delete(entity, row.getPkValue());
        } else if (type.startsWith("set:")) {
            String[] assignment = type.substring(4).split("=", 2);
            DynamicObject stored = page ? null : Store.get().load(entity, row.getPkValue());
            DynamicObject target = stored == null ? row : stored;
            target.set(assignment[0], assignment[1]);
            row.set(assignment[0], assignment[1]);
            Store.get().save(target);
        }
    }
}
