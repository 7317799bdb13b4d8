/*
 * Edits one tenure record and switches the form between view and edit status. beforeBindData
 * copies the tenure's dates into the form fields, and hides the toolbar for a tenure in LEAVE
 * status. beforeDoOperation catches "cancel" so that unsaved changes must be confirmed, and it
 * switches to edit status on "donothingmodity". confirmCallBack carries out the user's answer.
 * afterDoOperation returns to view status after a successful save, and after a successful cancel
 * it shows the parent's embedded form again.
 */
package kd.tdc.cadm.formplugin.web.tenure;

import java.text.ParseException;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.embedform.EmbedForm;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRBaseDataCommonEdit;
import kd.tdc.cadm.common.enums.tenure.TenureStatusEnum;

public final class TenureMangeEdit extends HRBaseDataCommonEdit {
    private static final Log LOG = LogFactory.getLog(TenureMangeEdit.class);
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject tenureDO = getModel().getDataEntity();
        if (!HRObjectUtils.isEmpty(tenureDO)) {
            // For a tenure in LEAVE status, the toolbarap and updatemanage controls are hidden.
            if (TenureStatusEnum.LEAVE.getNumber().equals(tenureDO.getString("tenurestatus"))){
                getView().setVisible(false,"toolbarap");
                getView().setVisible(false,"updatemanage");
            }
        }
        // The record's real and planned start dates are copied into form fields with different
        // keys, namely tenurerealstarttime and tenureplanstarttime.
        getModel().setValue("tenurerealstarttime",tenureDO.getDate("realstartdate"));
        getModel().setValue("tenureplanstarttime",tenureDO.getDate("planstartdate"));
        getModel().setValue("planenddate",tenureDO.getDate("planenddate"));
        Date longDate = null;
        try {
            // This parsed date is a far-future cutoff: a real end date that dayAfter reports as
            // after it is shown blank, and an earlier one is shown as stored.
            longDate = HRDateTimeUtils.parseDate("2999-01-01","yyyy-MM-dd");
        } catch (ParseException exception) {
            LOG.error(exception);
            // A parse failure is logged and then rethrown as KDBizException, which stops binding.
            throw  new KDBizException(exception.getMessage());
        }
        if (!HRObjectUtils.isEmpty(tenureDO.getDate("realenddate"))){
            getModel().setValue("realenddate",HRDateTimeUtils.dayAfter(tenureDO.getDate("realenddate"),longDate)?null:tenureDO.getDate("realenddate"));
        }
        // Clearing the dirty flag here keeps the setValue calls above from counting as user edits
        // in the cancel check.
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 前置事件做判断处理
        FormOperate op = (FormOperate)args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals(operateKey, "cancel")) {
            // When the form has changes, a confirm box appears with renamed buttons: Cancel means
            // return to editing and Yes means exit. setCancel(true) stops the cancel operation,
            // and the answer is handled in confirmCallBack under the id "closeBack". When there
            // are no changes, the form switches straight to view.
            if (getModel().getDataChanged()) {
                HashMap<Integer, String> btnNameMaps = new HashMap(16);
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "TenureMangeEdit_0", "tdc-cadm-formplugin", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "TenureMangeEdit_1", "tdc-cadm-formplugin", new Object[0]));
                String msg = String.format(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？%s若不保存，将丢失这些更改。", "TenureMangeEdit_2", "tdc-cadm-formplugin", new Object[0]), System.lineSeparator());
                String changeDesc = getModel().getChangeDesc();
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("closeBack", this);
                this.getView().showConfirm(msg, changeDesc, MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
                args.setCancel(true);
            } else {
                getView().setStatus(OperationStatus.VIEW);
                getView().updateView();
            }
        }
        if (HRStringUtils.equals(operateKey, "donothingmodity")) {
            // The "donothingmodity" operation only switches the form into EDIT status.
            getView().setStatus(OperationStatus.EDIT);
            getView().updateView();
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // If the operation has no result, nothing more is done here.
        if (afterDoOperationEventArgs.getOperationResult() ==null){
            return;
        }
        if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            if(HRStringUtils.equals("save", afterDoOperationEventArgs.getOperateKey())) {
                getView().setStatus(OperationStatus.VIEW);
                getView().updateView();
            }
            if(HRStringUtils.equals("cancel", afterDoOperationEventArgs.getOperateKey())) {
                IFormView parentView = getView().getParentView();
                IFormView embedView = getView();
                Object embedFormPanel = embedView.getFormShowParameter().getCustomParam("embedform_panel");
                // The "embedform_panel" custom parameter names the parent's EmbedForm control;
                // without a parent view or that parameter, nothing is done.
                if(parentView == null || embedFormPanel == null) {
                    return;
                }
                EmbedForm embedForm = (EmbedForm)parentView.getControl((String)embedView.getFormShowParameter().getCustomParam("embedform_panel"));
                if(embedForm == null) {
                    return;
                }
                // The form is shown again in the parent's embed panel, and sendFormAction pushes
                // the change to the parent view.
                embedForm.showForm();
                getView().sendFormAction(parentView);
            }

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Only the Yes answer on the "closeBack" prompt discards the changes, by setting VIEW
        // status and running "refresh". Any other answer leaves the form in edit status with its
        // changes.
        if(HRStringUtils.equals(callBackId, "closeBack") && evt.getResult() == MessageBoxResult.Yes) {
            getView().setStatus(OperationStatus.VIEW);
            getView().invokeOperation("refresh");
        }
    }


}
