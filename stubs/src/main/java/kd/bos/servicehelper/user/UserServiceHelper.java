// Stand-in for the platform's kd.bos.servicehelper.user.UserServiceHelper: the current user of this host (RequestContext)
// and what the store's bos_user rows say of users.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {
    private UserServiceHelper() {
    }

    public static Long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The current user's bos_user row; a row holding only the id when the store has none. */
    public static DynamicObject getCurrentUser(String selectProperties) {
        Long userId = getCurrentUserId();
        if (QueryServiceHelper.exists("bos_user", userId)) {
            return BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        }
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", userId);
        return user;
    }

    /** The departments of the user's bos_user row (entry "entryentity", field "dpt"). */
    public static List<Long> getUserDepartments(Long userId, boolean onlyMain, boolean includeSub) {
        List<Long> result = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "entryentity.dpt as dpt",
                new QFilter[] { new QFilter("id", "=", userId) })) {
            Object dpt = row.get("dpt");
            if (dpt instanceof DynamicObject) {
                dpt = ((DynamicObject) dpt).getPkValue();
            }
            if (dpt != null && !"0".equals(dpt.toString())) {
                result.add(Long.valueOf(dpt.toString()));
            }
        }
        return result;
    }

    /** The user's main org: the org of this host's request context. */
    public static Long getUserMainOrgId(Long userId) {
        return RequestContext.get().getOrgId();
    }
}
