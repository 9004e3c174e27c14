// Stand-in for the platform's kd.bos.entity.BasedataEntityType: the type of a basedata entity.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }
}
