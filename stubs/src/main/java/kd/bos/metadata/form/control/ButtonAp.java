// Stand-in for the platform's kd.bos.metadata.form.control.ButtonAp: a button of a form's layout, with its drop-down items.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp<ButtonAp> {
    private final List<DropdownItem> dropdownItems = new ArrayList<>();

    public ButtonAp(String key, LocaleString name) {
        super(key, name);
    }

    public List<DropdownItem> getDropdownItems() {
        return dropdownItems;
    }
}
