// Stand-in for the platform's kd.bos.entity.datamodel.events.ImportDataEventArgs: one imported row: its source data and the import option; cancel with messages.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportDataEventArgs extends java.util.EventObject {
    private Map<String, Object> sourceData;
    private Map<String, Object> option;
    private boolean cancel;
    private List<String> cancelMessages;

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData, Map<String, Object> option) {
        super(source);
        this.sourceData = sourceData;
        this.option = option == null ? new LinkedHashMap<String, Object>() : option;
        this.cancelMessages = new ArrayList<>();
    }

    public void addCancelMessage(Integer rowIndex, Integer subRowIndex, String message) {
        cancelMessages.add(message);
    }

    public void setCancelMessages(Integer rowIndex, Integer subRowIndex, List<String> messages) {
        cancelMessages.clear();
        cancelMessages.addAll(messages);
    }
}
