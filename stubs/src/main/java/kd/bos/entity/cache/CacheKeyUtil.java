// Stand-in for the platform's kd.bos.entity.cache.CacheKeyUtil: the account part of cache keys.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public final class CacheKeyUtil {
    private CacheKeyUtil() {
    }

    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
