// Stand-in for the platform's kd.bos.servicehelper.parameter.SystemParamServiceHelper: bill and app parameters, kept in
// memory; the host fills them from a script's "parameters" ({"<form or app id>": {"<param>": value}}). Unset ones are null.
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    private static final Map<String, Object> PARAMS = new ConcurrentHashMap<>();

    private SystemParamServiceHelper() {
    }

    public static void setParameter(String ownerId, String name, Object value) {
        if (value == null) {
            PARAMS.remove(ownerId + "." + name);
        } else {
            PARAMS.put(ownerId + "." + name, value);
        }
    }

    public static void clear() {
        PARAMS.clear();
    }

    public static Object getBillParameter(String formId, String name) {
        return PARAMS.get(formId + "." + name);
    }

    public static Object loadAppParameterFromCache(AppParam appParam, String name) {
        return PARAMS.get(appParam.getAppId() + "." + name);
    }
}
