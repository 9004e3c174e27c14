// Stand-in for the platform's kd.bos.mvc.form.FormView: opens a form over its model and plugins, in the platform's
// order of events, hands out controls by key, runs form operations (and the entry operations its metadata declares), and
// records what a person would see (messages, notifications, confirmations, shown forms, operation results, the labels,
// drop-down options and locks that change) for the host to print.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.cache.PageCache;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormView implements IFormView {
    protected final String formId;
    protected final String pageId;
    protected final FormShowParameter showParameter;
    protected final AbstractFormDataModel model;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected IFormView parentView;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final IPageCache pageCache;
    private final List<String> shown = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, ConfirmCallBackListener> confirms = new LinkedHashMap<>();
    private final Map<String, Object> shownTexts = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Boolean> shownEnabled = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private Object returnData;
    private boolean closed;
    private boolean closing;

    public FormView(FormShowParameter showParameter) {
        this.showParameter = showParameter;
        this.formId = showParameter.getFormId();
        this.pageId = showParameter.getPageId();
        this.pageCache = new PageCache(pageId);
        this.model = new BillModel(standardList(showParameter) ? "bos_list"
                : billFormIdOf(showParameter) == null || kd.bos.entity.EntityMetadataCache.metaOf(formId) != null
                ? kd.bos.entity.EntityMetadataCache.entityOf(formId) // a list form that the metadata declares has its own fields
                : billFormIdOf(showParameter));
    }

    /** A list of a bill or basedata entity that its metadata declares ("kind") shows in the platform's list form, bos_list. */
    private static boolean standardList(FormShowParameter parameter) {
        String bill = billFormIdOf(parameter);
        com.alibaba.fastjson.JSONObject meta = bill == null ? null : kd.bos.entity.EntityMetadataCache.metaOf(bill);
        return meta != null && meta.get("kind") != null && bill.equals(parameter.getFormId());
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public AbstractFormDataModel getFormModel() {
        return model;
    }

    public boolean isClosed() {
        return closed;
    }

    // ---- opening

    /**
     * Opens the form with its plugins: preOpenForm (a cancel stops here), initialize, registerListener, the data
     * (afterCreateNewData for a new one, afterLoadData for a loaded one), beforeBindData, afterBindData.
     */
    public boolean open(List<IFormPlugin> formPlugins) {
        List<IFormPlugin> all = new ArrayList<>(formPlugins);
        for (String className : showParameter.getCustPlugins()) {
            all.add((IFormPlugin) host.Registry.create(className));
        }
        for (IFormPlugin plugin : all) {
            plugin.setView(this);
            plugins.add(plugin);
            if (plugin instanceof IDataModelChangeListener) {
                model.addDataModelChangeListener((IDataModelChangeListener) plugin);
            }
        }
        SessionManager.getCurrent().addView(pageId, this);
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(showParameter);
        for (IFormPlugin plugin : plugins) {
            plugin.preOpenForm(pre);
            if (pre.isCancel()) {
                show("open cancelled: " + (pre.getCancelMessage() == null ? "" : pre.getCancelMessage()));
                closed = true;
                SessionManager.getCurrent().removeView(pageId);
                return false;
            }
        }
        for (IFormPlugin plugin : plugins) {
            plugin.initialize();
        }
        EventObject event = new EventObject(this);
        for (IFormPlugin plugin : plugins) {
            plugin.registerListener(event);
        }
        loadData();
        bindData();
        return true;
    }

    /** Creates or loads the form's data and raises afterCreateNewData / afterLoadData. */
    protected void loadData() {
        String entityId = "bos_list".equals(model.getEntityId()) || formId.equals(model.getEntityId())
                ? model.getEntityId() : getEntityId(); // a list's own form
        if (entityId == null) {
            return;
        }
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(entityId);
        model.setDataEntity(data);
        EventObject event = new EventObject(model);
        for (IFormPlugin plugin : plugins) {
            plugin.afterCreateNewData(event);
        }
    }

    protected void bindData() {
        EventObject event = new EventObject(this);
        for (IFormPlugin plugin : plugins) {
            plugin.beforeBindData(event);
        }
        for (IFormPlugin plugin : plugins) {
            plugin.afterBindData(event);
        }
    }

    // ---- identity

    @Override
    public String getPageId() {
        return pageId;
    }

    public String getFormId() {
        return formId;
    }

    @Override
    public String getEntityId() {
        return kd.bos.entity.EntityMetadataCache.entityOf(formId);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IFormView getView(String otherPageId) {
        return SessionManager.getCurrent().getView(otherPageId);
    }

    @Override
    public IFormView getViewNoPlugin(String otherPageId) {
        return getView(otherPageId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        return type.isInstance(pageCache) ? (T) pageCache : null;
    }

    // ---- controls

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    /** The control of a key: the type the form's metadata declares, a grid for an entry, the list, report list, toolbar or tree by their keys, else a field edit. */
    protected Control createControl(String key) {
        String declared = kd.bos.entity.EntityMetadataCache.controlType(getFormId(), key);
        declared = declared == null ? kd.bos.entity.EntityMetadataCache.controlType(getEntityId(), key) : declared;
        for (String pkg : declared == null ? new String[0]
                : new String[] {"kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.field."}) {
            try {
                return (Control) Class.forName(pkg + declared).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // not in this package: the next one
            }
        }
        String lower = key.toLowerCase();
        if (lower.equals("billlistap")) {
            BillList list = new BillList();
            list.setBillFormId(getEntityId());
            return list;
        }
        if (lower.equals("reportlistap")) {
            return new ReportList();
        }
        if (lower.equals("treeview")) {
            return new TreeView();
        }
        if (lower.contains("toolbar") || lower.equals("tbmain")) {
            return new Toolbar();
        }
        if (isEntry(key)) {
            return new TreeEntryGrid();
        }
        BasedataEdit edit = new BasedataEdit();
        String entry = entryOfField(model.getDataEntityType(), key);
        if (entry != null) {
            edit.setEntryKey(entry);
        }
        return edit;
    }

    /** The entry of the type (or of its entries) that holds the field, or null. */
    private static String entryOfField(DynamicObjectType type, String key) {
        if (type == null) {
            return null;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getItemType();
                if (itemType != null && itemType.getProperty(key) != null) {
                    return property.getName();
                }
                String deeper = entryOfField(itemType, key);
                if (deeper != null) {
                    return deeper;
                }
            }
        }
        return null;
    }

    /** The row type of an entry of the type (or of its entries). */
    private static DynamicObjectType itemTypeOf(DynamicObjectType type, String entry) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getItemType();
                DynamicObjectType found = entry.equals(property.getName()) ? itemType : itemTypeOf(itemType, entry);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** An entry (or sub-entry) of the form's entity type (known from its metadata or data), else a key named like one. */
    private boolean isEntry(String key) {
        DynamicObjectType type = model.getDataEntityType();
        if (type != null) {
            String owner = entryOfField(type, key);
            IDataEntityProperty property = owner == null ? type.getProperty(key) : itemTypeOf(type, owner).getProperty(key);
            if (property != null) {
                return property instanceof DynamicCollectionProperty
                        && !(property instanceof kd.bos.entity.property.MulBasedataProp);
            }
        }
        String lower = key.toLowerCase();
        return !lower.startsWith("tab") && (lower.endsWith("entry") || lower.endsWith("entity") || lower.contains("entryentity"));
    }

    /** The grid of an entry the host names (made a grid even when the key doesn't look like an entry). */
    public AbstractGrid getGrid(String entryKey) {
        Control control = controls.get(entryKey);
        if (!(control instanceof AbstractGrid)) {
            control = new TreeEntryGrid();
            control.setKey(entryKey);
            control.setView(this);
            controls.put(entryKey, control);
        }
        return (AbstractGrid) control;
    }

    /** The controls created so far, by key. */
    public Map<String, Control> getControls() {
        return controls;
    }

    @Override
    public Object getFlexControl(String key, int row) {
        return getControl(key);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "[" + row + "]", enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    public Map<String, Boolean> getEnabled() {
        return enabled;
    }

    public Map<String, Boolean> getVisible() {
        return visible;
    }

    /**
     * An empty body in this stub, so nothing is redrawn, unlike the platform, where updateView
     * sends the form's current values to the page in the browser.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateView(String key, int row, int subRow) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
    }

    /** A value a person entered is posted back: beforeFieldPostBack on the plugins; false when one cancels it. */
    public boolean postBack(String key, Object value, int row) {
        BeforeFieldPostBackEvent event = new BeforeFieldPostBackEvent(getControl(key), key, value, row);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) plugin).beforeFieldPostBack(event);
                if (event.isCancel()) {
                    return false;
                }
            }
        }
        return true;
    }

    // ---- what a person sees

    protected synchronized void show(String line) {
        shown.add(line);
    }

    /** What the view showed since the last call, in order, then the label texts and drop-down options that changed. */
    public synchronized List<String> drainShown() {
        List<String> lines = new ArrayList<>(shown);
        shown.clear();
        for (Control control : controls.values()) {
            Object text = control.getState().get("text");
            if (text != null && !text.equals(shownTexts.get(control.getKey()))) {
                shownTexts.put(control.getKey(), text);
                lines.add(control.getKey() + ": " + text);
            }
            Object items = control.getState().get("comboItems");
            String key = control.getKey() + " options";
            if (items != null && !String.valueOf(items).equals(shownTexts.get(key))) {
                shownTexts.put(key, String.valueOf(items));
                lines.add(key + ": " + items);
            }
        }
        return lines;
    }

    /** The fields the plug-ins locked or unlocked since the last call, as a person sees them change. */
    public synchronized List<String> drainLocks() {
        List<String> lines = new ArrayList<>();
        List<String> locked = new ArrayList<>();
        List<String> unlocked = new ArrayList<>();
        for (Map.Entry<String, Boolean> state : new LinkedHashMap<>(enabled).entrySet()) {
            boolean before = !Boolean.FALSE.equals(shownEnabled.put(state.getKey(), state.getValue()));
            if (before != !Boolean.FALSE.equals(state.getValue())) {
                (before ? locked : unlocked).add(state.getKey());
            }
        }
        if (!locked.isEmpty()) {
            lines.add("locked: " + String.join(", ", locked));
        }
        if (!unlocked.isEmpty()) {
            lines.add("unlocked: " + String.join(", ", unlocked));
        }
        return lines;
    }

    /** Has the form locked the field, on the row or as a whole? A person can't enter a value there. */
    public boolean isLocked(String key, int row) {
        Boolean onRow = enabled.get(key + "[" + row + "]");
        return Boolean.FALSE.equals(onRow != null ? onRow : enabled.get(key));
    }

    @Override
    public void showMessage(String message) {
        show("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        show("message: " + message + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")"));
    }

    @Override
    public void showTipNotification(String message) {
        show("tip: " + message);
    }

    /**
     * The delay is ignored in this stub, unlike the platform, which keeps the tip on screen for
     * that time.
     */
    @Override
    public void showTipNotification(String message, Integer delay) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        show("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        show("success: " + message);
    }

    /**
     * The delay is ignored here too, unlike the platform, which keeps the notification up for that
     * time.
     */
    @Override
    public void showSuccessNotification(String message, Integer delay) {
        showSuccessNotification(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, (String) null, options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, (String) null, options, type, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        String id = listener == null ? null : listener.getCallBackId();
        if (id != null) {
            confirms.put(id, listener);
        }
        show("confirm [" + id + "] " + options + ": " + message + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")"));
    }

    @Override
    public void showConfirm(String message, List<MessageBoxLink> links, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, links == null || links.isEmpty() ? null : links.toString(), options, type, listener, buttonNames);
    }

    public boolean hasConfirm(String callBackId) {
        return confirms.containsKey(callBackId);
    }

    /** A person answers the confirmation with the callback id: its plugin (or every plugin) hears confirmCallBack. */
    public boolean confirm(String callBackId, MessageBoxResult result) {
        ConfirmCallBackListener listener = confirms.remove(callBackId);
        if (listener == null) {
            show("no confirmation [" + callBackId + "] is open");
            return false;
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, callBackId, result);
        if (listener.getPlugin() instanceof IFormPlugin) {
            ((IFormPlugin) listener.getPlugin()).confirmCallBack(event);
        } else {
            for (IFormPlugin plugin : new ArrayList<>(plugins)) {
                plugin.confirmCallBack(event);
            }
        }
        return true;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(pageId);
        parameter.setParentFormId(formId);
        shownForms.add(parameter);
        show("show form: " + parameter);
    }

    /** The last form shown with this form id (null when none): the host opens it as the child of this view. */
    public FormShowParameter takeShownForm(String childFormId) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            FormShowParameter parameter = shownForms.get(i);
            if (childFormId.equals(parameter.getFormId()) || childFormId.equals(billFormIdOf(parameter))) {
                shownForms.remove(i);
                return parameter;
            }
        }
        return null;
    }

    private static String billFormIdOf(FormShowParameter parameter) {
        return parameter instanceof kd.bos.list.ListShowParameter ? ((kd.bos.list.ListShowParameter) parameter).getBillFormId() : null;
    }

    /**
     * Empty in this stub, unlike the platform, which shows a loading mask with this text over the
     * page until hideLoading.
     */
    @Override
    public void showLoading(LocaleString text) {
    }

    @Override
    public void hideLoading() {
    }

    // ---- closing

    /** The form closes: beforeClosed on the plugins (a cancel keeps it open); the parent's close callback hears it. */
    @Override
    public void close() {
        if (closed || closing) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        closing = true;
        try {
            for (IFormPlugin plugin : new ArrayList<>(plugins)) {
                plugin.beforeClosed(event);
            }
        } finally {
            closing = false;
        }
        if (event.isCancel()) {
            show("close cancelled");
            return;
        }
        closed = true;
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.pageRelease(new EventObject(this));
        }
        SessionManager.getCurrent().removeView(pageId);
        show("closed " + formId);
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (callBack != null && parentView instanceof FormView) {
            ((FormView) parentView).closedCallBack(callBack, returnData);
        }
    }

    /** A child form closed: the plugin named by its close callback hears closedCallBack with the returned data. */
    public void closedCallBack(CloseCallBack callBack, Object data) {
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        event.setView(this);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin == callBack.getPlugin()
                    || (callBack.getPlugin() == null && plugin.getClass().getName().equals(callBack.getClassName()))) {
                plugin.closedCallBack(event);
            }
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        if (data instanceof java.util.Collection || data instanceof java.util.Map) {
            show("return data: " + data); // what the dialog hands back to the form that opened it
        }
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void setReturnData(Object data) {
        returnData = data;
    }

    @Override
    public List<Object> getActionResult() {
        return new ArrayList<>();
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void sendWebSocketAction(String action, Map<String, Object> params, List<String> pageIds) {
    }

    /**
     * This stub records the download and reads a local .xlsx file, unlike the platform, which has
     * the browser download the file at the url.
     */
    @Override
    public void download(String url) {
        show("download: " + url);
        if (url != null && url.startsWith("file:") && url.endsWith(".xlsx")) {
            // What the person opens: the workbook's sheets.
            try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(
                    new java.io.File(java.net.URI.create(url)))) {
                for (org.apache.poi.ss.usermodel.Sheet sheet : book) {
                    show("  sheet " + sheet.getSheetName() + ": " + (sheet.getLastRowNum() + 1) + " rows, first row "
                            + (sheet.getRow(0) == null ? "empty" : sheet.getRow(0).getLastCellNum() + " cells"));
                }
            } catch (java.io.IOException | org.apache.poi.openxml4j.exceptions.InvalidFormatException e) {
                show("  not a workbook: " + e.getMessage());
            }
        }
    }

    // ---- operations

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** beforeDoOperation on the plugins (a cancel stops it), the operation itself, then afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option, this);
        ListSelectedRowCollection selected = selectedRowsForOperation();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = runOperation(operateKey, operate.getOption(), selected);
        showResult(operateKey, result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result, selected);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    /** The rows an operation runs on: none on a plain form. */
    protected ListSelectedRowCollection selectedRowsForOperation() {
        return new ListSelectedRowCollection();
    }

    /**
     * The operation itself: a plain form closes; an entry operation of the form's metadata adds a row or deletes rows;
     * else the operation plug-ins registered for it run on its data.
     */
    protected OperationResult runOperation(String operateKey, OperateOption option, ListSelectedRowCollection selected) {
        com.alibaba.fastjson.JSONObject entryOp = entryOperation(operateKey);
        if ("close".equals(operateKey)) {
            close();
        } else if (entryOp != null) {
            runEntryOperation(entryOp.getString("type"), entryOp.getString("entry"));
        } else if (model.getDataEntity() != null && !host.Registry.classes("op." + getEntityId() + "." + operateKey).isEmpty()) {
            return kd.bos.servicehelper.operation.OperationServiceHelper.executeOperate(operateKey, getEntityId(),
                    new DynamicObject[] {model.getDataEntity()}, option);
        }
        return new OperationResult();
    }

    /** An entry operation that the form's metadata declares ("operations": {"<key>": {"type": "newentry", "entry": ...}}), or null. */
    protected com.alibaba.fastjson.JSONObject entryOperation(String operateKey) {
        com.alibaba.fastjson.JSONObject meta = kd.bos.entity.EntityMetadataCache.metaOf(formId);
        com.alibaba.fastjson.JSONObject operations = meta == null ? null : meta.getJSONObject("operations");
        return operations == null ? null : operations.getJSONObject(operateKey);
    }

    /** The platform's entry operation types: deleteentry deletes the entry's selected rows, the others add a row to it. */
    protected void runEntryOperation(String type, String entry) {
        if ("deleteentry".equals(type)) {
            model.deleteEntryRows(entry, ((kd.bos.form.control.AbstractGrid) getControl(entry)).getSelectRows());
        } else {
            model.createNewEntryRow(entry);
        }
    }

    protected void showResult(String operateKey, OperationResult result) {
        if (result == null) {
            return;
        }
        StringBuilder line = new StringBuilder("operation " + operateKey + ": " + (result.isSuccess() ? "ok" : "failed"));
        if (result.getMessage() != null && !result.getMessage().isEmpty()
                && !result.getMessage().equals(host.OpHost.errorText(result))) {
            line.append(" - ").append(result.getMessage());
        }
        show(line.toString());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            show("  " + info.getMessage());
        }
    }

    /** The referenced entity of a basedata field, or null. */
    public String refEntityOf(String key) {
        IDataEntityProperty property = model.isDataLoaded() ? model.getProperty(key) : null;
        if (property instanceof DynamicComplexProperty && ((DynamicComplexProperty) property).getComplexType() != null) {
            return ((DynamicComplexProperty) property).getComplexType().getName();
        }
        return property instanceof kd.bos.entity.property.MulBasedataProp
                ? ((kd.bos.entity.property.MulBasedataProp) property).getBaseEntityId() : null;
    }
}
