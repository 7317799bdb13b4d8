/*
 * Runs the confirm button of the resume print window opened from the resume list. After the
 * permission check in the shared resume service, it finds the list view among its ancestors and
 * stops with a confirmation message if that list's show parameter is flagged with cancelled data
 * rights. Otherwise it builds a PDF link from the chosen print template and the ids passed in by
 * the list, returns that link to the parent, and closes the window.
 */
package kd.tdc.cadm.formplugin.web.resume;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.formplugin.web.formservice.CadreResumeCommonService;
import kd.tdc.cadm.formplugin.web.formservice.PrintFormService;

/**
 * Web-干部简历打印插件
 *
 */
public final class CadreResumePrintWindowPlugin extends HRDynamicFormBasePlugin {
    /**
     * Key of the confirm button, the only control whose clicks are handled.
     */
    private static final String PRINT = "btnok";

    @Override
    public void registerListener(EventObject e) {
        //注册点击事件
        addClickListeners(PRINT);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        CadreResumeCommonService cadreResumeCommonService = new CadreResumeCommonService();
        Control control = (Control) evt.getSource();
        // 点击事件控件key
        String fieldName = control.getKey();
        if (!PRINT.equals(fieldName)) {
            return;
        }
        // A false result from the permission check ends the click with the window left open.
        boolean hasPer = cadreResumeCommonService.windowPrintPer(this.getView());
        if (hasPer) {
            // The direct parent is used when it is a list view; otherwise the parent's parent is
            // used, which covers a window opened one level below the list.
            IFormView parentView = this.getView().getParentView();
            if (!(parentView instanceof ListView)) {
                parentView = parentView.getParentView();
            }
            FormShowParameter formShowParameter = parentView.getFormShowParameter();

            //cancelDataRight属性变化时，给出提示，并中止操作
            boolean cancelDataRight = formShowParameter.isCancelDataRight();
            if (cancelDataRight) {
                this.getView().showConfirm(ResManager.loadKDString("你的权限已发生变更，无法继续操作。", "CadreResumePrintWindowPlugin_0", "tdc-cadm-formplugin"),
                        MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener("CadreResumePrintWindowPlugin_0"));
                return;
            }

            showPrintInfo();
            this.getView().close();
        }
    }

    /**
     * 打印单据
     */
    private void showPrintInfo() {
        PrintFormService printFormService = new PrintFormService();

        // Without a selected print template the click returns no link, although the window is
        // still closed afterwards.
        Object printMode = this.getModel().getValue("printmode");
        if (null == printMode) {
            return;
        }
        // 模板ID
        String printId = ((DynamicObject) printMode).getString("id");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The list window put the selected primary keys under "id" when it opened this window.
        List<Object> pkIdList = (List<Object>) formShowParameter.getCustomParam("id");

        // 获取导出文件生成的链接的参数
        String url = printFormService.buildListPdfURL(this.getView().getPageId(),
                "cadm_resume", printFormService.createPdfExtParam(null, pkIdList, "cadm_resume"), printId);
        // The link goes to the list's close callback, which opens it in a new main tab.
        this.getView().returnDataToParent(url);
    }

}
