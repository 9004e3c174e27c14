package kd.bd.mpdm.common.gantt.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttPageShowModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttViewSchemModel;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;

/**
 * 甘特图数据工具：分录标识、时间字段、页面缓存中的数据模型与个人显示设置的复制
 */
public class GanttDataUtils {

    private GanttDataUtils() {
    }

    /**
     * The entry through which the task entity hangs under its upper level: the first non-blank
     * "rentryflag" of a relation row of the task entity. Null when the relation is on the header.
     */
    public static String getEntryTag(DynamicObject mGanttSourceObj) {
        String taskEntityNumber = GanttUtils.getTaskEntityNumber(mGanttSourceObj);
        for (DynamicObject entitySelect : mGanttSourceObj.getDynamicObjectCollection("entityselect")) {
            for (DynamicObject relation : entitySelect.getDynamicObjectCollection("entityrelation")) {
                String entryFlag = relation.getString("rentryflag");
                if (StringUtils.equals(taskEntityNumber, relation.getString("rentity.number")) && StringUtils.isNotBlank(entryFlag)) {
                    return entryFlag;
                }
            }
        }
        return null;
    }

    /**
     * Strips the entry prefix from entry time fields in place, for example "entry.start" becomes
     * "start", and returns the entry name, or null when the fields are on the header.
     */
    public static String changeTimes(String[] times) {
        String entryName = null;
        for (int i = 0; i < times.length; i++) {
            String time = times[i];
            if (time != null && time.contains(".")) {
                entryName = time.substring(0, time.indexOf('.'));
                times[i] = time.substring(time.indexOf('.') + 1);
            }
        }
        return entryName;
    }

    public static String getMainDataModelType(IPageCache pageCache) {
        return pageCache.get("mainDataModelType");
    }

    /**
     * The data models shown by the last search of the page; null before the first search.
     */
    public static List<String> getDataModelTypeList(String pageId) {
        return (List<String>) GanttBigObjectCache.get(pageId, "dataModelTypeList");
    }

    public static Map<String, String> getModelTypeToCtrlMap(String pageId) {
        return (Map<String, String>) GanttBigObjectCache.get(pageId, "modelTypeToCtrlMap");
    }

    /**
     * Copies every display setting of the page show model onto the view scheme.
     */
    public static void copyProperties(GanttViewSchemModel viewSchemModel, GanttPageShowModel pageShowModel) {
        try {
            for (Field field : GanttPageShowModel.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                field.set(viewSchemModel, field.get(pageShowModel));
            }
        } catch (IllegalAccessException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
