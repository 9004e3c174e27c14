// Stand-in for the platform's kd.bos.dataentity.utils.OrmUtils: deep copy of data entities.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.CloneUtils;

public final class OrmUtils {
    private OrmUtils() {
    }

    public static Object clone(Object dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return new CloneUtils(onlyDbProperty, clearPrimaryKeyValue).clone(dataEntity);
    }
}
