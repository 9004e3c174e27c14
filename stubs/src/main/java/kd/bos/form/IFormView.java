// Stand-in for the platform's kd.bos.form.IFormView: a form's view: its model, controls, page cache, messages and shown forms.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    <T extends Control> T getControl(String key);

    Object getFlexControl(String key, int row);

    <T> T getService(Class<T> type);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer delay);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer delay);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames);

    void showConfirm(String message, List<MessageBoxLink> links, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void showForm(FormShowParameter parameter);

    void showLoading(LocaleString text);

    void hideLoading();

    void close();

    void returnDataToParent(Object data);

    Object getReturnData();

    void setReturnData(Object data);

    List<Object> getActionResult();

    void sendFormAction(IFormView view);

    void sendWebSocketAction(String action, Map<String, Object> params, List<String> pageIds);

    void download(String url);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateView(String key, int row, int subRow);

    void updateControlMetadata(String key, Map<String, Object> metadata);
}
