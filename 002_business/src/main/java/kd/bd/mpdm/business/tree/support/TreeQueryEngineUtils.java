/*
 * Static helpers for tree queries: checks on the query context's expand method and target level,
 * and a row-id counter kept in a distributed cache.
 */
package kd.bd.mpdm.business.tree.support;

import kd.bd.mpdm.business.tree.ExpandMethod;
import kd.bd.mpdm.business.tree.TreeQueryContext;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class TreeQueryEngineUtils {
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("MMC-TreeQueryEngine");

    // 是否是到达目标层
    public static boolean reachedTargetLevel(int level, TreeQueryContext treeQueryContext) {
        return level == treeQueryContext.getTargetLevel();
    }

    /**
     * 是否只有第一层
     */
    public static boolean isOnlyFirstLevel(TreeQueryContext treeQueryContext) {
        // True for FIRST_LEVEL, or when the target level is exactly 1.
        return treeQueryContext.getExpandMethod() == ExpandMethod.FIRST_LEVEL
                || reachedTargetLevel(1, treeQueryContext);
    }

    /**
     * 是否只有末级
     */
    public static boolean isOnlyLastLevel(TreeQueryContext treeQueryContext) {
        return treeQueryContext.getExpandMethod() == ExpandMethod.LAST_LEVEL;
    }

    public static int incrCache(String key) {
        // The cache returns a long, and the cast to int keeps only its low 32 bits, so ids wrap
        // once the counter passes Integer.MAX_VALUE.
        return (int) cache.inc(key);
    }
}
