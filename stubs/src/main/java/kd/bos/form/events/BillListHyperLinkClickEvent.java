// Stand-in for the platform's kd.bos.form.events.BillListHyperLinkClickEvent: a hyperlink clicked on a bill list row.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {
    private ListSelectedRow currentRow;

    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }

    public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex, ListSelectedRow currentRow) {
        super(source, fieldName, rowIndex);
        this.currentRow = currentRow;
    }
}
