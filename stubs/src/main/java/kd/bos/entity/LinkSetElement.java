// Stand-in for the platform's kd.bos.entity.LinkSetElement: a bill's link settings (the tracker table and the linked entries).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class LinkSetElement {
    private final String trackerTable;
    private final List<LinkSetItemElement> items = new ArrayList<>();

    public LinkSetElement(String trackerTable) {
        this.trackerTable = trackerTable;
    }

    public String getTrackerTable() {
        return trackerTable;
    }

    public List<LinkSetItemElement> getItems() {
        return items;
    }
}
