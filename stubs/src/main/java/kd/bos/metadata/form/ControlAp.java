// Stand-in for the platform's kd.bos.metadata.form.ControlAp: a control of a form's layout (key and name).
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {
    private final String key;
    private final LocaleString name;

    public ControlAp(String key, LocaleString name) {
        this.key = key;
        this.name = name == null ? new LocaleString(key) : name;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }
}
