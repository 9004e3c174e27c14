// Stand-in for the platform's kd.bos.servicehelper.permission.PermissionServiceHelper: the sign-in and permission service is
// not here; the one user of this host may do everything, in every org of the store (bos_org).
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class PermissionServiceHelper {
    /** The platform's answer for "has the permission". */
    public static final int HAS_PERMISSION = 1;

    private PermissionServiceHelper() {
    }

    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        return HAS_PERMISSION;
    }

    public static int checkPermission(Long userId, Long orgId, String orgViewType, String appId, String entityNum,
            String permItemId) {
        return HAS_PERMISSION;
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult(true, OrgUnitServiceHelper.getAllOrg(null));
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String orgViewType, String appId, String entityNum,
            String permItemId) {
        return new HasPermOrgResult(true, OrgUnitServiceHelper.getAllOrg(orgViewType));
    }

    public static List<Long> getAllPermissionOrgs(Long userId, String appId, String entityNum, String permItemId) {
        return OrgUnitServiceHelper.getAllOrg(null);
    }

    public static HasPermOrgResult getUserHasPermOrgs(Long userId) {
        return new HasPermOrgResult(true, OrgUnitServiceHelper.getAllOrg(null));
    }

    public static void clearAllCache() {
    }
}
