// Part of the stand-in platform's host: the program's start. Runs a script (its format: see the README):
// resets the platform's in-memory state, fills the store from each part's preset data (mpdm-preset.json) and from
// "data", runs "sql" on the embedded database, boots the app through its starter, then runs each step the
// way a person or the platform would and prints what they would see. Optional keys: "context" {"userId", "orgId"} for
// the request context, and "parameters" {"<form or app id>": {"<parameter>": value}} for the bill and app parameters,
// "cache" {"<region>": {"<key>": value}} for what other apps left in the distributed cache. A service step's argument
// {"entity": e, "id": n} stands for that store row (with "entry", its entry rows); a date string in a map argument is a
// Date. Step kinds: see the README; also {"taskClick": true} (TaskHost), {"import": formId, "rows": [...]} (ImportHost).
package host;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.framework.lifecycle.Service;
import kd.bos.id.ID;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public final class Host {
    private static final String STARTER = "kd.bd.mpdm.mservice.MpdmNodeAppServiceStarter";
    private static final String PRESET = "mpdm-preset.json";
    private static final String[] FORM_STEPS = {"open", "set", "click", "item", "op", "confirm", "close", "select",
        "addRow", "deleteRow", "search", "event", "expand"};

    private Host() {
    }

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: host <script.json>");
            System.exit(2);
        }
        run(args[0]);
        System.exit(0);
    }

    /** Runs the script file and returns what it printed. */
    public static String run(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return run(in);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }

    /** Runs the script and returns what it printed. */
    public static synchronized String run(InputStream in) {
        JSONObject script = JSON.parseObject(read(in), Feature.OrderedField);
        Out.start();
        try {
            prepare(script);
            boot();
            JSONArray steps = script.getJSONArray("steps");
            for (int i = 0; steps != null && i < steps.size(); i++) {
                runStep(i + 1, steps.getJSONObject(i));
            }
        } finally {
            LogFactory.echo = null;
        }
        return Out.stop();
    }

    private static String read(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void prepare(JSONObject script) {
        DataStore.reset();
        FormHost.reset();
        TaskClientProxy.clear();
        Sql.reset();
        kd.bos.form.operate.MutexHelper.clear();
        CacheFactory.clearAll();
        ThreadCache.clear();
        SystemParamServiceHelper.clear();
        UserConfigServiceHelper.clear();
        RequestContext context = new RequestContext();
        JSONObject given = script.getJSONObject("context");
        if (given != null) {
            if (given.containsKey("userId")) {
                context.setCurrUserId(given.getLongValue("userId"));
            }
            if (given.containsKey("orgId")) {
                context.setOrgId(given.getLongValue("orgId"));
            }
        }
        RequestContext.set(context);
        OperationContext.set(null);
        JSONObject parameters = script.getJSONObject("parameters");
        if (parameters != null) {
            for (String owner : parameters.keySet()) {
                JSONObject values = parameters.getJSONObject(owner);
                for (String name : values.keySet()) {
                    SystemParamServiceHelper.setParameter(owner, name, values.get(name));
                }
            }
        }
        JSONObject caches = script.getJSONObject("cache");
        if (caches != null) {
            for (String region : caches.keySet()) {
                JSONObject values = caches.getJSONObject(region);
                for (String key : values.keySet()) {
                    CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region).put(key, values.get(key));
                }
            }
        }
        preset();
        DataStore.get().fill(script);
        JSONArray sql = script.getJSONArray("sql");
        for (int i = 0; sql != null && i < sql.size(); i++) {
            Sql.execute(sql.getString(i));
        }
        DataStore.get().drainChanges();
    }

    /**
     * Loads the preset data that a part ships (its mpdm-preset.json, in a script's format) before the script's data;
     * its fixed ids stay out of the id counter, which only the script's data moves.
     */
    private static void preset() {
        try {
            Enumeration<URL> urls = Host.class.getClassLoader().getResources(PRESET);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    DataStore.get().fill(JSON.parseObject(read(in), Feature.OrderedField));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + PRESET, e);
        }
        ID.reset();
    }

    /** Starts the app the way the platform starts it on a node, printing what it logs meanwhile. */
    private static void boot() {
        Class<?> starter;
        try {
            starter = Class.forName(STARTER);
        } catch (ClassNotFoundException e) {
            return;
        }
        LogFactory.echo = line -> Out.println("log: " + line);
        try {
            ((Service) starter.getDeclaredConstructor().newInstance()).start();
        } catch (ReflectiveOperationException | RuntimeException e) {
            Out.println("error: " + describe(e));
        } finally {
            LogFactory.echo = null;
        }
    }

    private static void runStep(int number, JSONObject step) {
        String kind = kind(step);
        Out.println("== step " + number + ": " + kind);
        try {
            switch (kind) {
                case "service":
                    service(step);
                    break;
                case "task":
                    TaskHost.step(step);
                    break;
                case "taskClick":
                    TaskHost.click(step);
                    break;
                case "report":
                    ReportHost.step(step);
                    break;
                case "operate":
                case "push":
                    OpHost.step(step);
                    break;
                case "print":
                    DataStore.get().print(step.getString("print"));
                    break;
                case "query":
                    query(step.getString("query"));
                    break;
                case "dtx":
                    dtx(step);
                    break;
                case "import":
                    ImportHost.step(step);
                    break;
                case "unknown":
                    Out.println("error: unknown step " + step.toJSONString());
                    break;
                default:
                    FormHost.step(step);
            }
        } catch (Exception | Error e) {
            Out.println("error: " + describe(e));
        }
        for (String line : DataStore.get().drainChanges()) {
            Out.println(line);
        }
        ThreadCache.clear();
    }

    private static String kind(JSONObject step) {
        for (String key : new String[] {"service", "dtx", "task", "taskClick", "report", "operate", "push", "print", "query", "import"}) {
            if (step.containsKey(key)) {
                return key;
            }
        }
        for (String key : FORM_STEPS) {
            if (step.containsKey(key)) {
                return key;
            }
        }
        return "unknown";
    }

    private static String describe(Throwable e) {
        Throwable shown = e;
        while (shown instanceof java.lang.reflect.InvocationTargetException && shown.getCause() != null) {
            shown = shown.getCause();
        }
        if (System.getenv("HOST_TRACE") != null) {
            shown.printStackTrace(); // where it came from, on stderr, for a developer
        }
        return shown.getClass().getName() + ": " + shown.getMessage();
    }

    private static void service(JSONObject step) {
        JSONArray given = step.getJSONArray("args");
        Object[] args = new Object[given == null ? 0 : given.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = loadRefs(given.get(i));
        }
        String cloud = step.containsKey("cloud") ? step.getString("cloud") : "bd";
        String app = step.containsKey("app") ? step.getString("app") : "mpdm";
        Object answer = DispatchServiceHelper.invokeBizService(cloud, app, step.getString("service"),
                step.getString("method"), args);
        Out.println("answer: " + JSON.toJSONString(plain(answer, true), SerializerFeature.MapSortField,
                SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteDateUseDateFormat));
    }

    /** Prints the rows a raw SQL query gives on the embedded database (the tables the parts' own SQL writes). */
    private static void query(String sql) {
        DB.query(new DBRoute("sys"), sql, new Object[0], rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                StringBuilder line = new StringBuilder("row:");
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    line.append(' ').append(meta.getColumnLabel(i).toLowerCase()).append('=').append(rs.getObject(i));
                }
                Out.println(line.toString());
            }
            return null;
        });
    }

    /**
     * A distributed-transaction branch the way the transaction engine runs it: {"dtx": "<service class>", "param": {...}}
     * creates the EventualConsistencyService by class name and executes it with the parameters.
     */
    private static void dtx(JSONObject step) throws Exception {
        EventualConsistencyService service = (EventualConsistencyService) Registry.create(step.getString("dtx"));
        CommonParam param = new CommonParam();
        JSONObject given = step.getJSONObject("param");
        if (given != null) {
            for (String key : given.keySet()) {
                param.put(key, loadRefs(given.get(key)));
            }
        }
        Object answer = service.execute(param, null);
        Out.println("answer: " + JSON.toJSONString(plain(answer, true)));
    }

    /**
     * An argument {"entity": e, "id": n} stands for that store row (a list of them for a list of rows; with "entry", its
     * entry rows); whole numbers are longs, as ids are.
     */
    private static Object loadRefs(Object arg) {
        if (arg instanceof Integer) {
            return ((Integer) arg).longValue();
        }
        if (arg instanceof JSONObject && ((JSONObject) arg).size() == 3 && ((JSONObject) arg).containsKey("entry")) {
            JSONObject ref = (JSONObject) arg; // {"entity": e, "id": n, "entry": entry}: that row's entry rows
            return BusinessDataServiceHelper.loadSingle(ref.get("id"), ref.getString("entity"))
                    .getDynamicObjectCollection(ref.getString("entry"));
        }
        if (arg instanceof JSONObject && !(((JSONObject) arg).size() == 2 && ((JSONObject) arg).containsKey("entity"))) {
            JSONObject map = new JSONObject(new LinkedHashMap<String, Object>());
            for (Map.Entry<String, Object> e : ((JSONObject) arg).entrySet()) {
                Object value = loadRefs(e.getValue());
                Object date = value instanceof String ? Values.parseDate((String) value) : null;
                map.put(e.getKey(), date != null ? date : value); // a date in a map argument as the caller's Date
            }
            return map;
        }
        if (arg instanceof JSONObject && ((JSONObject) arg).size() == 2 && ((JSONObject) arg).containsKey("entity")
                && ((JSONObject) arg).containsKey("id")) {
            JSONObject ref = (JSONObject) arg;
            return BusinessDataServiceHelper.loadSingle(ref.get("id"), ref.getString("entity"));
        }
        if (arg instanceof JSONArray && !((JSONArray) arg).isEmpty() && loadRefs(((JSONArray) arg).get(0)) instanceof DynamicObject) {
            List<Object> rows = new ArrayList<>();
            for (Object item : (JSONArray) arg) {
                rows.add(loadRefs(item));
            }
            return rows;
        }
        if (arg instanceof JSONArray) {
            JSONArray list = new JSONArray();
            for (Object item : (JSONArray) arg) {
                list.add(loadRefs(item));
            }
            return list;
        }
        return arg;
    }

    /** A service's answer in plain maps and lists: a data object as its fields, a referenced one as its number (else id). */
    private static Object plain(Object value, boolean top) {
        if (value instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) value;
            if (!top && row.getDataEntityType() != null && row.getDataStorage().getValues().get("number") != null) {
                return row.getDataStorage().getValues().get("number");
            }
            if (!top) {
                return row.getPkValue();
            }
            Map<String, Object> fields = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : row.getDataStorage().getValues().entrySet()) {
                fields.put(e.getKey(), plain(e.getValue(), e.getValue() instanceof Collection));
            }
            return fields;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), plain(e.getValue(), true));
            }
            return map;
        }
        if (value instanceof Collection || value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object item : value instanceof Collection ? (Collection<?>) value : java.util.Arrays.asList((Object[]) value)) {
                list.add(plain(item, true));
            }
            return list;
        }
        return value;
    }
}
