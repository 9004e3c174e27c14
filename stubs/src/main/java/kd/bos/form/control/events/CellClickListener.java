// Stand-in for the platform's kd.bos.form.control.events.CellClickListener: hears report cell clicks.
package kd.bos.form.control.events;

public interface CellClickListener {

    void cellClick(CellClickEvent evt);

    default void cellDoubleClick(CellClickEvent evt) {
    }
}
