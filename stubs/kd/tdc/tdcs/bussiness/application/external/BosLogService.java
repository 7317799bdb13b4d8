/*
 * Small replacement of the sibling app's operation log: each call writes one bos_operationlog
 * record to the stand-in store (entity, operation, description, user, time).
 */
package kd.tdc.tdcs.bussiness.application.external;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.stub.Store;

public final class BosLogService {

    private BosLogService() {
    }

    public static void recordLocalStringOpLogWithOp(IFormView view, String entity, AbstractOperate operate,
                                                    MultiLangEnumBridge description) {
        record(view, entity, operate.getOperateKey(), description);
    }

    public static void recordLocalStringOpLogWithNoOp(IFormView view, String entity, String operation,
                                                      MultiLangEnumBridge description) {
        record(view, entity, operation, description);
    }

    public static void recordLocalStringOpLogWithNoOp(IFormView view, String entity, String operation,
                                                      MultiLangEnumBridge operationName, MultiLangEnumBridge description) {
        record(view, entity, operationName.loadKDString(), description);
    }

    /** The description's {0}, {1}... are filled with descriptionArgs. */
    public static void recordLocalStringOpLogWithNoOp(IFormView view, String entity, String operation,
                                                      MultiLangEnumBridge operationName, MultiLangEnumBridge description,
                                                      Object[] operationNameArgs, Object[] reserved, String[] descriptionArgs) {
        record(view, entity, operationName.loadKDString(), new MultiLangEnumBridge(ResManager.loadKDString(
            description.loadKDString(), description.getKey(), "", (Object[]) descriptionArgs), description.getKey(), ""));
    }

    public static void recordLocalStringOpLogWithNoOp(IFormView view, String operation, MultiLangEnumBridge operationName,
                                                      MultiLangEnumBridge description) {
        record(view, null, operationName == null ? operation : operationName.loadKDString(), description);
    }

    public static void recordLocalStringOpLogWithNoOp(IFormView view, String operation, MultiLangEnumBridge description) {
        record(view, null, operation, description);
    }

    private static void record(IFormView view, String entity, String operation, MultiLangEnumBridge description) {
        DynamicObject log = new DynamicObject(new DynamicObjectType("bos_operationlog"));
        log.set("entity", entity == null ? view.getEntityId() : entity);
        log.set("operation", operation);
        log.set("description", description.loadKDString());
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("time", new Date());
        Store.get().save(log);
    }
}
