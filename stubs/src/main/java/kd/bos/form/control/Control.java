// Stand-in for the platform's kd.bos.form.control.Control: a control of a form, found by key; it records what plugins set on it
// and fires its click listeners. The stand-in has no form layouts, so IFormView.getControl hands out, by the key, the most derived
// class of one line of inheritance (fields and plain controls: BasedataEdit; entry grids: TreeEntryGrid), castable to each kind.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final Map<String, Object> state = new LinkedHashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    /** A person clicks the control: beforeClick on each listener (one cancel stops it), then click. */
    public boolean click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.beforeClick(before);
            if (before.isCancel()) {
                return false;
            }
        }
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(new EventObject(this));
        }
        return !clickListeners.isEmpty();
    }

    /** What plugins set on the control (text, percent, enable, items ...), by name. */
    public Map<String, Object> getState() {
        return state;
    }

    protected void record(String name, Object value) {
        state.put(name, value);
    }
}
