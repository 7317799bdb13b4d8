/*
 * Backs the publicity settings dialog: it fills the form from the caller's custom parameters,
 * checks the chosen dates and template, and hands the result back to the parent form. When the
 * donothing_publicity operation succeeds, afterDoOperation either returns data at once or asks for
 * confirmation, and confirmCallBack finishes the return once the user agrees. Every return goes
 * through returnDataThanRefresh, which sends the dates, template id, instruction and a publicity
 * status to the parent and closes the window. The preview button renders the selected template as
 * a PDF for the ids the caller passed in.
 */
package kd.tdc.cadm.formplugin.web.publicity;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.common.enums.nominate.PublicityStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.NominateCommonFormService;
import kd.tdc.cadm.formplugin.web.formservice.PrintFormService;

/**
 * 送批公示窗口
 */
public final class PublicityWindowPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {

   @Override
   public void registerListener(EventObject e) {
        super.registerListener(e);

       // The template field's F7 lookup and the preview button both call back into this plugin.
       BasedataEdit pubFile = getView().getControl("pubfile");
       pubFile.addBeforeF7SelectListener(this);

       addClickListeners(new String[]{"filepreview"});
   }

   @Override
   public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

       FormShowParameter showParameter = this.getView().getFormShowParameter();
       // Each field is seeded from the custom parameter with the same key; a key the caller left
       // out sets its field to null.
       Map<String, Object> customParams = showParameter.getCustomParams();

       IDataModel model = getModel();

       Object pubBatchNum = customParams.get("pubbatchnum");
       model.setValue("pubbatchnum",pubBatchNum);

       Object pubFileNum = customParams.get("pubfilenum");
       model.setValue("pubfilenum", pubFileNum);

