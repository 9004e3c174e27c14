// Stand-in for the platform's kd.bos.report.ReportList: the grid of a report: its columns and the rows of the last query.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;

public class ReportList extends AbstractGrid implements IReportListModel {
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();

    public void addCellClickListener(CellClickListener listener) {
        if (!cellClickListeners.contains(listener)) {
            cellClickListeners.add(listener);
        }
    }

    /** A person clicks a cell (a hyperlink cell also gives its hyperlink listeners the row). */
    public void cellClick(String fieldKey, int row) {
        selectRows(row);
        for (CellClickListener listener : new ArrayList<>(cellClickListeners)) {
            listener.cellClick(new CellClickEvent(this, fieldKey, row));
        }
        hyperLinkClick(fieldKey, row);
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<AbstractReportColumn> columns) {
        this.columns = columns;
    }

    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    public IReportListModel getReportModel() {
        return this;
    }

    @Override
    protected DynamicObject rowData(int row) {
        return getRowData(row);
    }

    @Override
    public DynamicObject getRowData(int row) {
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    public int getTotalRecords() {
        return rows.size();
    }
}
