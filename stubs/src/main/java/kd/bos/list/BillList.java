// Stand-in for the platform's kd.bos.list.BillList: the grid of a bill list: its entity, query filter and selected rows.
package kd.bos.list;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.AbstractGrid;

public class BillList extends AbstractGrid {
    private String billFormId;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private FilterParameter queryFilterParameter;
    private int refreshCount;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getEntityId() {
        return billFormId;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(billFormId);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    /** The focused selected row (the first one here). */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    public void setClearSelection(boolean clear) {
        if (clear) {
            selectedRows.clear();
        }
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void setQueryFilterParameter(FilterParameter queryFilterParameter) {
        this.queryFilterParameter = queryFilterParameter;
    }

    /**
     * This stub only counts and records the call, where the platform's list reloads its rows from
     * the query.
     */
    public void refresh() {
        refreshCount++;
        record("refresh", refreshCount);
    }
}
