/*
 * Before a list loads, rewrites the incoming query filters for fields that an extension marks as
 * history fields, so they compare on boid instead of id. The set of history fields is looked up by
 * the list's bill form id in the map returned by the IHRCommonFilterService extension. The default
 * implementation is used when no replacement is registered. Forms that are not shown as lists are
 * left untouched.
 */
package kd.tdc.cadm.formplugin.web.common;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.cadm.bussiness.application.service.IHRCommonFilterService;
import kd.tdc.cadm.bussiness.application.service.impl.HRCommonFilterServiceExtendServiceImpl;

/**
 * PageName： kd.tdc.cadm.formplugin.web.common.HRCommonListFilterPlugin
 * 干部业务公共过滤条件插件用于将BOS默认复选字段过滤条件中的id修改为boid
 */
public final class HRCommonListFilterPlugin extends HRDataBaseList {
   @Override
   public void setFilter(SetFilterEvent setFilterEvent) {
      super.setFilter(setFilterEvent);
      // 获取过滤条件集合
      List<QFilter> qFilters = setFilterEvent.getQFilters();
      FormShowParameter formShowParameter = this.getView().getFormShowParameter();
      // The bill form id below is only available from a list show parameter.
      if (!(formShowParameter instanceof ListShowParameter)) {
         return;
      }
      String formId = ((ListShowParameter) formShowParameter).getBillFormId();
      PluginProxy<IHRCommonFilterService> pluginProxy = PluginProxy.create(new HRCommonFilterServiceExtendServiceImpl()
            , IHRCommonFilterService.class,
            "kd.tdc.cadm.bussiness.application.service.impl.HRCommonFilterServiceExtendServiceImpl#hisFieldsMap", null);
      // Each registered extension returns one map. The proxy collects those maps into a list.
      List<Map<String, Set<String>>> fieldsMapList = pluginProxy.callReplaceIfPresent(app -> app.hisFieldsMap());
      if (fieldsMapList != null && !fieldsMapList.isEmpty()) {
         // Only the first map is used, even when several extensions return one.
         Map<String, Set<String>> fieldsMap = fieldsMapList.get(0);
         if (fieldsMap.containsKey(formId)) {
            Set<String> hisFields = fieldsMap.get(formId);
            for (QFilter qFilter : qFilters) {
               String property = qFilter.getProperty();
               // 判断是否是历史字段
               if (hisFields.contains(property)) {
                  // 获取字段名称
                  String replace = property.replace(".id",".boid");
                  // 设置字段名称
                  qFilter.__setProperty(replace);
               }
            }
         }
      }
   }
}
