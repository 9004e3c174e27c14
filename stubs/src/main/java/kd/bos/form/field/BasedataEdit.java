// Stand-in for the platform's kd.bos.form.field.BasedataEdit: a reference (basedata) field; before its selection list would open it
// fires beforeF7Select on its listeners (see Control for the line of inheritance).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends MulComboEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!beforeF7SelectListeners.contains(listener)) {
            beforeF7SelectListeners.add(listener);
        }
    }

    public boolean hasBeforeF7SelectListeners() {
        return !beforeF7SelectListeners.isEmpty();
    }

    /** The selection list of the field at a row is about to open: each listener may filter it or cancel. */
    public BeforeF7SelectEvent beforeF7Select(int row, String refEntity) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(refEntity);
        parameter.setFormId("bos_listf7");
        // every field of a form is a property of its entity, also one the data hasn't set yet
        IDataEntityProperty property = getProperty() != null ? getProperty() : new DynamicProperty(key, Object.class, null);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property, row, parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
            listener.beforeF7Select(event);
            if (event.isCancel()) {
                break;
            }
        }
        return event;
    }
}
