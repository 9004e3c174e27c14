// Stand-in for the platform's kd.bos.metadata.entity.report.ReportColumnFactory: makes report columns.
package kd.bos.metadata.entity.report;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.ReportColumn;

public class ReportColumnFactory {
    public static ReportColumn createDecimalColumn(LocaleString caption, String fieldKey, int scale) {
        ReportColumn column = new ReportColumn();
        column.setCaption(caption);
        column.setFieldKey(fieldKey);
        column.setFieldType(ReportColumn.TYPE_DECIMAL);
        column.setScale(scale);
        return column;
    }
}
