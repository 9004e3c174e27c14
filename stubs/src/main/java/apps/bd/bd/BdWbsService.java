// Stand-in for the base-data app's (bd/bd) BdWbsService, another app of the platform that is not rebuilt: it lists the
// WBS rows of projects, here the store's bd_wbs rows whose project (a bd_project) is one of those asked for.
package apps.bd.bd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.LongPredicate;

import host.DataStore;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

public class BdWbsService {

    /** The WBS rows of the project with that number. */
    public Map<String, Object> queryBdWbs(String projectNumber, Object p2, Object p3, Object p4, Object p5) {
        return wbsOf(projectId -> {
            DynamicObject project = DataStore.get().row("bd_project", projectId);
            return project != null && Values.same(project.get("number"), projectNumber);
        });
    }

    /** The WBS rows of the projects with those ids. */
    public Map<String, Object> queryBdWbsForProject(Collection<Long> projectIds, Object p2, Object p3, Object p4,
            Object p5) {
        return wbsOf(projectIds::contains);
    }

    private static Map<String, Object> wbsOf(LongPredicate project) {
        ArrayList<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject wbs : DataStore.get().rows("bd_wbs")) {
            if (project.test(Values.toLong(wbs.get("project")))) {
                Map<String, Object> item = new HashMap<>(4);
                item.put("wbsId", wbs.getPkValue());
                data.add(item);
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
