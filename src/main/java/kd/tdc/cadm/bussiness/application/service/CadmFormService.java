/*
 * Form services shared by the cadm plug-ins: fields kept out of the data-changed check, and the
 * person columns of the brew bill list.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CadmFormService {

    /**
     * 设置字段不计入数据变更：页面关闭前的数据变更检查不再把这些字段算作用户修改
     */
    public void setPropertyNotDataChanged(IDataModel model, String... keys) {
        for (String key : keys) {
            model.getDataEntity().getDataEntityState().setBizChanged(key, false);
        }
    }

    /**
     * 酝酿单列表人员列：显示该行单据多选人员字段的全部人员姓名，以“、”分隔
     *
     * @param event 列表数据包事件
     * @param fieldKey 多选人员字段标识
     */
    public void billListShowBrewList(PackageDataEvent event, String fieldKey) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(event.getRowData().getPkValue(), "cadm_brewbill",
            fieldKey);
        if (bill == null) {
            return;
        }
        event.setFormatValue(bill.getDynamicObjectCollection(fieldKey).stream()
            .map(row -> row.getString("fbasedataid.name")).collect(Collectors.joining("、")));
    }
}
