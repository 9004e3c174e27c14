// Stand-in for the platform's kd.bos.form.container.Container: a control holding other controls (see Control for the line of inheritance).
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }
}
