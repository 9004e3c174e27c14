// Stand-in for the platform's kd.bos.kdtx.common.CommonParam: a branch parameter as named values.
package kd.bos.kdtx.common;

import java.util.HashMap;
import java.util.Map;

public class CommonParam implements Param {
    private final Map<String, Object> values = new HashMap<>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public String toString() {
        return new java.util.TreeMap<>(values).toString();
    }
}
