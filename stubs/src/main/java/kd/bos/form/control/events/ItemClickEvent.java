// Stand-in for the platform's kd.bos.form.control.events.ItemClickEvent: a toolbar item clicked.
package kd.bos.form.control.events;

public class ItemClickEvent extends java.util.EventObject {
    private String itemKey;
    private String operationKey;

    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
