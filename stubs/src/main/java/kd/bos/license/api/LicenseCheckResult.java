// Stand-in for the platform's kd.bos.license.api.LicenseCheckResult: the answer of a licence check.
package kd.bos.license.api;

import kd.bos.form.FormShowParameter;

public class LicenseCheckResult {
    private final boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }

    /** The form the platform would show instead; none here. */
    public FormShowParameter getCancelFormShowParameter() {
        return null;
    }
}
