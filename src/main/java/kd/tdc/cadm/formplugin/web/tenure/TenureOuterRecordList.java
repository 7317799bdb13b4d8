/*
 * Lists outer tenure records, with editability controlled by the "tenurestatus" custom parameter
 * set by the form that opens it. For LEAVE status, the toolbars are hidden and every row's isedit
 * column is formatted false.
 */
package kd.tdc.cadm.formplugin.web.tenure;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.FormShowParameter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.cadm.common.enums.tenure.TenureStatusEnum;

public final class TenureOuterRecordList extends HRDataBaseList {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String tenureStatus = (String)formShowParameter.getCustomParam("tenurestatus");
        if (!HRObjectUtils.isEmpty(tenureStatus)) {
            if (TenureStatusEnum.LEAVE.getNumber().equals(tenureStatus)) {
                // Both the toolbarap and editanddeleteap controls are hidden.
                getView().setVisible(Boolean.FALSE, new String[]{"toolbarap", "editanddeleteap"});
            }
        }
    }

    @Override
    public void packageData(final PackageDataEvent e) {
        super.packageData(e);
        String colKey = e.getColKey();
        if ("isedit".equals(colKey)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String tenureStatus = (String)formShowParameter.getCustomParam("tenurestatus");
            // This check runs once per row for the isedit column. It gives false for LEAVE and
            // true otherwise, including when the parameter is absent.
            if (!HRObjectUtils.isEmpty(tenureStatus) && TenureStatusEnum.LEAVE.getNumber().equals(tenureStatus)) {
                e.setFormatValue(false);
            }else {
                e.setFormatValue(true);
            }
        }
    }
}
