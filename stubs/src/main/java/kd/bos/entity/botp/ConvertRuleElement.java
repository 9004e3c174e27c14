// Stand-in for the platform's kd.bos.entity.botp.ConvertRuleElement: a conversion rule from one entity to another;
// here one rule for each source/target pair registered as convert.<source>.<target>.
package kd.bos.entity.botp;

import kd.bos.dataentity.entity.LocaleString;

public class ConvertRuleElement {
    private final String id;
    private final LocaleString name;

    public ConvertRuleElement(String id, String name) {
        this.id = id;
        this.name = new LocaleString(name);
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean isVisibled() {
        return true;
    }
}
