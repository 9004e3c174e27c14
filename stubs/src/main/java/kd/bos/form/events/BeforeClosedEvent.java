// Stand-in for the platform's kd.bos.form.events.BeforeClosedEvent: a form about to close (cancel keeps it open).
package kd.bos.form.events;

public class BeforeClosedEvent extends java.util.EventObject {
    private boolean cancel;
    private boolean checkDataChange;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }
}
