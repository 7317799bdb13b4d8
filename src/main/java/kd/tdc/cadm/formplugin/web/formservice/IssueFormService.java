/*
 * Builds the PDF link for an appointment issue notice from the chosen notice template and the
 * bills in scope, then shows it in the print preview form or downloads it. previewIssueFile and
 * downloadIssueFile both go through createIssueFilePdfUrl, which uses getPkIds and
 * PrintFormService. An empty URL, returned when no notice file is chosen, makes both of them do
 * nothing.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.hr.hbp.common.util.HRStringUtils;

public class IssueFormService {
    public IssueFormService() {
    }

    /**
     * 创建"签发通知文件信息"PDF下载路径
     */
    public String createIssueFilePdfUrl(IDataModel model, IFormView formView) {
        // With no template in appnoticedoc, a tip is shown and an empty string is returned, which
        // the callers treat as a stop. Otherwise the template's id serves as the template number,
        // and the PDF parameters are built for cadm_appointissue over every id from getPkIds.
        PrintFormService printFormService = new PrintFormService();
        String pageId = formView.getPageId();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject fileObject = model.getDataEntity().getDynamicObject("appnoticedoc");
        if (fileObject == null) {
            formView.showTipNotification(ResManager.loadKDString("请选择“签发通知文件”。", "IssueFormService_0", "tdc-cadm-formplugin", new Object[]{}));
            return "";
        }
        List<Object> pkIds = getPkIds(model, formView);
        String templateNumber = fileObject.getString("id");

        return printFormService.buildPdfURL(pageId, "cadm_appointissue", printFormService.createPdfExtParam(dataEntity, pkIds, "cadm_appointissue"), templateNumber);
    }

    /**
     * 获取主键id集合
     */
    public List<Object> getPkIds(IDataModel model, IFormView formView) {
        // On the cadm_appointissue form itself, only the current bill's id is used. Any other form
        // must have been opened with an ids custom param holding a list; for example, three
        // selected bills give three ids.
        String formId = formView.getFormShowParameter().getFormId();
        List<Object> pkIds = new ArrayList<>(10);
        if ("cadm_appointissue".equals(formId)) {
            Object pkId = model.getValue("id");
            pkIds.add(pkId);
        } else {
            List<Object> ids = (List) formView.getFormShowParameter().getCustomParam("ids");
            pkIds.addAll(ids);
        }

        return pkIds;
    }

    /**
     * 预览
     */
    public void previewIssueFile(IDataModel model, IFormView formView) {
        String pdfUrl = createIssueFilePdfUrl(model, formView);
        if (!HRStringUtils.isEmpty(pdfUrl)) {
            FormShowParameter para = new FormShowParameter();
            // The preview form receives the PDF URL in its src custom param, and reservedSpace
            // true is set on its open style.
            para.setFormId("bos_printpreview");
            para.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, String> reservedSpace = new HashMap<>(16);
            reservedSpace.put("reservedSpace", "true");
            para.getOpenStyle().setCustParam(reservedSpace);
            para.setCustomParam("src", pdfUrl);

            formView.showForm(para);
        }
    }

    /**
     * PDF下载
     */
    public void downloadIssueFile(IDataModel model, IFormView formView) {
        String pdfUrl = createIssueFilePdfUrl(model, formView);
        if (!HRStringUtils.isEmpty(pdfUrl)) {
            String downloadUrl = pdfUrl;
            // A URL containing print.do is rewritten to use download.do, and any other URL is
            // downloaded unchanged.
            if (pdfUrl.contains("print.do")) {
                downloadUrl = pdfUrl.replace("print.do", "download.do");
            }

            formView.download(downloadUrl);
        }
    }
}
