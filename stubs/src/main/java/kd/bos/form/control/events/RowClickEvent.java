// Stand-in for the platform's kd.bos.form.control.events.RowClickEvent: an entry grid row clicked.
package kd.bos.form.control.events;

public class RowClickEvent extends java.util.EventObject {
    private int row;

    public RowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
