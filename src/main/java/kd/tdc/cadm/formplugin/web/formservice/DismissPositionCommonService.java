/*
 * Formats a grid cell of a dismissal nomination bill with the dismissed position or exited job
 * name, read from the row by field paths the caller can override.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.hr.hbp.common.util.HRStringUtils;

public class DismissPositionCommonService {

    /**
     * 拟免单据 单独处理免职岗位、退出岗位字段信息
     *
     * @param e                   PackageDataEvent
     * @param dPositionFullName   免职岗位字段全名
     * @param dJobFullName         退出岗位字段全名
     */
    public void packageDismissPositionData(PackageDataEvent e, String dPositionFullName, String dJobFullName) {
        DynamicObject rowData = e.getRowData();
        // Blank field paths fall back to the nominatebill dposition and djob name paths.
        if (HRStringUtils.isEmpty(dPositionFullName)) {
            dPositionFullName = "nominatebill.dposition.name";
        }
        if (HRStringUtils.isEmpty(dJobFullName)) {
            dJobFullName = "nominatebill.djob.name";
        }
        String dPositionName = rowData.getString(dPositionFullName);
        String dJobName = rowData.getString(dJobFullName);
        if (HRStringUtils.isNotEmpty(dPositionName)) {
            e.setFormatValue(dPositionName);
        }
        // When both names are present, the job name is passed to setFormatValue after the position
        // name.
        if (HRStringUtils.isNotEmpty(dJobName)) {
            e.setFormatValue(dJobName);
        }
    }

}
