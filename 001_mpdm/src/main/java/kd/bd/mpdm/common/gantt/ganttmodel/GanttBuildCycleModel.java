/*
 * Serializable bag of lookup tables reused during one Gantt build: decorator class lists for
 * groups, resources and tasks, right-click menus, resource edit keys, bar time entries and move
 * properties. Every collection starts empty with capacity 16, so its getter returns non-null
 * unless a setter stored null. Getters hand out the live collections, so callers fill them in
 * place and every holder of the model sees the changes; taskUpFlag is the one plain value and
 * starts null.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一次构建中反复使用的数据：装饰器类、菜单、可编辑资源、横道时间字段与移动属性
 */
public class GanttBuildCycleModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each key maps to a list, so one key can carry several decorator classes.
     */
    private Map<String, List<String>> groupDecoratorClassMap = new HashMap<>(16);
    private Map<String, List<String>> resourceDecoratorClassMap = new HashMap<>(16);
    private Map<String, List<String>> taskDecoratorClassMap = new HashMap<>(16);
    /**
     * Menu items per key, held as GanttEnumModel lists; taskMenusMap has the same shape.
     */
    private Map<String, List<GanttEnumModel>> resourceMenusMap = new HashMap<>(16);
    /**
     * A set, so adding the same key twice keeps a single copy.
     */
    private Set<String> resourceEditSet = new HashSet<>(16);
    private Map<String, List<GanttEnumModel>> taskMenusMap = new HashMap<>(16);
    /**
     * The only non-collection field; it stays null until setTaskUpFlag is called.
     */
    private String taskUpFlag;
    /**
     * String arrays are stored as given, so their length and order are set by whoever fills the
     * map.
     */
    private Map<String, String[]> ganttBarTimeMap = new HashMap<>(16);
    /**
     * Same key and value shape as ganttBarTimeMap, but kept as a separate map.
     */
    private Map<String, String[]> ganttBarOrginTimeMap = new HashMap<>(16);
    /**
     * Holds one string per key, unlike the two array-valued time maps.
     */
    private Map<String, String> ganttBarTimeEntryMap = new HashMap<>(16);
    /**
     * Java serialization of this model also serializes these DynamicObject values, so they must be
     * serializable whenever the model is.
     */
    private Map<String, DynamicObject> barMovePropMap = new HashMap<>(16);

    public Map<String, List<String>> getGroupDecoratorClassMap() {
        return groupDecoratorClassMap;
    }

    public void setGroupDecoratorClassMap(Map<String, List<String>> groupDecoratorClassMap) {
        // Swaps the reference rather than copying, so code still holding the old map no longer
        // affects this model.
        this.groupDecoratorClassMap = groupDecoratorClassMap;
    }

    public Map<String, List<String>> getResourceDecoratorClassMap() {
        return resourceDecoratorClassMap;
    }

    public void setResourceDecoratorClassMap(Map<String, List<String>> resourceDecoratorClassMap) {
        this.resourceDecoratorClassMap = resourceDecoratorClassMap;
    }

    public Map<String, List<String>> getTaskDecoratorClassMap() {
        return taskDecoratorClassMap;
    }

    public void setTaskDecoratorClassMap(Map<String, List<String>> taskDecoratorClassMap) {
        this.taskDecoratorClassMap = taskDecoratorClassMap;
    }

    public Map<String, List<GanttEnumModel>> getResourceMenusMap() {
        return resourceMenusMap;
    }

    public void setResourceMenusMap(Map<String, List<GanttEnumModel>> resourceMenusMap) {
        this.resourceMenusMap = resourceMenusMap;
    }

    public Set<String> getResourceEditSet() {
        return resourceEditSet;
    }

    public void setResourceEditSet(Set<String> resourceEditSet) {
        this.resourceEditSet = resourceEditSet;
    }

    public Map<String, List<GanttEnumModel>> getTaskMenusMap() {
        return taskMenusMap;
    }

    public void setTaskMenusMap(Map<String, List<GanttEnumModel>> taskMenusMap) {
        this.taskMenusMap = taskMenusMap;
    }

    public String getTaskUpFlag() {
        return taskUpFlag;
    }

    public void setTaskUpFlag(String taskUpFlag) {
        this.taskUpFlag = taskUpFlag;
    }

    public Map<String, String[]> getGanttBarTimeMap() {
        return ganttBarTimeMap;
    }

    public void setGanttBarTimeMap(Map<String, String[]> ganttBarTimeMap) {
        this.ganttBarTimeMap = ganttBarTimeMap;
    }

    public Map<String, String[]> getGanttBarOrginTimeMap() {
        return ganttBarOrginTimeMap;
    }

    public void setGanttBarOrginTimeMap(Map<String, String[]> ganttBarOrginTimeMap) {
        this.ganttBarOrginTimeMap = ganttBarOrginTimeMap;
    }

    public Map<String, String> getGanttBarTimeEntryMap() {
        return ganttBarTimeEntryMap;
    }

    public void setGanttBarTimeEntryMap(Map<String, String> ganttBarTimeEntryMap) {
        this.ganttBarTimeEntryMap = ganttBarTimeEntryMap;
    }

    public Map<String, DynamicObject> getBarMovePropMap() {
        return barMovePropMap;
    }

    public void setBarMovePropMap(Map<String, DynamicObject> barMovePropMap) {
        this.barMovePropMap = barMovePropMap;
    }
}
