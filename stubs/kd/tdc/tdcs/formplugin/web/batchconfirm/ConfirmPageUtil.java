/*
 * Small replacement of the sibling app's batch confirmation page: builds the show parameter of the
 * page that tells how many selected bills can be operated and how many are skipped, offers the
 * export sheet and asks for a reason. When the user confirms, the page returns
 * {"iscofirm": true, "details": reason}.
 */
package kd.tdc.tdcs.formplugin.web.batchconfirm;

import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

public final class ConfirmPageUtil {

    private ConfirmPageUtil() {
    }

    public static FormShowParameter getSigReasonConfirmPage(String allNumLbl, String fitNumLbl, String fitLbl,
                                                            String noFitNumLbl, String noFitLbl, String excelName,
                                                            List<Map<String, Object>> exportDataList,
                                                            List<HRExportHeadObject> headDataList, String reasonName,
                                                            String finalLbl) {
        FormShowParameter page = new FormShowParameter();
        page.setFormId("tdcs_batchconfirm");
        page.getOpenStyle().setShowType(ShowType.Modal);
        page.setCustomParam("allNumLbl", allNumLbl);
        page.setCustomParam("fitNumLbl", fitNumLbl);
        page.setCustomParam("fitLbl", fitLbl);
        page.setCustomParam("noFitNumLbl", noFitNumLbl);
        page.setCustomParam("noFitLbl", noFitLbl);
        page.setCustomParam("excelName", excelName);
        page.setCustomParam("exportData", exportDataList);
        page.setCustomParam("headData", headDataList);
        page.setCustomParam("reasonName", reasonName);
        page.setCustomParam("finalLbl", finalLbl);
        return page;
    }
}
