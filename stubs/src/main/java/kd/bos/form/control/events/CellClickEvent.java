// Stand-in for the platform's kd.bos.form.control.events.CellClickEvent: a report cell clicked.
package kd.bos.form.control.events;

public class CellClickEvent extends java.util.EventObject {
    private String fieldKey;
    private int row;

    public CellClickEvent(Object source, String fieldKey, int row) {
        super(source);
        this.fieldKey = fieldKey;
        this.row = row;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public int getRow() {
        return row;
    }
}
