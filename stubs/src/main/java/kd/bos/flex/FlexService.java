// Stand-in for the platform's kd.bos.flex.FlexService: flexible (auxiliary) field data. No flex property is set up for any
// base data here; saved flex data records are kept in memory under a new id.
package kd.bos.flex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.FlexEntityType;
import kd.bos.id.ID;

public class FlexService {
    private static final Map<Long, Object> SAVED = new ConcurrentHashMap<>();

    private FlexService() {
    }

    public static List<Long> getBaseUseFlexProperties(String entityNumber, Object pkValue, String propertyName) {
        return new ArrayList<>();
    }

    public static long saveFlexData(FlexEntityType type, Object flexEntireData) {
        long id = ID.genLongId();
        SAVED.put(id, flexEntireData);
        return id;
    }
}
