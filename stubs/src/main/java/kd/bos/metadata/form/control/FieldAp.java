// Stand-in for the platform's kd.bos.metadata.form.control.FieldAp: a field of a form's layout.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {
    public FieldAp(String key, LocaleString name) {
        super(key, name);
    }

    public boolean isNoDisplayScaleZero() {
        return false;
    }
}
