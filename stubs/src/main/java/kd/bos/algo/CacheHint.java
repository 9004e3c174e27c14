// Stand-in for the platform's kd.bos.algo.CacheHint: options of DataSet.cache (kept in memory here).
package kd.bos.algo;

public class CacheHint {
    private static final CacheHint DEFAULT = new CacheHint();

    public static CacheHint getDefault() {
        return DEFAULT;
    }
}
