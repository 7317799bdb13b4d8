/*
 * Operation plug-in of the appointment and dismissal bills (cadm_nominatebill, on both the
 * nomination and the dismissal forms and lists). It refuses what the bill's status does not allow:
 * unsubmit unless the bill is in appointment and submitted but not yet approved (as
 * NominateApplicationService.judgeEnableUnSubmit decides), terminate unless the bill is in
 * appointment or waiting to be nominated again, and the list's delete unless the bill is still
 * waiting to be nominated. A terminated bill keeps the reason (operation variable terminationidea)
 * in its field terminationidea.
 */
package kd.tdc.cadm.bussiness.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.stub.OperationPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.common.enums.nominate.AppointStatusEnum;
import kd.tdc.cadm.common.enums.nominate.NominateStatusEnum;

public class NominateBillOpPlugin implements OperationPlugin {

    private static final String TERMINATION_IDEA = "terminationidea";

    @Override
    public String validate(String operateKey, DynamicObject row, OperateOption option) {
        String appointStatus = row.getString("appointstatus");
        String nominateStatus = row.getString("nominatestatus");
        boolean waitAppoint = AppointStatusEnum.WAIT_APPOINT.getVal().equals(appointStatus);
        if ("unsubmit".equals(operateKey)
            && !new NominateApplicationService().judgeEnableUnSubmit(row.getLong("id")).item1) {
            return ResManager.loadKDString("操作失败。仅可撤销任免状态为“{0}”且已提交未审批的数据。", "NominateBillOpPlugin_0",
                "tdc-cadm-opplugin", AppointStatusEnum.ING_APPOINT.getName());
        }
        if ("terminate".equals(operateKey) && !AppointStatusEnum.ING_APPOINT.getVal().equals(appointStatus)
            && !(waitAppoint && NominateStatusEnum.RESUBMIT_NOMINATE.getVal().equals(nominateStatus))) {
            return ResManager.loadKDString("操作失败。仅可终止任免状态为“{0}”或提名状态为“{1}”的数据。", "NominateBillOpPlugin_1",
                "tdc-cadm-opplugin", AppointStatusEnum.ING_APPOINT.getName(), NominateStatusEnum.RESUBMIT_NOMINATE.getName());
        }
        if ("listdelete".equals(operateKey)
            && !(waitAppoint && NominateStatusEnum.WAIT_NOMINATE.getVal().equals(nominateStatus))) {
            return ResManager.loadKDString("操作失败。仅可删除提名状态为“{0}”的数据。", "NominateBillOpPlugin_2",
                "tdc-cadm-opplugin", NominateStatusEnum.WAIT_NOMINATE.getName());
        }
        return null;
    }

    @Override
    public void execute(String operateKey, DynamicObject row, OperateOption option) {
        if ("terminate".equals(operateKey) && option.containsVariable(TERMINATION_IDEA)) {
            row.set(TERMINATION_IDEA, option.getVariableValue(TERMINATION_IDEA));
            new HRBaseServiceHelper("cadm_nominatebill").updateOne(row);
        }
    }
}
