// Stand-in for the platform's kd.bos.form.events.HyperLinkClickEvent: a hyperlink cell clicked: field and row.
package kd.bos.form.events;

import kd.bos.dataentity.entity.DynamicObject;

public class HyperLinkClickEvent extends java.util.EventObject {
    private String fieldName;
    private int rowIndex;
    private DynamicObject rowData;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public void setRowData(DynamicObject rowData) {
        this.rowData = rowData;
    }
}
