// Stand-in for the platform's kd.bos.entity.CompareTypeConfig: the compare types of a field.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class CompareTypeConfig {
    private final List<CompareTypeField> compareTypeFields = new ArrayList<>();

    public List<CompareTypeField> getCompareTypeFields() {
        return compareTypeFields;
    }
}
