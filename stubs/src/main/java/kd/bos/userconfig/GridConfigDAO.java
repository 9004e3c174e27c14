// Stand-in for the platform's kd.bos.userconfig.GridConfigDAO: a user's saved grid layouts, by form and grid, kept in memory.
package kd.bos.userconfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.operate.GridConfigurationRow;

public class GridConfigDAO {
    /**
     * Layouts live only in this process's memory, keyed by form and grid, and are lost on restart,
     * unlike the platform, which persists them.
     */
    private static final Map<String, List<GridConfigurationRow>> SAVED = new ConcurrentHashMap<>();

    public List<GridConfigurationRow> getGridConfig(String formId, String gridKey) {
        List<GridConfigurationRow> rows = SAVED.get(formId + "|" + gridKey);
        return rows == null ? new ArrayList<GridConfigurationRow>() : new ArrayList<>(rows);
    }

    public void saveGridConfig(String formId, String gridKey, List<GridConfigurationRow> rows) {
        SAVED.put(formId + "|" + gridKey, new ArrayList<>(rows));
    }

    public void deleteGridConfig(String formId, String gridKey) {
        SAVED.remove(formId + "|" + gridKey);
    }
}
