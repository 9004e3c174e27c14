// Stand-in for the platform's kd.bos.devportal.common.util.AppUtils: page permission of the current user; one user who may do all here.
package kd.bos.devportal.common.util;

public class AppUtils {
    private AppUtils() {
    }

    public static boolean checkPagePermission(String formId, String permItemId) {
        return true;
    }
}
