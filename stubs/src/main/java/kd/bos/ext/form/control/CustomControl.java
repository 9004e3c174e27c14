// Stand-in for the platform's kd.bos.ext.form.control.CustomControl: a custom control whose data plugins set (see Control
// for the line of inheritance), and whose front end raises events of its own (customEvent on the form's plugins).
package kd.bos.ext.form.control;

import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;

public class CustomControl extends ProgressBar {
    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
        record("data", data);
    }

    /** The control's front end raises an event (e.g. a gantt's selectTask with its arguments): customEvent on each plugin. */
    public void customEvent(String eventName, String eventArgs) {
        CustomEventArgs args = new CustomEventArgs(this, key, eventName, eventArgs);
        for (IFormPlugin plugin : new java.util.ArrayList<>(((FormView) view).getPlugins())) {
            if (plugin instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) plugin).customEvent(args);
            }
        }
    }
}
