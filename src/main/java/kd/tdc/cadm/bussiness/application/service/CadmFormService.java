/*
 * Form services shared by the cadm plug-ins.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;

public class CadmFormService {

    /**
     * 根据关联的酝酿单带出候选人的酝酿意见
     */
    public void setBrewBillRelatedField(IDataModel model) {
        DynamicObject brewBill = (DynamicObject) model.getValue("brewingbill");
        DynamicObject employee = (DynamicObject) model.getValue("employee");
        if (brewBill == null || employee == null) {
            return;
        }
        long employeeId = HRDyObjectPropUtil.getId(employee);
        brewBill.getDynamicObjectCollection("entryentity").stream()
            .filter(entry -> HRDyObjectPropUtil.getId(entry.getDynamicObject("candidate")) == employeeId).findFirst()
            .ifPresent(entry -> model.setValue("brewcomment", entry.getString("brewcomment")));
    }

    /**
     * 从部门异动消息打开时，按人员生成建议的终止原因；否则为null
     */
    public String setTerminationReasonParam(AbstractFormPlugin formPlugin, List<Long> employeeIds) {
        if (!"departMsg".equals(formPlugin.getView().getFormShowParameter().getCustomParams().get("dataSource"))) {
            return null;
        }
        DynamicObject[] employees = new HRBaseServiceHelper("hrpi_employee").query("name",
            new QFilter[]{new QFilter("id", "in", employeeIds)});
        String names = java.util.Arrays.stream(employees).map(HRDyObjectPropUtil::getName)
            .collect(Collectors.joining("、"));
        return ResManager.loadKDString("{0}已发生异动，终止任免。", "CadmFormService_0", "tdc-cadm-business", names);
    }

    /**
     * 设置字段不计入数据变更：页面关闭前的数据变更检查不再把这些字段算作用户修改
     */
    public void setPropertyNotDataChanged(IDataModel model, String[] keys) {
        for (String key : keys) {
            model.getDataEntity().getDataEntityState().setBizChanged(key, false);
        }
    }
}
