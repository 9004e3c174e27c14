// Stand-in for the platform's kd.bos.entity.LinkSetItemElement: one entry of a bill's link settings (its parent entity and table).
package kd.bos.entity;

public class LinkSetItemElement {
    private final String parentEntityKey;
    private final String tableName;

    public LinkSetItemElement(String parentEntityKey, String tableName) {
        this.parentEntityKey = parentEntityKey;
        this.tableName = tableName;
    }

    public String getParentEntityKey() {
        return parentEntityKey;
    }

    public String getTableName() {
        return tableName;
    }
}
