// Stand-in for the platform's kd.bos.entity.report.ReportColumn: one report column (key, caption, type, display flags), stored only.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_DECIMAL = "decimal";
    private String fieldType;
    private String refBasedataProp;
    private String measureUnitField;
    private boolean freeze;
    private boolean zeroShow;
    private int scale;

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getRefBasedataProp() {
        return refBasedataProp;
    }

    public void setRefBasedataProp(String refBasedataProp) {
        this.refBasedataProp = refBasedataProp;
    }

    public void setMeasureUnitField(String measureUnitField) {
        this.measureUnitField = measureUnitField;
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
