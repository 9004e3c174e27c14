// Stand-in for the platform's kd.bos.form.control.events.TabSelectListener: hears tab selections.
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent evt);
}
