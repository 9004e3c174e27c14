// Part of the stand-in platform's host: runs the form steps of a script on the forms a person would open.
//   public static void step(com.alibaba.fastjson.JSONObject step) runs one step; FormHost keeps the open views (the current one
//   on top). Steps:
//   {"open": formId, "pk": 1, "type": "bill|list|form|report|tree", "params": {...}, "app": appId} (custom parameters, text
//   stays text; "app" is the app the form is opened from; a form that the current view showed opens as its child, with that
//   show parameter, and so does one opened with "child": true, whose "callback" is the close callback's action id that the
//   opening form's first plug-in hears, e.g. a lot picker's; a list lists params.billFormId, else formId),
//   {"set": field, "value": v, "row": 0} (refused on a field the form locked),
//   {"click": key, "row": 0} (a grid row or an entry field's cell; with "field", a hyperlink or report cell; on "treeview",
//   the node "node"; on a tab control, the tab page "node"),
//   {"item": toolbar item, "op": operation}, {"op": key, "option": {...}}, {"confirm": callbackId, "result": "Yes"},
//   {"close": true, "returnData"?: {...}} (a dialog hands the data back; an array of rows comes back as data objects, a
//   picker's rows), {"select": [ids or rows], "entry": entry} (on a list, entry ids; with a bill list control's key, bill
//   ids), {"addRow": entry}, {"deleteRow": entry, "row": 0}, {"search": text} (a list's search box),
//   {"event": name, "control": key, "args": text or JSON} (a custom control raises its own event, e.g. a gantt's "selectTask"),
//   {"expand": node id} (a list's tree node is expanded: its children show).
//   After each step it prints the model's changed values, the locks that changed, the messages, confirmations and forms
//   shown, through host.Out. Plugins come from host.Registry.classes("form." + formId), created by class name as the
//   platform does from metadata.
package host;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

public final class FormHost {
    private static final Deque<FormView> VIEWS = new ArrayDeque<>();
    private static final long PROGRESS_LIMIT_MS = 60000;
    private static final long PROGRESS_IDLE_MS = 10000;

    private FormHost() {
    }

    /** Forgets the open views (a new script starts). */
    public static synchronized void reset() {
        VIEWS.clear();
    }

    /** The current view, or null. */
    public static synchronized FormView current() {
        return VIEWS.peek();
    }

    public static synchronized void step(JSONObject step) {
        try {
            if (step.containsKey("open")) {
                open(step);
            } else if (VIEWS.isEmpty()) {
                Out.println("  no form is open");
            } else {
                act(VIEWS.peek(), step);
            }
        } finally {
            print();
        }
    }

    // ---- open

