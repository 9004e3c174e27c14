// Stand-in for the platform's kd.bos.service.KDDateUtils: the current time.
package kd.bos.service;

import java.util.Date;

public class KDDateUtils {
    private KDDateUtils() {
    }

    public static Date now() {
        return new Date();
    }
}
