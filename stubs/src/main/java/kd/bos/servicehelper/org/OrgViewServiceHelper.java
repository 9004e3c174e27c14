// Stand-in for the platform's kd.bos.servicehelper.org.OrgViewServiceHelper: the orgs of a view that the user may use
// (the one user of this host may use all of the store's orgs).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrgViewServiceHelper {
    private OrgViewServiceHelper() {
    }

    public static List<Map<String, String>> getAllPermissionOrgs(String entityNumber, String orgViewType) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Long orgId : OrgUnitServiceHelper.getAllOrg(orgViewType)) {
            Map<String, String> org = new HashMap<>();
            org.put("id", String.valueOf(orgId));
            result.add(org);
        }
        return result;
    }
}
