// Stand-in for the platform's kd.bos.entity.botp.ConvertBill: a target entity that a source can be converted to,
// with its rules.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.botp.runtime.ConvertOpRule;

public class ConvertBill {
    private final String entityNumber;
    private final List<ConvertOpRule> rules = new ArrayList<>();

    public ConvertBill(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<ConvertOpRule> getRules() {
        return rules;
    }
}
