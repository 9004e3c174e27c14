// Stand-in for the platform's kd.bos.report.IReportListModel: the rows a report list shows.
package kd.bos.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {
    DynamicObject getRowData(int row);

    int getRowCount();
}
