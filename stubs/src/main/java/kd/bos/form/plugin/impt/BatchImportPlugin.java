// Stand-in for the platform's kd.bos.form.plugin.impt.BatchImportPlugin: the platform's Excel batch import engine is not
// rebuilt here; resolveExcel (reading the uploaded workbook) has no file to read and does nothing.
package kd.bos.form.plugin.impt;

public class BatchImportPlugin {
    protected void resolveExcel() {
    }
}
