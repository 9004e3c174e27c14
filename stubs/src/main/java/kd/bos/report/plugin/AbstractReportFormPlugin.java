// Stand-in for the platform's kd.bos.report.plugin.AbstractReportFormPlugin: the base of report form plugins (filter form events,
// query hooks and row processing), on the common plugin base.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.events.SortAndFilterEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    /** The report's view (a report form opens in a report view). */
    @Override
    public IReportView getView() {
        return (IReportView) super.getView();
    }

    public ReportQueryParam getQueryParam() {
        return getView() == null ? null : getView().getQueryParam();
    }

    /** May the query run? A plugin answers false (with a message) to stop it. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }

    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
    }

    public void setMergeColums(List<String> columns) {
    }

    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
    }

    public void cellClick(CellClickEvent e) {
    }

    public void cellDoubleClick(CellClickEvent e) {
    }
}
