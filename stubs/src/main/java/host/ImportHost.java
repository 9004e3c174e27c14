// Part of the stand-in platform's host: a data import the way the platform's import engine runs it, from the rows it has
//   read off the uploaded sheet: {"import": "<formId>", "rows": [{field: value, "<entry>": [{...}], "<ref>": {"number": n}}]}.
//   The import plug-ins registered as import.<formId> (the engine's own, BatchImportPlugin) resolve the sheet first; then the
//   form's plug-ins hear initImportData with all rows and beforeImportData row by row; a row they do not cancel becomes a
//   new object (a reference by its "id", else by its "number"; an "option" {"importtype": "override"} updates the stored row of
//   that number), the form's model holds it while afterImportData runs, and unless cancelled it is saved through "save".
//   Prints each row's result. The rows reach the plug-ins as the engine's own maps (a reference's fields as a HashMap, an
//   entry's rows as JSON objects), not as the script's JSON objects.
package host;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class ImportHost {
    private ImportHost() {
    }

    @SuppressWarnings("unchecked")
    public static void step(JSONObject step) throws ReflectiveOperationException {
        String formId = step.getString("import");
        for (String className : Registry.classes("import." + formId)) {
            Object engine = Registry.create(className);
            if (engine instanceof BatchImportPlugin) {
                Method resolve = BatchImportPlugin.class.getDeclaredMethod("resolveExcel");
                resolve.setAccessible(true);
                resolve.invoke(engine);
            }
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(OperationStatus.ADDNEW);
        BillView view = new BillView(parameter);
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        for (String className : Registry.classes("form." + formId)) {
            IFormPlugin plugin = (IFormPlugin) Registry.create(className);
            if (plugin instanceof AbstractFormPlugin && !(plugin instanceof AbstractListPlugin)) {
                plugin.setView(view);
                plugins.add((AbstractFormPlugin) plugin);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        JSONArray given = step.getJSONArray("rows");
        for (int i = 0; given != null && i < given.size(); i++) {
            rows.add((Map<String, Object>) sheetValue(given.getJSONObject(i)));
        }
        Map<String, Object> option = step.getJSONObject("option") == null ? new LinkedHashMap<>()
                : step.getJSONObject("option");
        InitImportDataEventArgs init = new InitImportDataEventArgs(view, rows);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.initImportData(init);
        }
        for (int i = 0; i < rows.size(); i++) {
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(view, rows.get(i), option);
            for (AbstractFormPlugin plugin : plugins) {
                plugin.beforeImportData(before);
            }
            DynamicObject obj = before.isCancel() ? null
                    : stored(formId, rows.get(i), String.valueOf(option.get("importtype")));
            if (obj != null) {
                fill(obj, rows.get(i));
                view.getFormModel().setDataEntity(obj);
                for (int p = 0; before.isFireAfterImportData() && p < plugins.size(); p++) {
                    plugins.get(p).afterImportData(before);
                }
            }
            if (before.isCancel()) { // by beforeImportData, or by afterImportData
                Out.println("  row " + (i + 1) + ": cancelled: " + String.join(" ", before.getCancelMessages()));
                continue;
            }
            OperationResult result = OperationServiceHelper.executeOperate("save", formId, new DynamicObject[] {obj},
                    OperateOption.create());
            if (result.isSuccess()) {
                Out.println("  row " + (i + 1) + ": imported " + obj.getPkValue());
            } else {
                Out.println("  row " + (i + 1) + ": not saved: " + OpHost.errorText(result).replace('\n', ' '));
            }
        }
    }

    /** An override import ("importtype" override or overridenew) updates the stored row of the same number; else a new object. */
    private static DynamicObject stored(String formId, Map<String, Object> row, String importType) {
        String key = row.containsKey("billno") ? "billno" : "number";
        if (importType.startsWith("override") && row.get(key) != null) {
            DynamicObject[] found = BusinessDataServiceHelper.load(formId, "id",
                    new QFilter[] {new QFilter(key, "=", String.valueOf(row.get(key)))});
            if (found.length > 0) {
                return BusinessDataServiceHelper.loadSingle(found[0].getPkValue(), formId);
            }
        }
        return BusinessDataServiceHelper.newDynamicObject(formId);
    }

    /**
     * A sheet value as the engine hands it: a row or a reference's fields as a HashMap; an entry's rows as a JSONArray of
     * JSONObjects, which the plug-ins may change in place (a resolved reference's id) before the row is saved.
     */
    private static Object sheetValue(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), sheetValue(e.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            return JSON.parseArray(JSON.toJSONString(value));
        }
        return value;
    }

    /** A row's values onto the object: entries row by row, references by their id or number. */
    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject obj, Map<String, Object> row) {
        for (Map.Entry<String, Object> value : row.entrySet()) {
            String field = value.getKey();
            if (value.getValue() instanceof Collection) {
                DynamicObjectCollection entries = obj.getDynamicObjectCollection(field);
                for (Object item : (Collection<?>) value.getValue()) {
                    fill(entries.addNew(), (Map<String, Object>) item);
                }
            } else if (value.getValue() instanceof Map) {
                obj.set(field, refId(obj.getDataEntityType().getProperty(field), (Map<?, ?>) value.getValue()));
            } else {
                obj.set(field, FormHost.plain(value.getValue()));
            }
        }
    }

    private static Object refId(DynamicProperty property, Map<?, ?> ref) {
        if (ref.get("id") != null) {
            return Values.toLong(ref.get("id"));
        }
        if (!(property instanceof BasedataProp) || ref.get("number") == null) {
            return null;
        }
        DynamicObject target = QueryServiceHelper.queryOne(((BasedataProp) property).getBaseEntityId(), "id",
                new QFilter[] {new QFilter("number", "=", String.valueOf(ref.get("number")))});
        return target == null ? null : target.getLong("id");
    }
}
