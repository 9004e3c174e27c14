package kd.bd.mpdm.common.gantt.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 甘特图区域的空返回数据
 */
public class GanttReturnUtils {

    private GanttReturnUtils() {
    }

    /**
     * An empty plan or to-do area: no rows, no bars, no next page. The map is mutable.
     */
    public static Map<String, Object> getNullAreaResult() {
        Map<String, Object> result = new HashMap<>(8);
        result.put("dataList", new ArrayList<>());
        result.put("taskDataList", new ArrayList<>());
        result.put("emptyBarsList", new ArrayList<>());
        Map<String, Object> dataListMap = new HashMap<>(1);
        dataListMap.put("totalRow", 0);
        result.put("dataListMap", dataListMap);
        result.put("hasNext", Boolean.FALSE);
        return result;
    }

    /**
     * An empty summary area.
     */
    public static Map<String, Object> getSummaryNullResult() {
        Map<String, Object> result = new HashMap<>(4);
        result.put("header", new ArrayList<>());
        result.put("body", new ArrayList<>());
        result.put("showRows", 0);
        return result;
    }
}
