/*
 * Holds one filter condition as a property name, a comparison string and a value, in a form that
 * can be serialized.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;

/**
 * 可序列化的过滤条件（属性、比较符、值）
 */
public class GanttQFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    /**
     * Typed as Object, so serializing the filter fails with NotSerializableException when the
     * value's class is not Serializable.
     */
    private Object value;

    /**
     * Leaves property, cp and value all null until set.
     */
    public GanttQFilter() {
    }

    public GanttQFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getCp() {
        return cp;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
