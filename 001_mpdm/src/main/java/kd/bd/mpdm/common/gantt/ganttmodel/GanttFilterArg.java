/*
 * Serializable filter request holding the control key and event name that triggered it, the filter
 * data as raw JSON, and search conditions both as a list and as a map with String keys.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 甘特图过滤参数：触发控件、事件、事件参数与查询条件
 */
public class GanttFilterArg implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ctlKey;
    private String eName;
    private String filterDataJson;
    /**
     * The list and the map are set separately, so nothing keeps them in step.
     */
    private List<GanttQFilter> seachFilters;
    private Map<String, GanttQFilter> seachFilterMap;

    public GanttFilterArg() {
    }

    /**
     * Sets only the trigger fields; the JSON and both condition collections stay null until they
     * are set.
     */
    public GanttFilterArg(String ctlKey, String eName) {
        this.ctlKey = ctlKey;
        this.eName = eName;
    }

    public String getCtlKey() {
        return ctlKey;
    }

    public void setCtlKey(String ctlKey) {
        this.ctlKey = ctlKey;
    }

    public String getEName() {
        return eName;
    }

    public void setEName(String eName) {
        this.eName = eName;
    }

    public String getFilterDataJson() {
        return filterDataJson;
    }

    public void setFilterDataJson(String filterDataJson) {
        this.filterDataJson = filterDataJson;
    }

    public List<GanttQFilter> getSeachFilters() {
        return seachFilters;
    }

    public void setSeachFilters(List<GanttQFilter> seachFilters) {
        this.seachFilters = seachFilters;
    }

    public Map<String, GanttQFilter> getSeachFilterMap() {
        return seachFilterMap;
    }

    public void setSeachFilterMap(Map<String, GanttQFilter> seachFilterMap) {
        this.seachFilterMap = seachFilterMap;
    }
}
