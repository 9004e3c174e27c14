// Stand-in for the platform's kd.bos.mvc.report.ReportView: its model holds the filter values; a query hands them as FilterInfo to the
// report form plugins (verifyQuery, beforeQuery) and to the report data plugin, whose DataSet rows become the report list's
// rows (processRowData, afterQuery); the plugins' cell style rules are shown. A report whose data plugin is not in this code
// base may be given the rows it would return (setGivenRows).
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView implements IReportView {
    public static final String LIST_KEY = "reportlistap";
    private ReportQueryParam queryParam = new ReportQueryParam();
    private AbstractReportListDataPlugin dataPlugin;
    private DynamicObjectCollection givenRows;

    public ReportView(FormShowParameter showParameter) {
        super(showParameter);
    }

    public void setDataPlugin(AbstractReportListDataPlugin dataPlugin) {
        this.dataPlugin = dataPlugin;
    }

    /** Rows standing for a data plugin that is not in this code base (the host's script gives them). */
    public void setGivenRows(DynamicObjectCollection givenRows) {
        this.givenRows = givenRows;
    }

    public boolean hasDataPlugin() {
        return dataPlugin != null;
    }

    @Override
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public ReportList getReportList() {
        return getControl(LIST_KEY);
    }

    /** The filter values of the model, as the query's FilterInfo (a multi-select left empty gives no value). */
    private FilterInfo filterInfo() {
        FilterInfo filter = new FilterInfo();
        DynamicObject data = model.getDataEntity();
        if (data != null) {
            for (kd.bos.dataentity.metadata.IDataEntityProperty property : data.getDataEntityType().getProperties()) {
                if (!(property instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty)) {
                    filter.addFilterItem(property.getName(), data.get(property)); // a field left empty holds its default
                }
            }
            for (Map.Entry<String, Object> value : data.getDataStorage().getValues().entrySet()) {
                Object v = value.getValue();
                filter.addFilterItem(value.getKey(), v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty() ? null : v);
            }
        }
        return filter;
    }

    /** Runs the query; the rows of the report list, or null when a plugin stops it or there is no data plugin. */
    public DynamicObjectCollection query() {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filterInfo());
        param.getCustomParam().putAll(queryParam.getCustomParam());
        queryParam = param;
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) plugin).verifyQuery(param)) {
                show("query stopped");
                return null;
            }
        }
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).beforeQuery(param);
            }
        }
        List<kd.bos.report.events.CellStyleRule> styleRules = new ArrayList<>();
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).setCellStyleRules(styleRules);
            }
        }
        for (kd.bos.report.events.CellStyleRule rule : styleRules) {
            show("cell style " + rule);
        }
        if (dataPlugin == null && givenRows == null) {
            show("no report data plugin for " + formId);
            return null;
        }
        ReportList list = getReportList();
        DynamicObjectCollection rows = givenRows;
        if (dataPlugin == null) {
            show("no report data plugin for " + formId + ": the given rows stand for its rows");
        } else {
            dataPlugin.setQueryParam(param);
            try {
                // The platform asks for the columns after the query (a data plugin may build its columns from the query).
                try (DataSet dataSet = dataPlugin.query(param, null)) {
                    rows = toRows(dataSet);
                }
                list.setColumns(dataPlugin.getColumns(new ArrayList<AbstractReportColumn>()));
            } catch (RuntimeException e) {
                throw e;
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
        }
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).processRowData(LIST_KEY, rows, param);
            }
        }
        list.setRows(rows);
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).afterQuery(param);
            }
        }
        return rows;
    }

    @Override
    public void refresh() {
        query();
    }

    /** The DataSet's rows as objects of one type holding its fields. */
    private static DynamicObjectCollection toRows(DataSet dataSet) {
        DynamicObjectType type = new DynamicObjectType("reportrow");
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        if (dataSet == null) {
            return rows;
        }
        String[] names = dataSet.getRowMeta().getFieldNames();
        for (String name : names) {
            type.registerProperty(name, Object.class, null, false);
        }
        for (Row row : dataSet) {
            DynamicObject object = new DynamicObject(type);
            for (String name : names) {
                object.set(name, row.get(name));
            }
            rows.add(object);
        }
        return rows;
    }

    /** The fields of the rows, in order. */
    public static List<String> fieldNames(DynamicObjectCollection rows) {
        List<String> names = new ArrayList<>();
        DynamicObjectType type = rows.getDynamicObjectType();
        if (type != null) {
            for (kd.bos.dataentity.metadata.IDataEntityProperty property : type.getProperties()) {
                names.add(property.getName());
            }
        }
        return names;
    }
}
