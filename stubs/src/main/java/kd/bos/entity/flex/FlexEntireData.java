// Stand-in for the platform's kd.bos.entity.flex.FlexEntireData: the values of a flexible (auxiliary) field, by dimension.
package kd.bos.entity.flex;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.FlexEntityType;

public class FlexEntireData {
    private FlexEntityType type;
    private final Map<String, Object> flexValue = new LinkedHashMap<>();

    public void setFlexData(FlexEntityType type, DynamicObject data) {
        this.type = type;
        flexValue.clear();
        for (Map.Entry<String, Object> e : data.getDataStorage().getValues().entrySet()) {
            if (!"id".equals(e.getKey())) {
                flexValue.put(e.getKey(), host.Values.plain(e.getValue()));
            }
        }
    }

    public FlexEntityType getType() {
        return type;
    }

    public Map<String, Object> getFlexValue() {
        return flexValue;
    }
}
