// Stand-in for the planning app's (mmc/mrp) IRunCPSService: the state of a kitting (CPS) run, read from the store's
// mrp_caculate_log row of that id (calculatestatus, calculatepro, number, startdate); an unknown run has none. Starting
// a run is not here: the callers' licence check refuses it first.
package apps.mmc.mrp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class IRunCPSService {

    public Map<String, Object> queryLogStatus(Long logId) {
        Map<String, Object> status = new HashMap<>(8);
        DynamicObject log = QueryServiceHelper.queryOne("mrp_caculate_log",
                "calculatestatus, calculatepro, number, startdate", new QFilter[] {new QFilter("id", "=", logId)});
        if (log != null) {
            status.put("calculatestatus", log.getString("calculatestatus"));
            status.put("calculatepro", log.getBigDecimal("calculatepro"));
            status.put("number", log.getString("number"));
            status.put("startdate", log.getDate("startdate"));
        }
        return status;
    }
}
