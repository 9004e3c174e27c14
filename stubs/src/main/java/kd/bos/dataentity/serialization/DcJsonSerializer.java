// Stand-in for the platform's kd.bos.dataentity.serialization.DcJsonSerializer: reads a JSON object (entries as arrays) into a DynamicObject of the binder's type.
package kd.bos.dataentity.serialization;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public Object deserializeFromString(String json, Object dataEntity) {
        return read(JSON.parseObject(json), binder.getDataEntityType());
    }

    private static DynamicObject read(JSONObject json, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            if (e.getValue() instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object row : (JSONArray) e.getValue()) {
                    if (row instanceof JSONObject) {
                        DynamicObject child = read((JSONObject) row, rows.getDynamicObjectType());
                        rows.add(child);
                    }
                }
            } else if (e.getValue() instanceof JSONObject) {
                obj.set(e.getKey(), read((JSONObject) e.getValue(), new DynamicObjectType(e.getKey())));
            } else {
                obj.set(e.getKey(), e.getValue());
            }
        }
        return obj;
    }
}
