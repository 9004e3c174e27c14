// Stand-in for the platform's kd.bos.entity.plugin.Plugin: a plug-in entry of a form's metadata (class name, enabled).
package kd.bos.entity.plugin;

public class Plugin {
    private String className;
    private boolean enabled = true;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
