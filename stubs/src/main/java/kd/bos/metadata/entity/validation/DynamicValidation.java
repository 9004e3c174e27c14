// Stand-in for the platform's kd.bos.metadata.entity.validation.DynamicValidation: a validation rule run by a class, stored only.
package kd.bos.metadata.entity.validation;

public class DynamicValidation {
    private String ruleType = "DynamicValidate";
    private String runClass;
    private boolean enabled = true;
    private boolean inherit;
    private String description;

    public String getRuleType() {
        return ruleType;
    }

    public String getRunClass() {
        return runClass;
    }

    public void setRunClass(String runClass) {
        this.runClass = runClass;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public boolean isInherit() {
        return inherit;
    }

    public String getDescription() {
        return description;
    }
}
