// Stand-in for the cost app's (macc/cad) BaseInfoService: whether an accounting org costs by process, read from the
// store's cad_orgparam rows (org, startprocess; no row: off), and which work centres the store's cad_costcenterrel
// rows (costcenter, workcenter) reference.
package apps.macc.cad;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class BaseInfoService {

    public Map<String, Object> getBaseInfo(Long orgId, Map<String, Object> param) {
        DynamicObject setting = QueryServiceHelper.queryOne("cad_orgparam", "startprocess",
                new QFilter[] {new QFilter("org", "=", orgId)});
        Map<String, Object> result = new HashMap<>(4);
        result.put("msg", "success");
        result.put("curOrgStartProcess", setting != null && setting.getBoolean("startprocess"));
        return result;
    }

    public Map<String, Object> isWorkCenterRef(Collection<Long> workCenterIds) {
        JSONArray referenced = new JSONArray();
        for (DynamicObject row : QueryServiceHelper.query("cad_costcenterrel", "workcenter",
                new QFilter[] {new QFilter("workcenter", "in", workCenterIds)})) {
            if (!referenced.contains(row.getLong("workcenter"))) {
                referenced.add(row.getLong("workcenter"));
            }
        }
        JSONObject data = new JSONObject();
        data.put("refWorkCenterIds", referenced);
        Map<String, Object> result = new HashMap<>(2);
        result.put("data", data);
        return result;
    }
}
