// Stand-in for the platform's kd.bos.entity.FlexEntityType: the type of a flexible (auxiliary) field's value.
package kd.bos.entity;

public class FlexEntityType extends EntityType {
    private static final long serialVersionUID = 1L;

    public FlexEntityType() {
    }

    public FlexEntityType(String name) {
        super(name);
    }
}
