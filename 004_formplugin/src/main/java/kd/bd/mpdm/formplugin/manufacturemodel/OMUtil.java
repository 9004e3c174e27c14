/*
 * Sets transaction-type form fields to must-input or enabled, by field key.
 */
package kd.bd.mpdm.formplugin.manufacturemodel;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

/**
 * 统一功能工具类: sets the fields of the transaction-type form must-input or enabled.
 */
public class OMUtil {

    public void setMustInput(IFormView view, Boolean mustInput, String[] keys) {
        for (String key : keys) {
            Control control = view.getControl(key);
            // Only field edits can be made must-input; other controls, and keys with no control,
            // are skipped.
            if (control instanceof FieldEdit) {
                ((FieldEdit) control).setMustInput(mustInput);
            }
        }
    }

    public void setEnable(IFormView view, Boolean enable, String[] keys) {
        view.setEnable(enable, keys);
    }
}
