/*
 * Stand-in for the host platform's operation service: runs an operation of a form on stored rows
 * through the stand-in's operations.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.FormMeta;
import kd.bos.stub.Operations;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operateKey, String formId, Object[] pks, OperateOption option) {
        return Operations.execute(FormMeta.entityOf(formId), operateKey, Operations.typeOf(formId, operateKey), pks, null, option);
    }
}
