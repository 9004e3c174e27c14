// Stand-in for the platform's kd.bos.servicehelper.user.UserConfigServiceHelper: a user's saved settings, kept in memory.
package kd.bos.servicehelper.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserConfigServiceHelper {
    private static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();

    private UserConfigServiceHelper() {
    }

    public static String getSetting(long userId, String key) {
        return SETTINGS.get(userId + "." + key);
    }

    public static void saveSetting(long userId, String key, String value) {
        if (value == null) {
            SETTINGS.remove(userId + "." + key);
        } else {
            SETTINGS.put(userId + "." + key, value);
        }
    }

    /** Forgets every saved setting (a new run of the host). */
    public static void clear() {
        SETTINGS.clear();
    }
}
