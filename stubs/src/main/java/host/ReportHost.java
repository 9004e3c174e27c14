// Part of the stand-in platform's host: runs a report query as a person would from the report's filter panel.
//   public static void step(com.alibaba.fastjson.JSONObject step) runs {"report": formId, "filter": {field: value, ...}}:
//   it opens the report form with its plugins (host.Registry "form." + formId) and data plugin ("report." + formId), enters
//   the filter values into the filter model (a reference by id, several references as an array of ids), runs the query
//   (FilterInfo from the filter model; verifyQuery, beforeQuery, the data plugin's query, processRowData, afterQuery) and
//   prints the rows through host.Out. The report stays open as FormHost's current view (cells can be clicked after).
//   A report whose data plugin is not in this code base may be given its list rows: {"report": ..., "rows": [{...}]}.
//   "params" and "app" are the show parameters of the report form, as on an open step (e.g. the outsourcing variant).
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class ReportHost {
    private ReportHost() {
    }

    public static void step(JSONObject step) {
        String formId = step.getString("report");
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(formId);
        FormHost.showParameters(parameter, step);
        ReportView view = new ReportView(parameter);
        view.setDataPlugin(FormHost.dataPlugin(formId));
        List<IFormPlugin> plugins = new ArrayList<>();
        for (String className : Registry.classes("form." + formId)) {
            plugins.add((IFormPlugin) Registry.create(className));
        }
        FormHost.push(view);
        DynamicObjectCollection rows = null;
        try {
            if (!view.open(plugins)) {
                return;
            }
            JSONObject filter = step.getJSONObject("filter");
            if (filter != null) {
                for (Map.Entry<String, Object> value : filter.entrySet()) {
                    enter(view, value.getKey(), value.getValue());
                }
            }
            view.getFormModel().drainChanges();
            if (step.getJSONArray("rows") != null) {
                view.setGivenRows(givenRows(step.getJSONArray("rows")));
            }
            rows = view.query();
        } finally {
            FormHost.print();
        }
        if (rows != null) {
            print(formId, rows);
        }
    }

    private static void print(String formId, DynamicObjectCollection rows) {
        Out.println("  report " + formId + ": " + rows.size() + " rows");
        List<String> fields = ReportView.fieldNames(rows);
        for (int i = 0; i < rows.size(); i++) {
            StringBuilder line = new StringBuilder("  " + (i + 1) + ":");
            for (String field : fields) {
                Object cell = rows.get(i).get(field);
                if (cell != null && !"".equals(cell)) {
                    line.append(' ').append(field).append('=').append(Values.print(cell));
                }
            }
            Out.println(line.toString());
        }
    }

    /** The script's rows of a report whose data plugin is elsewhere ({"rows": [{field: value}, ...]}), or of a picker closing. */
    static DynamicObjectCollection givenRows(JSONArray given) {
        DynamicObjectType type = new DynamicObjectType("reportrow");
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Object item : given) {
            DynamicObject row = new DynamicObject(type);
            for (Map.Entry<String, Object> value : ((JSONObject) item).entrySet()) {
                if (type.getProperty(value.getKey()) == null) {
                    type.registerProperty(value.getKey(), Object.class, null, false);
                }
                row.set(value.getKey(), FormHost.plain(value.getValue()));
            }
            rows.add(row);
        }
        return rows;
    }

    /** A filter value as the filter panel holds it; an array of ids becomes the referenced objects. */
    private static void enter(ReportView view, String field, Object value) {
        if (!(value instanceof JSONArray)) {
            view.getModel().setValue(field, FormHost.plain(value));
            return;
        }
        String target = view.refEntityOf(field);
        DynamicObjectCollection refs = new DynamicObjectCollection(new DynamicObjectType(target == null ? field : target), null);
        for (Object id : (JSONArray) value) {
            DynamicObject ref = target == null ? null : BusinessDataServiceHelper.loadSingle(FormHost.plain(id), target);
            if (ref == null) {
                ref = new DynamicObject(refs.getDynamicObjectType(), FormHost.plain(id));
            }
            refs.add(ref);
        }
        view.getModel().getDataEntity().getDataStorage().getValues().put(field, refs);
    }
}
