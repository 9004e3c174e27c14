// Stand-in for the platform's kd.bos.servicehelper.user.UserConfigServiceHelper: a user's saved settings; none is saved here.
package kd.bos.servicehelper.user;

public class UserConfigServiceHelper {
    private UserConfigServiceHelper() {
    }

    public static String getSetting(long userId, String key) {
        return null;
    }
}
