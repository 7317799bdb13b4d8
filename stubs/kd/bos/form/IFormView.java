/*
 * Stand-in for the host platform's form view, as the plug-ins use it; kd.bos.stub.StandInView
 * implements it.
 */
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    String getEntityId();

    String getFormId();

    IFormView getParentView();

    IFormView getView(String pageId);

    IDataModel getModel();

    <T extends FormShowParameter> T getFormShowParameter();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setStatus(OperationStatus status);

    OperationStatus getStatus();

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateControlMetadata(String key, Map<String, Object> meta);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    Object getReturnData();

    void close();

    void showMessage(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer delay);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer delay);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                     ConfirmCallBackListener listener);

    /** A confirm box whose buttons are renamed (result value to caption). */
    default void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                             ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        // In this stub the buttonNames map is ignored, so the box keeps its default button
        // captions instead of the renamed ones described above.
        showConfirm(message, detail, options, types, listener);
    }

    void showOperationResult(OperationResult result);

    void showOperationResult(OperationResult result, String title);

    void sendFormAction(IFormView view);

    void download(String url);

    void openUrl(String url);

    <T> T getService(Class<T> type);

    IClientViewProxy getClientViewProxy();
}
