// Stand-in for the platform's kd.bos.entity.filter.FilterScheme: a saved filter scheme of a list (id, default flag).
package kd.bos.entity.filter;

public class FilterScheme {
    private String id;
    private boolean isDefault;

    public FilterScheme(String id, boolean isDefault) {
        this.id = id;
        this.isDefault = isDefault;
    }

    public String getId() {
        return id;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
