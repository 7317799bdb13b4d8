/*
 * Stand-in for the host platform's operation service: runs an operation of an entity on stored
 * rows through the stand-in's operations (forms.json types, the project's validators).
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Operations;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operateKey, String entity, Object[] pks, OperateOption option) {
        return Operations.execute(entity, operateKey, Operations.typeOf(entity, operateKey), pks, null, option);
    }
}
