/*
 * Stand-in for the host platform's local operation service: runs an operation on the given data
 * objects (the operation's type from forms.json acts on each of them).
 */
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Operations;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operateKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject data : dataEntities) {
            String entity = data.getDynamicObjectType().getName();
            OperationResult one = Operations.execute(entity, operateKey, Operations.typeOf(entity, operateKey), null, data, option);
            result.getSuccessPkIds().addAll(one.getSuccessPkIds());
            one.getAllErrorOrValidateInfo().forEach(info -> result.addError(info.getPkValue(), info.getMessage()));
        }
        result.setBillCount(dataEntities.length);
        return result;
    }
}
