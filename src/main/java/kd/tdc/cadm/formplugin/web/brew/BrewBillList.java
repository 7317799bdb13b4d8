/*
 * List plugin for brew bills that changes how three person columns are displayed and sends two
 * list operations, "revocation" and "listdelete", to their batch form services. The operation key
 * is also the action id and callback id, so the pre-operation check, the closed and confirm
 * callbacks, and the post-operation refresh all pick the right service by the same string.
 */
package kd.tdc.cadm.formplugin.web.brew;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;
import kd.tdc.cadm.formplugin.web.formservice.BrewBatchDeleteFormService;
import kd.tdc.cadm.formplugin.web.formservice.BrewBatchUnSubmitFormService;

public final class BrewBillList extends HRCoreBaseBillList {

    @Override
    public void packageData(final PackageDataEvent eve) {
        final CadmFormService cadmFormService = new CadmFormService();
        final ColumnDesc source = (ColumnDesc)eve.getSource();
        final String fieldKey = source.getFieldKey();
        // Only the candidate, participant and follow-up person name columns are sent to
        // billListShowBrewList, each with its own field name; every other column keeps its default
        // display.
        if ("brewcandidate.name".equals(fieldKey)) {
            cadmFormService.billListShowBrewList(eve, "brewcandidate");
        }
        else if ("brewparticipant.name".equals(fieldKey)) {
            cadmFormService.billListShowBrewList(eve, "brewparticipant");
        }
        else if ("brewfollowupper.name".equals(fieldKey)) {
            cadmFormService.billListShowBrewList(eve, "brewfollowupper");
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        BrewBatchUnSubmitFormService batchUnSubmitFormService = new BrewBatchUnSubmitFormService();
        BrewBatchDeleteFormService batchDeleteFormService = new BrewBatchDeleteFormService();
        // Both services get every operation, and each one is given the operation key it handles.
        batchUnSubmitFormService.callValidatorBeforeDoOperation(beforeDoOperationEventArgs, "revocation", this);
        batchDeleteFormService.callValidatorBeforeDoOperation(beforeDoOperationEventArgs, "listdelete", this);
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        BrewBatchUnSubmitFormService batchUnSubmitFormService = new BrewBatchUnSubmitFormService();
        BrewBatchDeleteFormService batchDeleteFormService = new BrewBatchDeleteFormService();
        final Object returnData = closedCallBackEvent.getReturnData();
        // A child form closed without return data ends the callback before any service is called.
        if (returnData == null) {
            return;
        }
        final String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equals(actionId, "revocation")) {
            batchUnSubmitFormService.doOperationClosedCallBack(returnData, "revocation", this);
        }
        if (HRStringUtils.equals(actionId, "listdelete")) {
            batchDeleteFormService.doOperationClosedCallBack(returnData, "listdelete", this);
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        BrewBatchUnSubmitFormService batchUnSubmitFormService = new BrewBatchUnSubmitFormService();
        // Only a Yes answer to the "revocation" prompt continues the unsubmit; any other answer or
        // callback id does nothing here.
        if (HRStringUtils.equals("revocation", messageBoxClosedEvent.getCallBackId())
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            batchUnSubmitFormService.doOperationConfirmCallBack(this);
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        BrewBatchUnSubmitFormService batchUnSubmitFormService = new BrewBatchUnSubmitFormService();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only the "revocation" operation gets the refresh; "listdelete" has no post-operation
        // step in this plugin.
        if (operateKey.equals("revocation")) {
            batchUnSubmitFormService.refreshAfterDoOperation(afterDoOperationEventArgs, this);
        }
    }
}
