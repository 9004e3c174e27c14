// Stand-in for the platform's kd.bos.metadata.entity.commonfield.DropdownItem: a drop-down item of a button (key and title).
package kd.bos.metadata.entity.commonfield;

public class DropdownItem {
    private final String key;
    private final String title;

    public DropdownItem(String key, String title) {
        this.key = key;
        this.title = title;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }
}
