/*
 * Serializable payload sent to the Gantt control in one response. It holds the frontend method to
 * call, a success flag and message, an access level, the style scheme, the left-table columns, and
 * three free-form maps for the plan area, the to-do area and a summary. Collections start empty
 * with capacity 16, so a builder can add through the getters, while viewSchem and the strings
 * start null.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发送给甘特图控件的全部数据
 */
public class GanttGlobalModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String methodName;
    /**
     * Defaults to false, so a response reports failure unless setSuccess(true) is called.
     */
    private boolean success;
    private String message;
    /**
     * Defaults to 0 when never set.
     */
    private int accessLevel;
    private GanttViewSchemModel viewSchem;
    private List<GanttColModel> columns = new ArrayList<>(16);
    private Map<String, Object> pageData = new HashMap<>(16);
    private Map<String, Object> todo = new HashMap<>(16);
    private Map<String, Object> summary = new HashMap<>(16);
    /**
     * Defaults to false unless it is set.
     */
    private boolean stayInPlace;

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }

    public GanttViewSchemModel getViewSchem() {
        return viewSchem;
    }

    public void setViewSchem(GanttViewSchemModel viewSchem) {
        this.viewSchem = viewSchem;
    }

    public List<GanttColModel> getColumns() {
        return columns;
    }

    public void setColumns(List<GanttColModel> columns) {
        this.columns = columns;
    }

    public Map<String, Object> getPageData() {
        return pageData;
    }

    public void setPageData(Map<String, Object> pageData) {
        this.pageData = pageData;
    }

    public Map<String, Object> getTodo() {
        return todo;
    }

    public void setTodo(Map<String, Object> todo) {
        this.todo = todo;
    }

    public Map<String, Object> getSummary() {
        return summary;
    }

    public void setSummary(Map<String, Object> summary) {
        this.summary = summary;
    }

    public boolean getStayInPlace() {
        return stayInPlace;
    }

    public void setStayInPlace(boolean stayInPlace) {
        this.stayInPlace = stayInPlace;
    }
}
