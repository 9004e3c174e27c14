// Stand-in for the platform's kd.bos.form.field.FieldEdit: the edit of a model field (see Control for the line of inheritance).
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.ext.form.control.CustomControl;

public class FieldEdit extends CustomControl {
    private String entryKey;
    private LocaleString caption;
    private boolean mustInput;

    public String getFieldKey() {
        return key;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    /** The field's property in the model's entity type (null where the type doesn't hold it). */
    public IDataEntityProperty getProperty() {
        return view == null || view.getModel() == null ? null : view.getModel().getProperty(key);
    }

    public LocaleString getDisplayName() {
        if (caption != null) {
            return caption;
        }
        IDataEntityProperty property = getProperty();
        return property != null && property.getDisplayName() != null ? property.getDisplayName() : new LocaleString(key);
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
        record("caption", caption == null ? null : caption.toString());
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        record("mustInput", mustInput);
    }
}
