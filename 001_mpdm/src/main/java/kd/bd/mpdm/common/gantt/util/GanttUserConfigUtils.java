/*
 * Reads and writes per-user settings of a gantt form through the user config service, keyed by the
 * current user and by the form id with a suffix. The show settings are stored as JSON of the page
 * show model, and the column widths as a JSON map from column index to width. getPageShowSet
 * layers the sources: the page's big-object cache first, then the saved settings, then a new
 * default model.
 */
package kd.bd.mpdm.common.gantt.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttPageShowModel;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

/**
 * 当前用户在某个甘特图（按表单标识）上的个人显示设置与列宽
 */
public class GanttUserConfigUtils {

    /**
     * Suffixes appended to the bill form id: for a form id F the keys are F_ganttshowset and
     * F_ganttcolumswidth.
     */
    private static final String SHOW_SET_KEY = "_ganttshowset";
    private static final String COLUMS_WIDTH_KEY = "_ganttcolumswidth";

    private GanttUserConfigUtils() {
    }

    /**
     * The saved personal settings, or null when the user has none.
     */
    public static GanttPageShowModel getConfig(ListView view) {
        String setting = getSetting(view, SHOW_SET_KEY);
        return StringUtils.isBlank(setting) ? null : JSON.parseObject(setting, GanttPageShowModel.class);
    }

    public static void setConfig(ListView view, GanttPageShowModel pageShowModel) {
        saveSetting(view, SHOW_SET_KEY, JSON.toJSONString(pageShowModel));
    }

    /**
     * Removes the personal settings and column widths.
     */
    public static void clearConfig(ListView view) {
        // An empty string reads back as blank, so getConfig and getColumsWidth both return null
        // after this.
        saveSetting(view, SHOW_SET_KEY, "");
        saveSetting(view, COLUMS_WIDTH_KEY, "");
    }

    /**
     * The settings in force on the page: the page's cached settings, else the saved personal
     * settings, else the defaults.
     */
    public static GanttPageShowModel getPageShowSet(ListView view) {
        GanttPageShowModel pageShowModel = (GanttPageShowModel) GanttBigObjectCache.get(view.getPageId(), "pageShowSet");
        if (pageShowModel == null) {
            pageShowModel = getConfig(view);
        }
        return pageShowModel == null ? new GanttPageShowModel() : pageShowModel;
    }

    public static boolean getShowRisk(ListView view) {
        return getPageShowSet(view).getShowRisk();
    }

    public static boolean getShowIndex(ListView view) {
        return Boolean.TRUE.equals(getPageShowSet(view).getShowIndex());
    }

    /**
     * Saved column widths by column index ("0", "1", ...), or null when none are saved.
     */
    public static Map<String, Integer> getColumsWidth(ListView view) {
        String setting = getSetting(view, COLUMS_WIDTH_KEY);
        return StringUtils.isBlank(setting) ? null : JSON.parseObject(setting, new TypeReference<Map<String, Integer>>() { });
    }

    public static void setColumsWidth(ListView view, Integer index, Integer width) {
        // Read-modify-write: the other saved widths are kept and only this index changes; for
        // example, index 2 with width 180 stores the key "2" with the value 180.
        Map<String, Integer> columsWidth = getColumsWidth(view);
        if (columsWidth == null) {
            columsWidth = new HashMap<>(16);
        }
        columsWidth.put(Integer.toString(index), width);
        saveSetting(view, COLUMS_WIDTH_KEY, JSON.toJSONString(columsWidth));
    }

    private static String getSetting(ListView view, String key) {
        // The key is the form id followed by the suffix, so each form has its own settings for
        // each user.
        return UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), view.getBillFormId().concat(key));
    }

    private static void saveSetting(ListView view, String key, String value) {
        UserConfigServiceHelper.saveSetting(RequestContext.get().getCurrUserId(), view.getBillFormId().concat(key), value);
    }
}
