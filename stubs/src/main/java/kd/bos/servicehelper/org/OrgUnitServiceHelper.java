// Stand-in for the platform's kd.bos.servicehelper.org.OrgUnitServiceHelper: answers from the store's bos_org rows. An org
// has a duty when its flag is set (02 fispurchase, 03 fissale, 04 fisproduce, 05 fisinventory, 10 fisaccounting). The store
// holds no relations between orgs, so an org is related only to itself.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    private static final String ORG = "bos_org";
    private static final Map<String, String> DUTY_FLAGS = new HashMap<>();

    static {
        DUTY_FLAGS.put("02", "fispurchase");
        DUTY_FLAGS.put("03", "fissale");
        DUTY_FLAGS.put("04", "fisproduce");
        DUTY_FLAGS.put("05", "fisinventory");
        DUTY_FLAGS.put("10", "fisaccounting");
    }

    private OrgUnitServiceHelper() {
    }

    private static List<DynamicObject> orgs() {
        List<DynamicObject> rows = QueryServiceHelper.query(ORG, "id,parent," + String.join(",", DUTY_FLAGS.values()),
                new QFilter[0]);
        return rows == null ? new ArrayList<DynamicObject>() : rows;
    }

    private static DynamicObject org(Object orgId) {
        if (orgId == null) {
            return null;
        }
        for (DynamicObject row : orgs()) {
            if (String.valueOf(row.get("id")).equals(String.valueOf(orgId))) {
                return row;
            }
        }
        return null;
    }

    private static boolean hasDuty(DynamicObject org, String viewType) {
        if (org == null) {
            return false;
        }
        String flag = viewType == null ? null : DUTY_FLAGS.get(viewType);
        if (flag == null) {
            return true;
        }
        Object value = org.get(flag);
        return value instanceof Boolean ? (Boolean) value : "1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value));
    }

    private static Long id(DynamicObject org) {
        Object id = org.get("id");
        return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(String.valueOf(id));
    }

    public static boolean checkOrgFunction(Long orgId, String viewType) {
        return hasDuty(org(orgId), viewType);
    }

    public static List<Long> filterOrgDuty(List<Long> orgIds, String viewType) {
        List<Long> result = new ArrayList<>();
        if (orgIds != null) {
            for (Long orgId : orgIds) {
                if (checkOrgFunction(orgId, viewType)) {
                    result.add(orgId);
                }
            }
        }
        return result;
    }

    public static List<Long> getAllOrg(String viewType) {
        List<Long> result = new ArrayList<>();
        for (DynamicObject org : orgs()) {
            if (hasDuty(org, viewType)) {
                result.add(id(org));
            }
        }
        return result;
    }

    /**
     * includeDisabled is ignored, and orgs() applies no enable filter, so disabled orgs are always
     * listed. The platform leaves them out when the flag is false.
     */
    public static List<Long> getAllOrgByViewNumber(String viewType, boolean includeDisabled) {
        return getAllOrg(viewType);
    }

    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
        return getAllToOrg(fromViewType, toViewType, orgId, true);
    }

    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        List<Long> result = new ArrayList<>();
        if (includeSelf && checkOrgFunction(orgId, toViewType)) {
            result.add(orgId);
        }
        return result;
    }

    public static List<Long> getFromOrgs(String toViewType, Long orgId, String fromViewType) {
        return getAllToOrg(toViewType, fromViewType, orgId, true);
    }

    public static List<Long> getBizRelationOrgIds(OrgRelationParam param) {
        return getAllToOrg(param.getFromViewType(), param.getToViewType(), param.getOrgId(), param.isIncludeSelf());
    }

    public static long getDefaultOrgRelation(OrgRelationParam param) {
        List<Long> related = getBizRelationOrgIds(param);
        return related.isEmpty() ? 0L : related.get(0);
    }

    /** The accounting org of an org: itself when it keeps accounts, else none (an empty map). */
    public static Map<String, Object> getCompanyByOrg(Long orgId, boolean includeAdmin, boolean onlyAccounting) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = org(orgId);
        if (org != null && (!onlyAccounting || hasDuty(org, "10"))) {
            company.put("id", id(org));
        }
        return company;
    }

    public static Map<String, Object> getOrgProperty(Long orgId, List<String> propertyNames) {
        Map<String, Object> values = new LinkedHashMap<>();
        List<DynamicObject> rows = QueryServiceHelper.query(ORG, "id," + String.join(",", propertyNames),
                new QFilter[] { new QFilter("id", "=", orgId) });
        DynamicObject row = rows == null || rows.isEmpty() ? null : rows.get(0);
        for (String name : propertyNames) {
            values.put(name, row == null ? null : row.get(name));
        }
        return values;
    }

    /** The org at the top: the first one without a parent. */
    public static long getRootOrgId() {
        for (DynamicObject org : orgs()) {
            Object parent = org.get("parent");
            if (parent == null || "0".equals(String.valueOf(parent))) {
                return id(org);
            }
        }
        return 0L;
    }
}
