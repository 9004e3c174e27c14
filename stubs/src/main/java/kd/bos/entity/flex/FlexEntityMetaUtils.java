// Stand-in for the platform's kd.bos.entity.flex.FlexEntityMetaUtils: the type of a flexible field's value, one property a dimension.
package kd.bos.entity.flex;

import java.util.List;

import kd.bos.entity.FlexEntityType;

public final class FlexEntityMetaUtils {
    private FlexEntityMetaUtils() {
    }

    public static FlexEntityType getBasedataPropFlexEntityType(String entityNumber, String fieldKey, int flexTypeId, List<Long> flexPropertyIds) {
        FlexEntityType type = new FlexEntityType(entityNumber + "." + fieldKey);
        for (Long id : flexPropertyIds) {
            type.registerProperty("f" + id, Object.class, null, false);
        }
        return type;
    }
}
