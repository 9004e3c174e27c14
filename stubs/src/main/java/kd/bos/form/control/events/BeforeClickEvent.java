// Stand-in for the platform's kd.bos.form.control.events.BeforeClickEvent: a click about to happen (cancel stops it).
package kd.bos.form.control.events;

public class BeforeClickEvent extends java.util.EventObject {
    private boolean cancel;

    public BeforeClickEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
