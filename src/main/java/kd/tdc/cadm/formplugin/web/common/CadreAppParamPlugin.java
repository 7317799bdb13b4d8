/*
 * Controls which parameter panels on the cadre application parameter form can be seen and edited.
 * Before binding, it reads the isopencadm flag from the hbss application parameters of the root
 * organization. If that flag is not on, it shows the resume panel and locks the tenure switches.
 * The tenure sub-panels follow the istenure checkbox both at load and whenever it changes. Turning
 * tenure on or off also resets the create-review and expire-review flags to false.
 */
package kd.tdc.cadm.formplugin.web.common;

import java.util.EventObject;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tdc.tdcs.bussiness.infrastructure.client.org.IBizOrgUnitService;

/**
 * PageName： kd.tdc.cadm.formplugin.web.common.CadreAppParamPlugin
 * 干部公共参数插件
 */
public final class CadreAppParamPlugin extends AbstractFormPlugin {

   /**
    * 任期信息Tab页签创建考核面板
    */
   private static final String CREATETENURE_FLEX = "createtenureflex";

   /**
    * 任期信息Tab页签到期考核面板
    */
   private static final String EXPIRETENURE_FLEX = "expiretenureflex";

   /**
    * 履历Tab页签是否开启履历面板
    */
   private static final String PANELAP_FLEX = "flexpanelap";

   /**
    * 履历Tab页签是否开启履历参数  0否 1是
    */
   private static final String IS_OPENCADM = "isopencadm";

   /**
    * 任期信息Tab页签是否开启任期
    */
   private static final String IS_TENURE = "istenure";

   /**
    * 任期信息Tab页签是否开启任期创建考核
    */
   private static final String IS_CREATETENURE = "iscreatetenure";

   /**
    * 任期信息Tab页签是否开启任期到期考核
    */
   private static final String IS_EXPIRETENURE = "isexpiretenure";

   /**
    * Passed as the view type when loading the hbss parameter in getOpenCadm.
    */
   private static final String FUNCTIONAL_ORG = "15";

   @Override
   public void beforeBindData(EventObject e) {
      super.beforeBindData(e);
      // 1.履历Tab页签是否开启
      boolean isOpenCadm = this.getOpenCadm();
      // 履历面板隐藏
      this.getView().setVisible(Boolean.FALSE, new String[]{PANELAP_FLEX});
      if (!isOpenCadm) { // 没有开启履历，则设置插件本身参数字段不可编辑
         // This also disables iscreatetenurepro and isexpiretenurepro, which have no constants
         // here.
         this.dealWithOpencadm();
         // 履历面板显示
         this.getView().setVisible(Boolean.TRUE, new String[]{PANELAP_FLEX});
      }

      // 2.任期信息Tab页签是否开启
      boolean isTenure = this.getModel().getDataEntity().getBoolean(IS_TENURE);
      // This runs at load time so that the sub-panels match the saved istenure value before the
      // user changes anything.
      this.dealWithTenure(isTenure);
   }

   @Override
   public void propertyChanged(PropertyChangedArgs e) {
      super.propertyChanged(e);
      // 获取变更属性
      String propertyName = e.getProperty().getName();

      // 开启任期
      if (IS_TENURE.equals(propertyName)) {
         // 如果关闭任期适配  判断任期下的所有字段
         boolean isTenure = this.getModel().getDataEntity().getBoolean(IS_TENURE);
         this.dealWithTenure(isTenure);
         // 将任期下的app参数均设置为false
         this.clearTenureUnderParam();
      }

   }

   private void clearTenureUnderParam() {
      // Only properties that exist on the bound entity type are collected, so the resets below
      // skip fields this form's entity does not define.
      Set<String> fields = this.getModel().getDataEntity().getDataEntityType().getProperties().stream().map(IMetadata::getName)
            .collect(Collectors.toSet());

      if (fields.contains(IS_CREATETENURE)) {
         this.getModel().setValue(IS_CREATETENURE,false);
      }
      if (fields.contains(IS_EXPIRETENURE)) {
         this.getModel().setValue(IS_EXPIRETENURE,false);
      }
   }


   /**
    * Shows the create and expire review panels when isTenure is true and hides them when it is
    * false.
    */
   private void dealWithTenure(boolean isTenure) {
      //关闭的应用参数进行隐藏
      this.getView().setVisible(isTenure, new String[]{CREATETENURE_FLEX, EXPIRETENURE_FLEX});
   }

   private void dealWithOpencadm() {
      this.getView().setEnable(Boolean.FALSE, new String[]{
            IS_TENURE,
            IS_CREATETENURE,
            IS_EXPIRETENURE,
            "iscreatetenurepro",
            "isexpiretenurepro"
      });
   }


   /**
    * 查询公共参数是否开启履历管理
    */
   private boolean getOpenCadm() {
      // The value comes from the parameter cache for the root organization of hbss.
      Object isOpenCadm = this.getCadreParam("hbss", FUNCTIONAL_ORG, IS_OPENCADM);
      // Only the string "1" counts as on. A null, "0" or any other value means resume management
      // is off.
      return Objects.nonNull(isOpenCadm) && isOpenCadm.equals("1");
   }

   /**
    * 查询根组织下的应用参数
    */
   private Object getCadreParam(String appKey, String viewType, String paramKey) {
      //获取应用信息
      AppInfo appInfo = AppMetadataCache.getAppInfo(appKey);
      //应用ID
      String appId = appInfo.getId();
      //主组织参数（根组织）
      AppParam appParam = new AppParam(appId, viewType, IBizOrgUnitService.getInstance().getRootOrgId(), 0L);
      //获取参数值
      return SystemParamServiceHelper.loadAppParameterFromCache(appParam, paramKey);
   }
}
