// Stand-in for the platform's kd.bos.metadata.entity.BillEntity: a bill entity's root, with its link set (no link plugins here).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.Plugin;

public class BillEntity extends MainEntity {
    public BillEntity(String number) {
        super(number);
    }

    public LinkSet getLinkSet() {
        return new LinkSet();
    }

    public static class LinkSet {
        private final List<Plugin> plugIns = new ArrayList<>();

        public List<Plugin> getPlugIns() {
            return plugIns;
        }
    }
}
