// Stand-in for the platform's kd.bos.form.events.BeforeFieldPostBackEvent: a field value about to be posted back from the page.
package kd.bos.form.events;

public class BeforeFieldPostBackEvent extends java.util.EventObject {
    private String key;
    private Object value;
    private int rowIndex;
    private boolean cancel;

    public BeforeFieldPostBackEvent(Object source, String key, Object value, int rowIndex) {
        super(source);
        this.key = key;
        this.value = value;
        this.rowIndex = rowIndex;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
