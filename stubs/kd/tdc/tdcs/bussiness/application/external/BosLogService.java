/*
 * Replacement for the sibling app's operation log service: each call writes an operation log
 * record (bos_operationlog) to the stand-in store: form, entity, operation key and name, the
 * description with its {0}, {1}... filled, the user and the time.
 */
package kd.tdc.tdcs.bussiness.application.external;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class BosLogService {

    private BosLogService() {
    }

    public static void recordLocalStringOpLogWithOp(IFormView view, String entity, AbstractOperate operate,
                                                    MultiLangEnumBridge description) {
        record(view, entity, operate.getOperateKey(), operate.getOperateKey(), description.loadKDString());
    }

    public static void recordLocalStringOpLogWithNoOp(IFormView view, String opKey, MultiLangEnumBridge opName,
                                                      MultiLangEnumBridge description) {
        recordLocalStringOpLogWithNoOp(view, null, opKey, opName, description);
    }

    public static void recordLocalStringOpLogWithNoOp(IFormView view, String entity, String opKey,
                                                      MultiLangEnumBridge opName, MultiLangEnumBridge description) {
        record(view, entity, opKey, opName.loadKDString(), description.loadKDString());
    }

    /** The description's {0}, {1}... are filled with descriptionArgs. */
    public static void recordLocalStringOpLogWithNoOp(IFormView view, String entity, String opKey,
                                                      MultiLangEnumBridge opName, MultiLangEnumBridge description,
                                                      Object[] opNameArgs, Object[] reserved, String[] descriptionArgs) {
        record(view, entity, opKey, opName.loadKDString(), ResManager.loadKDString(description.loadKDString(), "", "",
            (Object[]) descriptionArgs));
    }

    private static void record(IFormView view, String entity, String opKey, String opName, String description) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_operationlog");
        DynamicObject log = helper.generateEmptyDynamicObject();
        log.set("formid", view.getFormId());
        log.set("entity", entity == null ? view.getEntityId() : entity);
        log.set("opkey", opKey);
        log.set("opname", opName);
        log.set("opdescription", description);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("time", new Date());
        helper.saveOne(log);
    }
}
