// Stand-in for the platform's kd.bos.entity.earlywarn.kit.StringUtil: string checks.
package kd.bos.entity.earlywarn.kit;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
