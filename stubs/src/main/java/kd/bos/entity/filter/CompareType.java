// Stand-in for the platform's kd.bos.entity.filter.CompareType: one compare choice of a filter field (id and name).
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

public class CompareType {
    private String id;
    private LocaleString name;

    public CompareType() {
    }

    public CompareType(String id, LocaleString name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