       model.setValue("pubfile",customParams.get("pubfile"));
       model.setValue("pubstartdate",customParams.get("pubstartdate"));
       model.setValue("pubenddate",customParams.get("pubenddate"));
       model.setValue("pubinstruction",customParams.get("pubinstruction"));

   }

   @Override
   public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

       IFormView view = getView();

       if(HRStringUtils.equals("donothing_publicity",args.getOperateKey())){
           if(args.getOperationResult().isSuccess()){
               IDataModel model = getModel();
               Date startDate = (Date) model.getValue("pubstartdate");
               Date endDate = (Date) model.getValue("pubenddate");
               Date today = HRDateTimeUtils.truncateDate(new Date());

               // A start after the end stops here with an error, and nothing is returned to the
               // parent.
               if(HRDateTimeUtils.dayBefore(endDate, startDate)){
                   view.showErrorNotification(ResManager.loadKDString("“公示开始日期”应早于或等于“公示结束日期”。",
                           "PublicityWindowPlugin_0","tdc-cadm-formplugin"));
                   return;
               }

               // Without a chosen template the operation ends quietly and the window stays open.
               if(Objects.isNull(getModel().getDataEntity().getDynamicObject("pubfile"))){
                   return;
               }

               // The status depends on where today falls against the date range. With start on the
               // 10th and end on the 20th: on the 5th, BE_EFFECTIVE is returned straight away. On
               // the 10th, 15th or 20th, the inPublicity confirmation is asked. On the 25th, the
               // completed confirmation is asked.
               if(HRDateTimeUtils.dayBefore(today,startDate)){
                   returnDataThanRefresh(view, PublicityStatusEnum.BE_EFFECTIVE);
               }else if(!HRDateTimeUtils.dayAfter(today,endDate)) {
                   ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("inPublicity");
                   view.showConfirm(ResManager.loadKDString("“公示开始日期”早于或等于当前日期，请谨慎选择。",
                           "PublicityWindowPlugin_1","tdc-cadm-formplugin"),
                           MessageBoxOptions.OKCancel,confirmCallBackListener);
               }else{
                   ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("completed");
                   view.showConfirm(ResManager.loadKDString("“公示结束日期”早于当前日期，将不会触发公示，确认继续？",
                           "PublicityWindowPlugin_2","tdc-cadm-formplugin"),
                           MessageBoxOptions.OKCancel,confirmCallBackListener);
               }
           }
       }
   }


    @Override
    public void click(EventObject evt) {
        super.click(evt);

        PrintFormService printFormService = new PrintFormService();

        Control control = (Control) evt.getSource();

        String fieldName = control.getKey();

        if ("filepreview".equals(fieldName)) {
            DynamicObject pubFileDy = getModel().getDataEntity().getDynamicObject("pubfile");

            // Preview needs a template that has an id; otherwise only a tip is shown.
            if (pubFileDy == null || HRStringUtils.isEmpty(pubFileDy.getString("id"))) {
                getView().showTipNotification(ResManager.loadKDString("请选择“公示模板”。","PublicityWindowPlugin_3","tdc-cadm-formplugin"));
                return;
            }

            DynamicObject dataEntity = getModel().getDataEntity();

            // The caller passes the selection as a fastjson array under the ids key; it is
            // converted to a plain list for the PDF parameters.
            JSONArray idsArray = (JSONArray)getView().getFormShowParameter().getCustomParams().get("ids");
            List<Object> selectList = idsArray.toJavaList(Object.class);

            String pinFormId = dataEntity.getString("pubfile.number");

            // The PDF is built only when the template has a number. The URL combines the page id,
            // the cadm_publicity entity, an ext parameter made from the current form data and the
            // ids, and the template id.
            if (!HRStringUtils.isEmpty(pinFormId)) {
                String pdfURL = printFormService
                        .buildPdfURL(
                                getView().getPageId(),
                                "cadm_publicity",
                                printFormService.createPdfExtParam(
                                        dataEntity,
                                        selectList,
                                        "cadm_publicity"),
                                dataEntity.getString("pubfile.id"));

                printFormService.previewFile(getView(), pdfURL);
            }

        }
    }

    /**
     * isClose is always TRUE, and pubfile is sent as the template id string rather than as the
     * object.
     */
    private void returnDataToParent(String pubStatus){
        Map<String, Object> returnMap = Maps.newHashMap();

        IDataModel model = getModel();
        returnMap.put("isClose", Boolean.TRUE);
        returnMap.put("pubstartdate",model.getValue("pubstartdate"));
        returnMap.put("pubenddate",model.getValue("pubenddate"));
        returnMap.put("pubfile",model.getDataEntity().getString("pubfile.id"));
        returnMap.put("pubstatus",pubStatus);
        returnMap.put("pubinstruction",model.getValue("pubinstruction"));

        getView().returnDataToParent(returnMap);
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        IFormView view = getView();

        // Only a Yes result returns data; cancelling leaves the dialog open so the dates can be
        // changed. inPublicity maps to IN_PUBLIC and completed to BE_SUBMIT.
        if(("inPublicity").equals(callBackId)){
            if("Yes".equals(messageBoxClosedEvent.getResultValue())){
                returnDataThanRefresh(view, PublicityStatusEnum.IN_PUBLIC);
            }
        }

        if(("completed").equals(callBackId)){
            if("Yes".equals(messageBoxClosedEvent.getResultValue())){
                returnDataThanRefresh(view, PublicityStatusEnum.BE_SUBMIT);
            }
        }

    }

    /**
     * Data is handed to the parent before the view is closed, so the parent receives the map as
     * the dialog closes.
     */
    private void returnDataThanRefresh(IFormView view, PublicityStatusEnum pubStatus) {
        returnDataToParent(pubStatus.getPubStatus());
        view.close();
        view.sendFormAction(view);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        NominateCommonFormService nominateCommonFormService = new NominateCommonFormService();

        // Only the lookup caption is set here; which templates are offered is left to
        // NominateCommonFormService.
        beforeF7SelectEvent.getFormShowParameter()
                .setCaption(ResManager.loadKDString("公示模板","PublicityWindowPlugin_4","tdc-cadm-formplugin"));
        nominateCommonFormService.commonF7Select(beforeF7SelectEvent);
    }



   @Override
   public void propertyChanged(PropertyChangedArgs args) {

       String name = args.getProperty().getName();
       IDataModel model = getModel();
       if(HRStringUtils.equals("pubstartdate",name) ||
               HRStringUtils.equals("pubenddate",name)){
           Date startDate = (Date) model.getValue("pubstartdate");
           Date endDate = (Date) model.getValue("pubenddate");

           // This is only a tip, so the user can keep editing; the blocking check runs when the
           // operation succeeds. Nothing is shown until both dates are filled.
           if(startDate != null && endDate != null){
               if(HRDateTimeUtils.dayAfter(startDate,endDate)){
                   getView().showTipNotification(ResManager.loadKDString("“公示开始日期”应早于或等于“公示结束日期”。",
                           "PublicityWindowPlugin_0","tdc-cadm-formplugin"));
               }
           }
       }
   }
}
