// Stand-in for the platform's kd.bos.form.control.events.RowClickEventListener: hears entry grid row clicks.
package kd.bos.form.control.events;

public interface RowClickEventListener {

    void entryRowClick(RowClickEvent evt);

    default void entryRowDoubleClick(RowClickEvent evt) {
    }
}
