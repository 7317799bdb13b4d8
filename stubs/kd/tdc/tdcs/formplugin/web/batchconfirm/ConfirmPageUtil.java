/*
 * Small replacement of the sibling app's batch confirm page: builds the show parameter of the
 * modal page tdcs_batchconfirm with its labels, counts, the export sheet (heads and rows) and,
 * for the reason variant, the reason caption. The page closes returning {iscofirm, details}.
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

    public static FormShowParameter getBatchConfirmPage(String allNumLbl, String fitNumLbl, String fitLbl,
        String noFitNumLbl, String noFitLbl, String finalLbl, String excelName, List<Map<String, Object>> exportData,
        List<HRExportHeadObject> headData) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tdcs_batchconfirm");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("allnumlbl", allNumLbl);
        parameter.setCustomParam("fitnumlbl", fitNumLbl);
        parameter.setCustomParam("fitlbl", fitLbl);
        parameter.setCustomParam("nofitnumlbl", noFitNumLbl);
        parameter.setCustomParam("nofitlbl", noFitLbl);
        parameter.setCustomParam("finallbl", finalLbl);
        parameter.setCustomParam("excelname", excelName);
        parameter.setCustomParam("exportdata", exportData);
        parameter.setCustomParam("headdata", headData);
        return parameter;
    }

    public static FormShowParameter getSigReasonConfirmPage(String allNumLbl, String fitNumLbl, String fitLbl,
        String noFitNumLbl, String noFitLbl, String excelName, List<Map<String, Object>> exportData,
        List<HRExportHeadObject> headData, String reasonName, String finalLbl) {
        FormShowParameter parameter = getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl,
            finalLbl, excelName, exportData, headData);
        parameter.setCustomParam("reasonname", reasonName);
        return parameter;
    }
}
