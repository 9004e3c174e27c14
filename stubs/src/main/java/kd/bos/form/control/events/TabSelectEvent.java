// Stand-in for the platform's kd.bos.form.control.events.TabSelectEvent: a tab selected.
package kd.bos.form.control.events;

public class TabSelectEvent extends java.util.EventObject {
    private String tabKey;

    public TabSelectEvent(Object source, String tabKey) {
        super(source);
        this.tabKey = tabKey;
    }

    public String getTabKey() {
        return tabKey;
    }
}
