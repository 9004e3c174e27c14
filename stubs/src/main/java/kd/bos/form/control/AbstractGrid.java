// Stand-in for the platform's kd.bos.form.control.AbstractGrid: a grid with row selection, focus and row/hyperlink click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class AbstractGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
    private final GridState entryState = new GridState();

    public void addRowClickListener(RowClickEventListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperLinkClickListeners.contains(listener)) {
            hyperLinkClickListeners.add(listener);
        }
    }

    public GridState getEntryState() {
        return entryState;
    }

    public int[] getSelectRows() {
        return entryState.selectedRows.clone();
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        entryState.selectedRows = rows == null ? new int[0] : rows.clone();
        entryState.focusRow = focusRow;
        record("selectRows", java.util.Arrays.toString(entryState.selectedRows));
    }

    /** A person clicks a row: it becomes the focus and the row click listeners hear it. */
    public void rowClick(int row) {
        selectRows(row);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /** A person clicks a hyperlink cell. */
    public void hyperLinkClick(String fieldName, int row) {
        for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkClickListeners)) {
            HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, row);
            event.setRowData(rowData(row));
            listener.hyperLinkClick(event);
        }
    }

    /** The data of a row that a hyperlink click hands on (a report list's row; none here). */
    protected DynamicObject rowData(int row) {
        return null;
    }

    public void setCellStyle(List<kd.bos.entity.report.CellStyle> styles) {
        record("cellStyle", styles.size());
    }

    public static class GridState {
        private int[] selectedRows = new int[0];
        private int focusRow = -1;

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}
