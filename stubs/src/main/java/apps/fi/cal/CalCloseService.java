// Stand-in for the costing app's (fi/cal) CalCloseService: the close dates of settlement orgs, read from the store's
// cal_closeaccount rows (org, startdate, closedate); an org without a row has no dates.
package apps.fi.cal;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalCloseService {

    public Map<String, Map<Long, Object[]>> getOwnerCloseDate(Collection<Long> ownerIds) {
        Map<Long, Object[]> closeDate = new HashMap<>(8);
        Map<Long, Object[]> startDate = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("cal_closeaccount", "org, startdate, closedate",
                new QFilter[] {new QFilter("org", "in", ownerIds)})) {
            closeDate.put(row.getLong("org"), new Object[] {row.getDate("closedate")});
            startDate.put(row.getLong("org"), new Object[] {row.getDate("startdate")});
        }
        Map<String, Map<Long, Object[]>> result = new HashMap<>(4);
        result.put("closeDate", closeDate);
        result.put("startDate", startDate);
        return result;
    }
}
