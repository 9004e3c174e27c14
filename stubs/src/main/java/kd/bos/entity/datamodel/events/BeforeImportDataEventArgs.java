// Stand-in for the platform's kd.bos.entity.datamodel.events.BeforeImportDataEventArgs: an imported row about to be written.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class BeforeImportDataEventArgs extends ImportDataEventArgs {
    private boolean fireAfterImportData;

    public boolean isFireAfterImportData() {
        return fireAfterImportData;
    }

    public void setFireAfterImportData(boolean fireAfterImportData) {
        this.fireAfterImportData = fireAfterImportData;
    }

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData, Map<String, Object> option) {
        super(source, sourceData, option);
        this.fireAfterImportData = true;
    }
}
