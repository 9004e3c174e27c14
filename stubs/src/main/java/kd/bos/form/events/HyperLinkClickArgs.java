// Stand-in for the platform's kd.bos.form.events.HyperLinkClickArgs: a hyperlink clicked on a bill list.
package kd.bos.form.events;

public class HyperLinkClickArgs extends java.util.EventObject {
    private HyperLinkClickEvent hyperLinkClickEvent;
    private boolean cancel;

    public HyperLinkClickArgs(Object source, HyperLinkClickEvent hyperLinkClickEvent) {
        super(source);
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getFieldName() {
        return hyperLinkClickEvent.getFieldName();
    }
}
