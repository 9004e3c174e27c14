// Stand-in for the platform's kd.bos.servicehelper.license.LicenseServiceHelper: the licence service is not here, so every
// check answers: no licence.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    private static final String NO_LICENCE = "No licence: this stand-in platform has no licence service.";

    private LicenseServiceHelper() {
    }

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObjNumber, Long userId) {
        return new LicenseCheckResult(false, NO_LICENCE);
    }

    public static LicenseCheckResult checkPerformGroup(String performGroupNumber) {
        return new LicenseCheckResult(false, NO_LICENCE);
    }
}
