// Stand-in for the platform's kd.bos.util.StringUtils: null-safe string checks.
package kd.bos.util;

public class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** True for a decimal number such as "12", "-3" or "4.5". */
    public static boolean isNumberString(String text) {
        return text != null && text.matches("[-+]?\\d+(\\.\\d+)?");
    }
}
