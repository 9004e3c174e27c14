// Stand-in for the platform's kd.bos.form.control.Button: a button; clicks go to the click listeners (see Control).
package kd.bos.form.control;

import kd.bos.form.container.Tab;

public class Button extends Tab {
}
