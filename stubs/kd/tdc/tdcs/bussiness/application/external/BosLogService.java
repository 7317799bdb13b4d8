/*
 * Small replacement of the sibling app's operation log service: writes one bos_operatelog row to
 * the store per call (entity, operation, operation name, message with its parameters filled, user).
 */
package kd.tdc.tdcs.bussiness.application.external;

import java.text.MessageFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.stub.Store;

public final class BosLogService {

    private BosLogService() {
    }

    public static void recordLocalStringOpLogWithOp(IFormView view, String entity, AbstractOperate operate,
                                                    MultiLangEnumBridge message) {
        record(entity, operate.getOperateKey(), operate.getOperateKey(), message.loadKDString());
    }

    public static void recordLocalStringOpLogWithNoOp(IFormView view, String entity, String opKey,
                                                      MultiLangEnumBridge opName, MultiLangEnumBridge message) {
        record(entity, opKey, opName.loadKDString(), message.loadKDString());
    }

    public static void recordLocalStringOpLogWithNoOp(IFormView view, String entity, String opKey,
                                                      MultiLangEnumBridge opName, MultiLangEnumBridge message,
                                                      Object billNo, Object billId, String[] params) {
        record(entity, opKey, opName.loadKDString(), MessageFormat.format(message.loadKDString(), (Object[]) params));
    }

    private static void record(String entity, String opKey, String opName, String message) {
        DynamicObject log = new DynamicObject(new DynamicObjectType("bos_operatelog"));
        log.set("bizobj", entity);
        log.set("opkey", opKey);
        log.set("opname", opName);
        log.set("opdescription", message);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("optime", new Date());
        Store.get().save(log);
    }
}
