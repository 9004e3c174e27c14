// Stand-in for the platform's kd.bos.permission.cache.util.AppendPermBySureAppEntPermItemUtil: copies granted permission items
// to new ones. The permission store is one in-memory list here: each mapping row (source app, entity, item, target app,
// entity, item) is checked and recorded.
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.model.PermResult;

public class AppendPermBySureAppEntPermItemUtil {
    private static final List<Object[]> APPENDED = new ArrayList<>();

    private AppendPermBySureAppEntPermItemUtil() {
    }

    public static synchronized PermResult upgrade(List<Object[]> old2NewPermMapList, StringBuilder processInfo) {
        int done = 0;
        for (Object[] row : old2NewPermMapList) {
            boolean complete = row != null && row.length >= 6;
            for (int i = 0; complete && i < 6; i++) {
                complete = row[i] != null;
            }
            if (!complete) {
                processInfo.append("incomplete permission item mapping: ").append(java.util.Arrays.toString(row)).append('\n');
                return new PermResult(false);
            }
            APPENDED.add(row);
            done++;
        }
        processInfo.append("appended ").append(done).append(" permission item mappings").append('\n');
        return new PermResult(true);
    }
}
