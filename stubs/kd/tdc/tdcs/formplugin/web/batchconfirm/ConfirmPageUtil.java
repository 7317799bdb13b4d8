/*
 * Small replacement of the sibling app's batch confirm page: the show parameter of tdcs_batchconfirm
 * carrying the counts, labels, export sheet (head and rows) and, for the reason variant, the reason
 * label. The page closes with {iscofirm, details}.
 */
package kd.tdc.tdcs.formplugin.web.batchconfirm;

import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

public final class ConfirmPageUtil {

    public static final String FORM_ID = "tdcs_batchconfirm";

    private ConfirmPageUtil() {
    }

    public static FormShowParameter getBatchConfirmPage(String allNumLbl, String fitNumLbl, String fitLbl,
                                                        String noFitNumLbl, String noFitLbl, String finalLbl,
                                                        String excelName, List<Map<String, Object>> exportData,
                                                        List<HRExportHeadObject> headData) {
        FormShowParameter page = new FormShowParameter();
        page.setFormId(FORM_ID);
        page.getOpenStyle().setShowType(ShowType.Modal);
        page.setCustomParam("allnumlbl", allNumLbl);
        page.setCustomParam("fitnumlbl", fitNumLbl);
        page.setCustomParam("fitlbl", fitLbl);
        page.setCustomParam("nofitnumlbl", noFitNumLbl);
        page.setCustomParam("nofitlbl", noFitLbl);
        page.setCustomParam("finallbl", finalLbl);
        page.setCustomParam("excelname", excelName);
        page.setCustomParam("exportdata", exportData);
        page.setCustomParam("headdata", headData);
        return page;
    }

    public static FormShowParameter getSigReasonConfirmPage(String allNumLbl, String fitNumLbl, String fitLbl,
                                                            String noFitNumLbl, String noFitLbl, String excelName,
                                                            List<Map<String, Object>> exportData,
                                                            List<HRExportHeadObject> headData, String reasonName,
                                                            String finalLbl) {
        FormShowParameter page = getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, finalLbl,
            excelName, exportData, headData);
        page.setCustomParam("reasonname", reasonName);
        return page;
    }
}