    private static void open(JSONObject step) {
        String formId = step.getString("open");
        String type = step.getString("type");
        if (type == null && step.get("pk") != null) {
            type = "bill";
        }
        List<IFormPlugin> plugins = new ArrayList<>();
        for (String className : Registry.classes("form." + formId)) {
            IFormPlugin plugin = (IFormPlugin) Registry.create(className);
            plugins.add(plugin);
            if (type == null) {
                type = plugin instanceof AbstractReportFormPlugin ? "report"
                        : plugin instanceof AbstractListPlugin ? "list" : plugin instanceof AbstractBillPlugIn ? "bill" : null;
            }
        }
        FormView parent = VIEWS.peek();
        JSONObject params = step.getJSONObject("params");
        FormShowParameter parameter = parent == null ? null : parent.takeShownForm(formId);
        if (parameter == null && parent != null && params != null && params.getString("billFormId") != null) {
            parameter = parent.takeShownForm(params.getString("billFormId"));
        }
        if (parameter == null) {
            parameter = newParameter(formId, type == null ? (step.get("pk") != null ? "bill" : "form") : type, step.get("pk"));
            if (parameter instanceof ListShowParameter && params != null && params.getString("billFormId") != null) {
                ((ListShowParameter) parameter).setBillFormId(params.getString("billFormId"));
            }
        } else if (step.get("pk") != null && parameter instanceof BillShowParameter) {
            ((BillShowParameter) parameter).setPkId(plain(step.get("pk")));
        }
        showParameters(parameter, step);
        if (Boolean.TRUE.equals(step.getBoolean("child")) && parent != null && parameter.getParentPageId() == null) {
            // a form that a page without plug-ins here shows (e.g. the split page's progress form)
            parameter.setParentPageId(parent.getPageId());
            if (step.getString("callback") != null && !parent.getPlugins().isEmpty()) {
                parameter.setCloseCallBack(new CloseCallBack(parent.getPlugins().get(0), step.getString("callback")));
            }
        }
        // One form id carries both its bill plugins and its list plugins: a list view runs only the list plugins.
        if (parameter instanceof ListShowParameter || "list".equals(type) || "tree".equals(type)) {
            plugins.removeIf(plugin -> !(plugin instanceof AbstractListPlugin));
        } else {
            plugins.removeIf(plugin -> plugin instanceof AbstractListPlugin);
        }
        FormView view = newView(parameter, type);
        if (parameter.getParentPageId() != null && parent != null) {
            view.setParentView(parent);
        }
        if (view instanceof ReportView) {
            ((ReportView) view).setDataPlugin(dataPlugin(formId));
        }
        Out.println("  opened " + formId + " (" + view.getClass().getSimpleName() + ", " + plugins.size() + " plugins)");
        VIEWS.push(view);
        view.open(plugins);
    }

