// Stand-in for the platform's kd.bos.ext.form.control.CustomControl: a custom control whose data plugins set (see Control for the line of inheritance).
package kd.bos.ext.form.control;

import kd.bos.form.control.ProgressBar;

public class CustomControl extends ProgressBar {
    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
        record("data", data);
    }
}
