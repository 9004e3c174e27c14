// Stand-in for the platform's kd.bos.login.utils.DateUtils: formats a date with the pattern given as the first argument.
package kd.bos.login.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    private DateUtils() {
    }

    public static String formatDate(Date date, Object[] args) {
        if (date == null) {
            return null;
        }
        String pattern = args != null && args.length > 0 && args[0] != null ? args[0].toString() : "yyyy-MM-dd";
        return new SimpleDateFormat(pattern).format(date);
    }
}
