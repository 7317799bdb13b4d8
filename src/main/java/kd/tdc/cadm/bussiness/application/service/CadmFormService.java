/*
 * Form helpers shared by the cadre bill forms and lists: fields whose changes do not make the page
 * dirty, and the list cells of the brew bills' person columns.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;

public class CadmFormService {

    /**
     * 设置字段值改变不标记页面数据变化
     *
     * @param model 数据模型
     * @param fieldKeys 字段标识
     */
    public void setPropertyNotDataChanged(IDataModel model, String... fieldKeys) {
        new FormCommonService().setPropertyNotDataChanged(model, fieldKeys);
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
