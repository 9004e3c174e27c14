// Stand-in for the platform's kd.bos.entity.CompareTypeField: one compare type a filter column offers.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class CompareTypeField {
    private String id;
    private LocaleString name;
    private String className;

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

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
