/*
 * Form services shared by the cadm plug-ins.
 */
package kd.tdc.cadm.bussiness.application.service;

import kd.bos.entity.datamodel.IDataModel;

public class CadmFormService {

    /**
     * 设置字段不计入数据变更：页面关闭前的数据变更检查不再把这些字段算作用户修改
     */
    public void setPropertyNotDataChanged(IDataModel model, String[] keys) {
        for (String key : keys) {
            model.getDataEntity().getDataEntityState().setBizChanged(key, false);
        }
    }
}
