// Stand-in for the platform's kd.bos.form.control.events.ClickListener: hears clicks on a button or field.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    default void beforeClick(BeforeClickEvent evt) {
    }

    void click(EventObject evt);
}
