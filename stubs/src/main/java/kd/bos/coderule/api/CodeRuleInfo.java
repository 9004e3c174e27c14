// Stand-in for the platform's kd.bos.coderule.api.CodeRuleInfo: a numbering rule of an entity.
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private String entityNumber;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
