package kd.bd.mpdm.formplugin.gantt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import host.DataStore;
import kd.bos.context.RequestContext;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * Test helper: the gantt list of a bill form over the store filled from a test script, opened through the stand-in's own
 * event order behind the licence check (the plugin's preOpenForm does nothing here), and the text of what the gantt shows.
 */
class GanttPage {

    /** Each page has a user of its own, so saved user settings do not carry over. */
    private static long user = 100;

    final ListView view;

    final GanttFormTplPlugin plugin = new BehindLicence();

    GanttPage(String billFormId) {
        this(script(), billFormId);
    }

    GanttPage(JSONObject script, String billFormId) {
        DataStore.reset();
        DataStore.get().fill(script);
        RequestContext context = new RequestContext();
        context.setCurrUserId(++user);
        RequestContext.set(context);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("mpdm_gantt_list");
        parameter.setBillFormId(billFormId);
        parameter.getListFilterParameter().setQFilters(schemeAndModel());
        view = new ListView(parameter);
        view.open(Collections.<IFormPlugin>singletonList(plugin));
        settle();
        view.drainShown();
    }

    /** Searches (the list's filters) with the view scheme and data model of the test data, and the given filters. */
    GanttPage search(QFilter... filters) {
        List<QFilter> all = schemeAndModel();
        all.addAll(Arrays.asList(filters));
        ((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().setQFilters(all);
        view.refresh();
        return settle();
    }

    /** What the page showed since last asked, less the list's own rows line (the gantt lists no bills). */
    List<String> shown() {
        List<String> shown = view.drainShown();
        shown.removeIf(line -> line.startsWith("list "));
        return shown;
    }

    /** The view scheme and data model of the test data. */
    private static List<QFilter> schemeAndModel() {
        return new ArrayList<>(Arrays.asList(new QFilter("viewscheme.id", "=", 21L), new QFilter("ganttentity.id", "=", 31L)));
    }

    GanttPage event(String name, String args) {
        ((CustomControl) view.getControl("ganttctl")).customEvent(name, args);
        return settle();
    }

    GanttPage click(String key) {
        view.getControl(key).click();
        return settle();
    }

    GanttPage item(String key) {
        ((Toolbar) view.getControl("toolbarap1")).itemClick(key, "");
        return settle();
    }

    /** What was last sent to the gantt control, as JSON. */
    JSONObject sent() {
        Object data = ((CustomControl) view.getControl("ganttctl")).getData();
        return data == null ? null : (JSONObject) JSON.toJSON(data);
    }

    /**
     * The rows of a plan area, one a line, indented by level: the row name, then the bars hung on
     * the row as "title start~end".
     */
    static String rows(JSONObject pageData) {
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
        StringBuilder text = new StringBuilder();
        JSONArray tasks = pageData.getJSONArray("taskDataList");
        for (Object item : pageData.getJSONArray("dataList")) {
            JSONObject row = (JSONObject) item;
            if (!"normal".equals(row.getString("rowType"))) {
                continue;
            }
            for (int i = 0; i < row.getIntValue("level"); i++) {
                text.append("  ");
            }
            text.append(row.getString("name"));
            for (Object t : tasks) {
                JSONObject task = (JSONObject) t;
                if (row.getString("id").equals(task.getString("groupId"))) {
                    text.append(" | ").append(task.getString("title")).append(' ')
                            .append(format.format(new Date(task.getLongValue("startDate")))).append('~')
                            .append(format.format(new Date(task.getLongValue("endDate"))));
                }
            }
            text.append('\n');
        }
        return text.toString();
    }

    /** The gantt caches its build in the background; give those tasks time to finish. */
    private GanttPage settle() {
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return this;
    }

    /** The gantt's plugin behind its licence check: the tests begin after it. */
    private static class BehindLicence extends GanttFormTplPlugin {
        @Override
        public void preOpenForm(PreOpenFormEventArgs e) {
        }
    }

    /** The test script: two hangars and three resource plans with their gantt configuration. */
    static JSONObject script() {
        return JSON.parseObject(read(), Feature.OrderedField);
    }

    static String read() {
        try (InputStream in = GanttPage.class.getResourceAsStream("/gantt/gantt.json")) {
            byte[] bytes = new byte[in.available()];
            int n = 0;
            while (n < bytes.length) {
                n += in.read(bytes, n, bytes.length - n);
            }
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
