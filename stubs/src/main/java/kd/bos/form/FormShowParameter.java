// Stand-in for the platform's kd.bos.form.FormShowParameter: what a form is opened with (form id, custom params, open style, close callback).
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private String rootPageId;
    private String appId;
    private String serviceAppId;
    private String caption;
    private boolean hasRight;
    private boolean showTitle = true;
    private OperationStatus status = OperationStatus.ADDNEW;
    private CloseCallBack closeCallBack;
    private OpenStyle openStyle = new OpenStyle();
    private FormConfig formConfig;
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private Map<String, Object> clientParams = new LinkedHashMap<>();
    private final java.util.List<String> custPlugins = new java.util.ArrayList<>();

    /** The map holds "formId" and the custom params. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter parameter = new FormShowParameter();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if ("formId".equals(entry.getKey())) {
                parameter.setFormId(String.valueOf(entry.getValue()));
            } else {
                parameter.setCustomParam(entry.getKey(), entry.getValue());
            }
        }
        return parameter;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** A parameter has its page id from the start: code reads it before the form shows. */
    public String getPageId() {
        if (pageId == null) {
            pageId = java.util.UUID.randomUUID().toString().replace("-", "");
        }
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceAppId() {
        return serviceAppId == null ? appId : serviceAppId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public FormConfig getFormConfig() {
        if (formConfig == null && formId != null) {
            formConfig = FormMetadataCache.getFormConfig(formId);
        }
        return formConfig;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
        if (formConfig != null && formConfig.getCaption() != null && caption == null) {
            caption = formConfig.getCaption().toString();
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> params) {
        if (params != null) {
            customParams.putAll(params);
        }
    }

    public void setClientParam(String key, Object value) {
        clientParams.put(key, value);
    }

    public Map<String, Object> getClientParams() {
        return clientParams;
    }

    /** Plugins added to this form beside its registered ones; the form view creates them when it opens. */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public java.util.List<String> getCustPlugins() {
        return custPlugins;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(String.valueOf(formId));
        if (openStyle.getShowType() != null) {
            text.append(" (").append(openStyle.getShowType()).append(')');
        }
        if (caption != null) {
            text.append(" \"").append(caption).append('"');
        }
        if (!customParams.isEmpty()) {
            java.util.Map<String, Object> shown = new java.util.LinkedHashMap<>(customParams);
            shown.replaceAll((key, value) -> value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : value); // arrays by content
            text.append(" params=").append(shown);
        }
        return text.toString();
    }
}
