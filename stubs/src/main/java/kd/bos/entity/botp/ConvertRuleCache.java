// Stand-in for the platform's kd.bos.entity.botp.ConvertRuleCache: the conversion rules between two entities, read
// from the registration (convert.<source>.<target>).
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class ConvertRuleCache {

    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        String key = "convert." + sourceEntityNumber + "." + targetEntityNumber;
        if (host.Registry.keys(key).contains(key)) {
            rules.add(new ConvertRuleElement(sourceEntityNumber + "." + targetEntityNumber,
                    sourceEntityNumber + " -> " + targetEntityNumber));
        }
        return rules;
    }
}
