/*
 * Operation plug-in of the brew (deliberation) bills (cadm_brewbill, bill page and list). It
 * refuses a revocation that BrewBillApplicationService.judgeEnableRevocation does not allow (only a
 * bill whose brew is over), with its reason, and the list's delete of a bill whose brew is over.
 * A revoked bill keeps the reason (operation variable withdrawreason) in its field withdrawreason.
 */
package kd.tdc.cadm.bussiness.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.stub.OperationPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;
import kd.tdc.cadm.common.enums.BrewStatusEnum;

public class BrewBillOpPlugin implements OperationPlugin {

    private static final String WITHDRAW_REASON = "withdrawreason";

    @Override
    public String validate(String operateKey, DynamicObject row, OperateOption option) {
        if ("revocation".equals(operateKey)) {
            Tuple<Boolean, Tuple<String, String>> judge =
                new BrewBillApplicationService().judgeEnableRevocation(row.getLong("id"), operateKey);
            return judge.item1 ? null : judge.item2.item2;
        }
        if ("listdelete".equals(operateKey) && !BrewStatusEnum.BREWING.getNumber().equals(row.getString("brewstatus"))) {
            return ResManager.loadKDString("只有“{0}”的酝酿动议可以删除。", "BrewBillOpPlugin_0", "tdc-cadm-opplugin",
                BrewStatusEnum.BREWING.getName());
        }
        return null;
    }

    @Override
    public void execute(String operateKey, DynamicObject row, OperateOption option) {
        if ("revocation".equals(operateKey) && option.containsVariable(WITHDRAW_REASON)) {
            row.set(WITHDRAW_REASON, option.getVariableValue(WITHDRAW_REASON));
            new HRBaseServiceHelper("cadm_brewbill").updateOne(row);
        }
    }
}
