/*
 * Operation plug-in of the examine bill (cadm_examinebill), the confirmation inspection bill
 * (cadm_expedbill) and the examine coop bill (cadm_examinecooperate): save_startexam and
 * save_startexped start the plan given by the examplan / expedplan variable with the interviewees
 * variable (a Base64 map of item group name to employee ids); start_coop starts the coop given by
 * the coopId variable and restart_coop discards it and makes a new one; urge urges the coop given
 * by the id variable; submit of a bill terminates its open coops, submit of a coop completes it.
 * The work is done by InspectionCoopApplicationService.
 */
package kd.tdc.cadm.bussiness.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.stub.OperationPlugin;
import kd.tdc.cadm.bussiness.application.service.InspectionCoopApplicationService;
import kd.tdc.cadm.bussiness.application.service.InspectionCoopApplicationService.Kind;

public class InspectionCoopOpPlugin implements OperationPlugin {

    @Override
    public void execute(String operateKey, DynamicObject row, OperateOption option) {
        InspectionCoopApplicationService service = new InspectionCoopApplicationService();
        String entity = row.getDynamicObjectType().getName();
        Kind kind = Kind.of(entity);
        switch (operateKey) {
            case "save_startexam":
            case "save_startexped":
                service.startPlan(kind, row, Long.parseLong(option.getVariableValue(kind.getPlanField())),
                    SerializationUtils.deSerializeFromBase64(option.getVariableValue("interviewee")));
                break;
            case "start_coop":
                service.startCoop(kind, Long.parseLong(option.getVariableValue("coopId")));
                break;
            case "restart_coop":
                service.restartCoop(kind, Long.parseLong(option.getVariableValue("coopId")));
                break;
            case "urge":
                service.urge(kind, Long.parseLong(option.getVariableValue("id")));
                break;
            case "submit":
                if (kind.isCoop(entity)) {
                    service.completeCoop(kind, row);
                } else {
                    service.terminateOpenCoops(kind, row.getPkValue());
                }
                break;
            default:
                break;
        }
    }
}
