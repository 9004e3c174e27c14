// Stand-in for the platform's kd.bos.designer.botp.BillTreeBuildParameter: which fields of a bill a field tree shows (holder).
package kd.bos.designer.botp;

import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter {
    private final MainEntityType mainType;
    private boolean includePKField;
    private boolean onlyPhysicsField;

    public BillTreeBuildParameter(MainEntityType mainType) {
        this.mainType = mainType;
    }

    public MainEntityType getMainType() {
        return mainType;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public boolean isOnlyPhysicsField() {
        return onlyPhysicsField;
    }

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }
}
