// Stand-in for the platform's kd.bos.metadata.Plugin: a plugin entry of a form's or operation's metadata (class name, switches).
package kd.bos.metadata;

public class Plugin {
    private String className;
    private String description;
    private boolean enabled = true;
    private boolean inherit;
    private int type;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isInherit() {
        return inherit;
    }

    public void setInherit(boolean inherit) {
        this.inherit = inherit;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
