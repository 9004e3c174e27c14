// Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty: a multi-language text property (one language here).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;

    public DynamicLocaleProperty() {
    }

    public DynamicLocaleProperty(String name) {
        super(name, String.class, null);
    }
}
