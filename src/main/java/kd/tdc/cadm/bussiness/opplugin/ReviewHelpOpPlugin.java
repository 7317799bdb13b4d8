/*
 * Operation plug-in of the cooperative review record (cadm_reviewhelpbill): submit of a reviewer
 * completes the record and updates its review bill's completion rate. The work is done by
 * ReviewBillApplicationService.
 */
package kd.tdc.cadm.bussiness.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.OperationPlugin;
import kd.tdc.cadm.bussiness.application.service.ReviewBillApplicationService;

public class ReviewHelpOpPlugin implements OperationPlugin {

    @Override
    public void execute(String operateKey, DynamicObject row, OperateOption option) {
        if ("submit".equals(operateKey)) {
            new ReviewBillApplicationService().submitReviewHelp(row);
        }
    }
}
