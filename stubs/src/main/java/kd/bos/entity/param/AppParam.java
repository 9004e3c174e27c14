// Stand-in for the platform's kd.bos.entity.param.AppParam: the key (app id, org id) of an app parameter set.
package kd.bos.entity.param;

public class AppParam {
    private final String appId;
    private final Long orgId;

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public Long getOrgId() {
        return orgId;
    }
}
