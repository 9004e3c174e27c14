// Stand-in for the platform's kd.bos.entity.EntryType: the row type of an entry; its parent is the owning entity type.
package kd.bos.entity;

public class EntryType extends EntityType {
    private static final long serialVersionUID = 1L;

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
