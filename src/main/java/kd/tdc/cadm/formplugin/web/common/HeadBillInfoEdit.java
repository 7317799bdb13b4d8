/*
 * Fills the read-only header of a bill view from the custom parameters passed in by the form that
 * opened it. Each text field (bill type, bill number, appoint type, org name) is shown and filled
 * only when its parameter is not blank, and hidden otherwise. The status value picks one of three
 * status labels. The handler name and number are joined into one text. The handle time string is
 * parsed and reformatted; when a value is missing, "-" is shown.
 */
package kd.tdc.cadm.formplugin.web.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

/**
 * <p>
 * 单据头信息
 * </p>
 */
public final class HeadBillInfoEdit extends HRDataBaseEdit {
   /**
    * 记录日志对象
    */
   private static final Log logger = LogFactory.getLog(HeadBillInfoEdit.class);


   /**
    * 绑定界面数据
    */
   @Override
   public void beforeBindData(final EventObject e) {
      super.beforeBindData(e);
      FormShowParameter parameter = this.getView().getFormShowParameter();
      Map<String, Object> customParams = parameter.getCustomParams();
      String billTypeName = (String) customParams.get("billtypename");
      String billNo = (String) customParams.get("billno");
      String appointType = (String) customParams.get("appointtype");
      String orgName = (String) customParams.get("orgname");
      String statusName = (String) customParams.get("statusname");
      String statusType = (String) customParams.get("statustype");
      String handlerName = (String) customParams.get("handlername");
      String handlerNumber = (String) customParams.get("handlernumber");
      String handleTime = (String) customParams.get("handletime");
      // Every value is cast straight from the parameter map. A parameter of a different type fails
      // here with a ClassCastException.
      Boolean isFastApply = (Boolean) customParams.get("isfastapply");

      this.getView().setVisible(isFastApply, new String[]{"fastapply"});
      // The same rule applies to the next three fields: a blank value hides the control, and any
      // other value shows it and writes the value to the model.
      if (HRStringUtils.isBlank(billTypeName)) {
         this.getView().setVisible(Boolean.FALSE, new String[]{"billtypename"});
      } else {
         this.getView().setVisible(Boolean.TRUE, new String[]{"billtypename"});
         this.getModel().setValue("billtypename", billTypeName);
      }
      if (HRStringUtils.isBlank(billNo)) {
         this.getView().setVisible(Boolean.FALSE, new String[]{"billno"});
      } else {
         this.getView().setVisible(Boolean.TRUE, new String[]{"billno"});
         this.getModel().setValue("billno", billNo);
      }
      if (HRStringUtils.isBlank(appointType)) {
         this.getView().setVisible(Boolean.FALSE, new String[]{"appointtype"});
      } else {
         this.getView().setVisible(Boolean.TRUE, new String[]{"appointtype"});
         this.getModel().setValue("appointtype", appointType);
      }
      if (HRStringUtils.isBlank(orgName)) {
         this.getView().setVisible(Boolean.FALSE, new String[]{"orgname"});
      } else {
         this.getView().setVisible(Boolean.TRUE, new String[]{"orgname"});
         this.getModel().setValue("orgname", orgName);
      }
      // This runs before the handler and time fields, but it does not depend on them.
      this.statusBtnControl(statusName, statusType);
      String handler = "";
      if (HRStringUtils.isNotEmpty(handlerName) || HRStringUtils.isNotEmpty(handlerNumber)) {
         // For example, name "A" and number "001" give "A 001".
         handler = HRStringUtils.isEmpty(handlerName) ? handlerNumber
               : (HRStringUtils.isEmpty(handlerNumber) ? handlerName : handlerName + " " + handlerNumber);
      }
      // When both parts are empty, handler stays "" and the field shows "-".
      this.getModel().setValue("handler", HRStringUtils.isEmpty(handler) ? "-" : handler);
      if (HRStringUtils.isEmpty(handleTime)) {
         this.getModel().setValue("handletime", "-");
      } else {
         // The incoming string must match yyyy-MM-dd HH:mm:ss. It is then reformatted with the
         // format that the dealtime field of cadm_reviewbill uses.
         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
         try {
            Date handleTimeDate = sdf.parse(handleTime);
            String handleTimeStr = HRInteDateTimeUtil.formatDate("cadm_reviewbill", "dealtime", handleTimeDate);
            this.getModel().setValue("handletime", handleTimeStr);
         } catch (Exception ex) {
            logger.error(ex);
            // A time that cannot be parsed stops the data binding with a business exception that
            // carries the parser's message.
            throw new KDBizException(ex.getMessage());
         }
      }
   }

   private void statusBtnControl(String statusName, String statusType) {
      // All three labels are hidden first. At most one comes back below, because statusType can
      // equal only one enum name. If the status matches none of them, all three stay hidden.
      this.getView().setVisible(Boolean.FALSE, new String[]{"underway", "completed", "invalid"});
      if (StatusTypeEnum.INVALID.name().equals(statusType)) {
         this.getView().setVisible(Boolean.TRUE, new String[]{"invalid"});
      }
      if (StatusTypeEnum.UNDERWAY.name().equals(statusType)) {
         this.getView().setVisible(Boolean.TRUE, new String[]{"underway"});
      }
      if (StatusTypeEnum.COMPLETED.name().equals(statusType)) {
         this.getView().setVisible(Boolean.TRUE, new String[]{"completed"});
      }
      // All three labels get the same text, but the user only sees the one that is visible.
      this.getModel().setValue("underway", statusName);
      this.getModel().setValue("completed", statusName);
      this.getModel().setValue("invalid", statusName);
   }
}
