/*
 * Small replacement of the sibling app's batch confirm pages. They show the counts and offer the
 * export sheet (its rows and columns travel in the custom parameters); closing the page returns
 * {iscofirm} (and {details}, the reason, for the reason page).
 */
package kd.tdc.tdcs.formplugin.web.batchconfirm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

public final class ConfirmPageUtil {

    private ConfirmPageUtil() {
    }

    public static FormShowParameter getBatchConfirmPage(String allNumLbl, String fitNumLbl, String fitLbl,
                                                        String noFitNumLbl, String noFitLbl, String finalLbl,
                                                        String excelName, List<Map<String, Object>> exportData,
                                                        List<HRExportHeadObject> headData) {
        return page("tdcs_batchconfirm", allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, finalLbl,
            excelName, exportData, headData);
    }

    public static FormShowParameter getSigReasonConfirmPage(String allNumLbl, String fitNumLbl, String fitLbl,
                                                            String noFitNumLbl, String noFitLbl, String excelName,
                                                            List<Map<String, Object>> exportData,
                                                            List<HRExportHeadObject> headData, String reasonName,
                                                            String finalLbl) {
        FormShowParameter page = page("tdcs_sigreasonconfirm", allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl,
            finalLbl, excelName, exportData, headData);
        page.setCustomParam("reasonname", reasonName);
        return page;
    }

    private static FormShowParameter page(String formId, String allNumLbl, String fitNumLbl, String fitLbl,
                                          String noFitNumLbl, String noFitLbl, String finalLbl, String excelName,
                                          List<Map<String, Object>> exportData, List<HRExportHeadObject> headData) {
        FormShowParameter page = new FormShowParameter();
        page.setFormId(formId);
        page.getOpenStyle().setShowType(ShowType.Modal);
        page.setCustomParam("allnumlbl", allNumLbl);
        page.setCustomParam("fitnumlbl", fitNumLbl);
        page.setCustomParam("fitlbl", fitLbl);
        page.setCustomParam("nofitnumlbl", noFitNumLbl);
        page.setCustomParam("nofitlbl", noFitLbl);
        page.setCustomParam("finallbl", finalLbl);
        page.setCustomParam("excelname", excelName);
        page.setCustomParam("exportdata", SerializationUtils.serializeToBase64(new ArrayList<>(exportData)));
        page.setCustomParam("headdata", SerializationUtils.serializeToBase64(new ArrayList<>(headData)));
        return page;
    }
}
