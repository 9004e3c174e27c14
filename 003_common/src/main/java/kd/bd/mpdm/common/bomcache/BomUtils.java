/*
 * Provides two helpers for BOM and routing code. The first returns a fixed far-future end date for
 * records with no real expiry. The second returns the record IDs of an entity that have a row in
 * the platform data-lock table.
 */
package kd.bd.mpdm.common.bomcache;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * BOM、工艺路线的公共处理：缺省失效日期、数据锁检查
 */
public class BomUtils {

    /**
     * 缺省失效日期：2999-12-31
     */
    public static Date getEndDate() {
        Calendar calendar = Calendar.getInstance();
        // Clearing first zeroes the time fields and milliseconds, so the result is midnight at the
        // start of that day instead of carrying the current time.
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }

    /**
     * 被锁定（bos_datalock 有记录）的数据ID
     *
     * @param ids 数据ID
     * @param entityName 实体标识
     * @param operation 操作（锁按实体与数据记录，不区分操作）
     */
    public static Set<String> checkEntityIsLock(List<String> ids, String entityName, String operation) {
        // A null ids list throws on size(); an empty list returns an empty set without running a
        // query.
        Set<String> lockIds = new HashSet<>(ids.size());
        if (ids.isEmpty()) {
            return lockIds;
        }
        // Lock rows are matched only by object ID and entity number.
        QFilter filter = new QFilter("objectid", "in", ids).and(new QFilter("entitykey.number", "=", entityName));
        for (DynamicObject lock : QueryServiceHelper.query("bos_datalock", "objectid", new QFilter[] {filter})) {
            lockIds.add(lock.getString("objectid"));
        }
        return lockIds;
    }
}
