/*
 * Form services shared by the cadm plug-ins.
 */
package kd.tdc.cadm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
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

    /**
     * 设置分录某行的字段不计入数据变更
     */
    public void setEntryPropertyNotDataChangedByRow(IDataModel model, String entryName, int row, String[] keys) {
        DynamicObject rowData = model.getEntryRowEntity(entryName, row);
        if (rowData == null) {
            return;
        }
        for (String key : keys) {
            rowData.getDataEntityState().setBizChanged(key, false);
        }
    }
}
