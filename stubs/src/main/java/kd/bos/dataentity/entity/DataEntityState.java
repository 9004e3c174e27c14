// Stand-in for the platform's kd.bos.dataentity.entity.DataEntityState: whether an object came from the store, and its changed flags.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.BitSet;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean fromDatabase;
    private final BitSet bizChanged = new BitSet();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }

    public boolean isBizChanged(int ordinal) {
        return bizChanged.get(ordinal);
    }
}