    /** A step's show parameters: "params" (custom parameters) and "app", the app the form is opened from. */
    static void showParameters(FormShowParameter parameter, JSONObject step) {
        JSONObject params = step.getJSONObject("params");
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                // the opener's text stays text (a date text too), as it does in the platform's custom parameters
                Object value = param.getValue();
                parameter.setCustomParam(param.getKey(), value instanceof String ? value : plain(value));
            }
        }
        if (step.getString("app") != null) {
            parameter.setAppId(step.getString("app"));
        }
    }

    static AbstractReportListDataPlugin dataPlugin(String formId) {
        List<String> classes = Registry.classes("report." + formId);
        return classes.isEmpty() ? null : (AbstractReportListDataPlugin) Registry.create(classes.get(0));
    }

    private static FormShowParameter newParameter(String formId, String type, Object pk) {
        FormShowParameter parameter;
        if ("list".equals(type) || "tree".equals(type)) {
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId(formId);
            parameter = list;
        } else if ("report".equals(type)) {
            parameter = new ReportShowParameter();
        } else if ("bill".equals(type)) {
            BillShowParameter bill = new BillShowParameter();
            bill.setPkId(plain(pk));
            bill.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
            parameter = bill;
        } else {
            parameter = new FormShowParameter();
        }
        parameter.setFormId(formId);
        return parameter;
    }

    private static FormView newView(FormShowParameter parameter, String type) {
        if (parameter instanceof ListShowParameter || "list".equals(type) || "tree".equals(type)) {
            return new ListView(parameter);
        }
        if (parameter instanceof ReportShowParameter || "report".equals(type)) {
            return new ReportView(parameter);
        }
        if (parameter instanceof BillShowParameter || "bill".equals(type)) {
            return new BillView(parameter);
        }
        return new FormView(parameter);
    }

    /** Makes a view opened elsewhere (a report) the current one. */
    static synchronized void push(FormView view) {
        VIEWS.push(view);
    }

    // ---- act on the current view

    private static void act(FormView view, JSONObject step) {
        Integer row = step.getInteger("row");
        if (step.containsKey("set")) {
            set(view, step.getString("set"), plain(step.get("value")), row);
        } else if (step.containsKey("click")) {
            click(view, step.getString("click"), row, step.containsKey("node") ? step.getString("node") : step.getString("field"));
        } else if (step.containsKey("item")) {
            item(view, step.getString("item"), step.getString("op"));
        } else if (step.containsKey("op")) {
            view.invokeOperation(step.getString("op"), option(step.getJSONObject("option")));
        } else if (step.containsKey("confirm")) {
            FormView asking = view;
            for (FormView open : VIEWS) {
                if (open.hasConfirm(step.getString("confirm"))) {
                    asking = open;
                    break;
                }
            }
            asking.confirm(step.getString("confirm"), MessageBoxResult.of(step.getString("result")));
        } else if (step.containsKey("close")) {
            Object data = step.get("returnData");
            if (data instanceof JSONArray && !((JSONArray) data).isEmpty() && ((JSONArray) data).get(0) instanceof JSONObject) {
                data = ReportHost.givenRows((JSONArray) data); // a picker's rows, handed back as data objects
            }
            if (data != null) {
                view.returnDataToParent(data); // what the person entered in a dialog, handed back
            }
            view.close();
        } else if (step.containsKey("select")) {
            select(view, step.getJSONArray("select"), step.getString("entry"));
        } else if (step.containsKey("addRow")) {
            view.getModel().createNewEntryRow(step.getString("addRow"));
        } else if (step.containsKey("deleteRow")) {
            view.getModel().deleteEntryRow(step.getString("deleteRow"), row == null ? 0 : row);
        } else if (step.containsKey("event")) { // a custom control's front end raises an event, e.g. the gantt control's selectTask
            Object args = step.get("args");
            ((kd.bos.ext.form.control.CustomControl) view.getControl(step.getString("control"))).customEvent(step.getString("event"),
                    args == null || args instanceof String ? (String) args : com.alibaba.fastjson.JSON.toJSONString(args));
        } else if (step.containsKey("expand") && view instanceof ListView) {
            ((ListView) view).expandNode(step.getString("expand"));
        } else if (step.containsKey("search") && view instanceof ListView) {
            ((ListView) view).search(step.getString("search"));
        } else {
            Out.println("  unknown form step: " + step.toJSONString());
        }
    }

    /** A person enters a value; on a reference field with F7 listeners the selection list's events come first. */
    private static void set(FormView view, String field, Object value, Integer row) {
        AbstractFormDataModel model = view.getFormModel();
        Control control = view.getControls().get(field);
        String entry = entryOf(view, field);
        if (entry != null && row != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        if (view.isLocked(field, row == null ? 0 : row)) {
            Out.println("  " + field + ": locked, the value is refused");
            return;
        }
        kd.bos.dataentity.metadata.IDataEntityProperty prop = model.getDataEntityType().getProperties().get(field);
        if (value instanceof Long && prop != null && prop.getPropertyType() == Integer.class) {
            value = ((Long) value).intValue(); // a whole number typed into an integer field
        }
        if (control instanceof BasedataEdit && ((BasedataEdit) control).hasBeforeF7SelectListeners()) {
            String target = view.refEntityOf(field);
            BeforeF7SelectEvent f7 = ((BasedataEdit) control).beforeF7Select(row == null ? 0 : row, target);
            List<QFilter> filters = new ArrayList<>();
            if (f7.getFormShowParameter() instanceof ListShowParameter) {
                filters.addAll(((ListShowParameter) f7.getFormShowParameter()).getListFilterParameter().allFilters());
            }
            filters.addAll(f7.getCustomQFilters());
            Out.println("  F7 " + field + (f7.isCancel() ? ": cancelled" : filters.isEmpty() ? "" : ": filter " + filters));
            if (f7.isCancel()) {
                return;
            }
            if (!listed(target, filters, value)) {
                Out.println("  F7 " + field + ": " + value + " is not in the selection list");
                return;
            }
        }
        if (!view.postBack(field, value, row == null ? 0 : row)) {
            Out.println("  " + field + ": the value is refused");
            return;
        }
        if (row == null) {
            model.setValue(field, value);
        } else {
            model.setValue(field, value, row);
        }
    }

    /**
     * Does the selection list (the target's rows passing the filters) hold the id (each id of a multi-select)? Unknown
     * targets hold every value.
     */
    private static boolean listed(String target, List<QFilter> filters, Object id) {
        if (id instanceof java.util.Collection) { // a multi-select value: each of its ids
            for (Object one : (java.util.Collection<?>) id) {
                if (!listed(target, filters, plain(one))) {
                    return false;
                }
            }
            return true;
        }
        if (target == null || !(id instanceof Number) || filters.isEmpty()) {
            return true;
        }
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter("id", "=", id));
        try {
            return QueryServiceHelper.exists(target, all.toArray(new QFilter[0]));
        } catch (RuntimeException e) {
            Out.println("  F7 filter not evaluated: " + e.getMessage());
            return true;
        }
    }

    private static String entryOf(FormView view, String field) {
        if (!view.getFormModel().isDataLoaded()) {
            return null;
        }
        kd.bos.dataentity.metadata.IDataEntityProperty property = view.getModel().getProperty(field);
        if (property == null || property.getParent() == null
                || property.getParent() == view.getModel().getDataEntity().getDataEntityType()) {
            return null;
        }
        return property.getParent().getName();
    }

    /** A person clicks a control: a button or field, a grid row (or a hyperlink cell with "field"), a tree node. */
    private static void click(FormView view, String key, Integer row, String field) {
        if (view instanceof ListView && "treeview".equals(key)) {
            ((ListView) view).treeNodeClick(field);
            return;
        }
        if (view instanceof ListView && "billlistap".equals(key) && field != null) {
            ((ListView) view).hyperLinkClick(field, row == null ? 0 : row);
            return;
        }
        Control control = view.getControls().get(key);
        if (control == null) {
            Out.println("  nothing listens to a click on " + key);
            return;
        }
        if (control instanceof ReportList && field != null) {
            ((ReportList) control).cellClick(field, row == null ? 0 : row);
        } else if (control instanceof AbstractGrid && field != null) {
            ((AbstractGrid) control).hyperLinkClick(field, row == null ? 0 : row);
        } else if (control instanceof AbstractGrid && row != null) {
            view.getFormModel().setEntryCurrentRowIndex(key, row);
            ((AbstractGrid) control).rowClick(row);
        } else if (control instanceof TreeView) {
            ((TreeView) control).treeNodeClick(null, field);
        } else if (control instanceof kd.bos.form.container.Tab && field != null) {
            ((kd.bos.form.container.Tab) control).activeTab(field);
        } else if (row != null && entryOf(view, key) != null) { // a field's cell on an entry row: that row becomes current
            view.getFormModel().setEntryCurrentRowIndex(entryOf(view, key), row);
            if (!control.click()) {
                Out.println("  nothing listens to a click on " + key);
            }
        } else if (!control.click()) {
            Out.println("  nothing listens to a click on " + key);
        }
    }

    /** A person clicks a toolbar item; with "op", the item's operation runs after the item click events. */
    private static void item(FormView view, String itemKey, String op) {
        boolean heard = false;
        for (Control control : new ArrayList<>(view.getControls().values())) {
            if (control instanceof Toolbar && ((Toolbar) control).hasItemClickListeners()) {
                heard = true;
                if (!((Toolbar) control).itemClick(itemKey, op == null ? "" : op)) {
                    return;
                }
            }
        }
        if (op != null) {
            view.invokeOperation(op);
        } else if (!heard) {
            Out.println("  nothing listens to toolbar item " + itemKey);
        }
    }

    private static void select(FormView view, JSONArray values, String entry) {
        List<Object> picked = new ArrayList<>();
        for (Object value : values) {
            picked.add(plain(value));
        }
        if (view instanceof ListView && entry == null) {
            ((ListView) view).select(picked);
            return;
        }
        if (view instanceof ListView) {
            ((ListView) view).selectEntries(entry, picked);
            return;
        }
        if (entry != null && view.getControl(entry) instanceof kd.bos.list.BillList) {
            // a bill list embedded in a form (a picker): its rows by bill id
            kd.bos.entity.datamodel.ListSelectedRowCollection selected = new kd.bos.entity.datamodel.ListSelectedRowCollection();
            for (Object pk : picked) {
                selected.add(new kd.bos.entity.datamodel.ListSelectedRow(pk));
            }
            ((kd.bos.list.BillList) view.getControls().get(entry)).setSelectedRows(selected);
            return;
        }
        int[] rows = new int[picked.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ((Number) picked.get(i)).intValue();
        }
        if (entry == null) {
            Out.println("  select: name the entry (\"entry\")");
            return;
        }
        AbstractGrid grid = view.getGrid(entry);
        grid.selectRows(rows, rows.length == 0 ? -1 : rows[0]);
        if (rows.length > 0) {
            view.getFormModel().setEntryCurrentRowIndex(entry, rows[0]);
        }
    }

    private static OperateOption option(JSONObject values) {
        OperateOption option = OperateOption.create();
        if (values != null) {
            for (Map.Entry<String, Object> value : values.entrySet()) {
                option.setVariableValue(value.getKey(), String.valueOf(value.getValue()));
            }
        }
        return option;
    }

    /** A script value as the platform holds it: whole numbers as Long, decimals as BigDecimal, dates as Date. */
    static Object plain(Object value) {
        if (value instanceof String && Values.parseDate((String) value) != null) {
            return Values.parseDate((String) value);
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        return value;
    }

    // ---- print

    /** Ticks running progress bars, then prints each open view's changes and what it showed; closed views are dropped. */
    static void print() {
        printViews();
        for (FormView view : new ArrayList<>(VIEWS)) {
            tickProgress(view);
        }
        printViews();
    }

    private static void printViews() {
        List<FormView> all = new ArrayList<>(VIEWS);
        java.util.Collections.reverse(all);
        for (FormView view : all) {
            for (String change : view.getFormModel().drainChanges()) {
                Out.println("  " + view.getFormId() + ": " + change);
            }
            for (String line : view.drainShown()) {
                Out.println("  " + line);
            }
            for (String line : view.drainLocks()) {
                Out.println("  " + line);
            }
            if (view.isClosed()) {
                VIEWS.remove(view);
            }
        }
    }

    /**
     * The page polls a running progress bar until a listener stops it or the form closes; a person gives up on a bar that
     * shows no change for a while (bounded in time).
     */
    private static void tickProgress(FormView view) {
        for (Control control : new ArrayList<>(view.getControls().values())) {
            if (!(control instanceof ProgressBar) || !((ProgressBar) control).isRunning()) {
                continue;
            }
            ProgressBar bar = (ProgressBar) control;
            long now = System.currentTimeMillis();
            long end = now + PROGRESS_LIMIT_MS;
            long changed = now;
            String last = null;
            while (bar.isRunning() && !view.isClosed() && now < end && now - changed < PROGRESS_IDLE_MS) {
                bar.tick();
                StringBuilder seen = new StringBuilder(bar.getPercent() + "|" + bar.getPercentText());
                for (Control shown : new ArrayList<>(view.getControls().values())) {
                    seen.append('|').append(shown.getState().get("text"));
                }
                now = System.currentTimeMillis();
                if (!seen.toString().equals(last)) {
                    last = seen.toString();
                    changed = now;
                }
                if (bar.isRunning() && !view.isClosed()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            Out.println("  progress " + bar.getKey() + ": " + bar.getPercent() + "%"
                    + (bar.getPercentText() == null ? "" : " " + bar.getPercentText()) + (bar.isRunning() && !view.isClosed() ? " (still running)" : ""));
        }
    }
}
