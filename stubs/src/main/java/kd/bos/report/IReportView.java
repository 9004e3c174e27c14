// Stand-in for the platform's kd.bos.report.IReportView: the view of a report form: its filter model, query and list.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
    ReportQueryParam getQueryParam();

    void refresh();
}
