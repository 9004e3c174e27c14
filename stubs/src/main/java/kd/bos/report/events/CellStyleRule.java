// Stand-in for the platform's kd.bos.report.events.CellStyleRule: a conditional cell colour of a report, stored only.
package kd.bos.report.events;

public class CellStyleRule {
    private String fieldKey;
    private String foreColor;
    private int degree;
    private String condition;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setDegree(int degree) {
        this.degree = degree;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    @Override
    public String toString() {
        return fieldKey + " " + foreColor + " when " + condition;
    }
}
