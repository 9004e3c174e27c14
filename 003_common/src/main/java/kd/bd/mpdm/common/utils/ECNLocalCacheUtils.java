/*
 * Keeps engineering-change BOM objects between requests, either in a per-tenant local memory cache
 * under the BOM's id or as a Base64 string the caller carries. serializeToBase64 and
 * deSerializeFromBase64 must be called with the same cache type. In lccache mode the first stores
 * the object and returns its id, and the second reads it back by that id. Each cache access
 * resolves the current tenant's region again through getTenantCache, which needs a non-empty
 * tenant id.
 */
package kd.bd.mpdm.common.utils;

import java.util.Set;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 工程变更缓存工具类。
 *
 */
@SdkDeprecated
public class ECNLocalCacheUtils {

    /**
     * Filled once by initLocalCtrlCache. The get, put and clear methods below look the cache up
     * themselves and do not read this field.
     */
    @SuppressWarnings({"rawtypes"})
    public static LocalMemoryCache currentLocal = null;
    public static final String PDM_ECN_REGION = "PDM_ECN_LC";
    public static final String PDM_ECOBOM = "pdm_ecobom";
    /**
     * Cache-type values compared case-insensitively by the serialize and deserialize methods; any
     * value other than lccache means Base64.
     */
    public static final String CACHETYE_PGCACHE = "pgcache";
    public static final String CACHETYE_LCCACHE = "lccache";

    private static final Log logger = LogFactory.getLog(ECNLocalCacheUtils.class);

    /**
     * 获取当前租户。
     *
     * @return 当前租户
     */
    public static String getAcctId() {
        // Throws a business exception rather than returning an empty id, because the id names the
        // cache.
        String acctId = CacheKeyUtil.getAcctId();
        if (acctId == null || acctId.length() == 0) {
            throw new KDBizException(ResManager.loadKDString("当前租户为空。", "ECNLocalCacheUtils_3", "bd-mpdm-common"));
        }
        return acctId;
    }

    /**
     * 初始化本机缓存监控区域。
     *
     */
    public static synchronized void initLocalCtrlCache() {
        // Synchronized so that concurrent callers set the field only once.
        if (currentLocal == null) {
            currentLocal = getTenantCache();
        }
    }

    @SuppressWarnings({"rawtypes"})
    private static LocalMemoryCache getTenantCache() {
        // Gets or creates the PDM_ECN_LC region for the current tenant, with a timeout of 3600 and
        // a memory limit of 10000 in the units CacheConfigInfo uses.
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(3600);
        info.setMaxMemSize(10000);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(getAcctId(), PDM_ECN_REGION, info);
    }

    /**
     * 从本机缓存监控区域获取缓存对象。
     *
     * @param keyString 监控对象key
     * @return 缓存对象
     */
    public static Object getLocalCtrlCache(final String keyString) {
        return getTenantCache().get(keyString);
    }

    /**
     * 将缓存对象放入本机缓存监控区域。
     *
     * @param keyString 监控对象key
     */
    @SuppressWarnings({"unchecked"})
    public static void setLocalCtrlCache(final String keyString, final Object cacheObject) {
        getTenantCache().put(keyString, cacheObject);
    }

    /**
     * 清理指缓存对象
     *
     * @param keyStringSet key集合
     */
    @SuppressWarnings({"unchecked"})
    public static void clearLocalCtrlCache(final Set<String> keyStringSet) {
        // A null or empty set is a no-op.
        if (keyStringSet == null || keyStringSet.isEmpty()) {
            return;
        }
        LocalMemoryCache cache = getTenantCache();
        for (String keyString : keyStringSet) {
            cache.remove(keyString);
        }
    }

    /**
     * 序列化工程变更BOM动态对象到Base64字符串。
     *
     * @param  cacheType 缓存类型，CACHETYE_LCCACHE 使用本机缓存并返回id，其他类型序列化为Base64字符串
     * @param  ecoBom 工程变更BOM动态对象
     * @return Base64字符串结果或缓存key
     */
    public static String serializeToBase64(final DynamicObject ecoBom, String cacheType) {
        String keyString = "";
        if (ECNLocalCacheUtils.CACHETYE_LCCACHE.equalsIgnoreCase(cacheType)) {
            // An id of null or 0 leaves no key to store the BOM under, so a business exception is
            // thrown.
            Long ecoBomId = ecoBom.getLong("id");
            if (ecoBomId == null || ecoBomId.equals(0L)) {
                String msg = String.format(ResManager.loadKDString("缓存取数失败，请联系系统管理员查看。", "ECNLocalCacheUtils_2", "bd-mpdm-common"), ecoBomId);
                throw new KDBizException(new ErrorCode("mpdm-ecn-localcache", msg));
            }
            keyString = ecoBomId.toString();
            // The id is returned as the key that deSerializeFromBase64 later uses.
            ECNLocalCacheUtils.setLocalCtrlCache(keyString, ecoBom);
        } else {
            // Other cache types return the whole object as Base64 text.
            keyString = SerializationUtils.serializeToBase64(ecoBom);
        }
        return keyString;
    }

    /**
     * 将Base64字符串反序列化成工程变更BOM动态对象。
     *
     * @param ecoBomId Base64字符串或缓存key
     * @param cacheType 缓存类型，CACHETYE_LCCACHE 从本机缓存读取，其他类型从Base64字符串反序列化
     * @return 工程变更BOM动态对象
     */
    @SdkDeprecated
    public static DynamicObject deSerializeFromBase64(final String ecoBomId, String cacheType) {
        if (ECNLocalCacheUtils.CACHETYE_LCCACHE.equalsIgnoreCase(cacheType)) {
            Object cacheObject = ECNLocalCacheUtils.getLocalCtrlCache(ecoBomId);
            // A missing entry yields null after a warning and the current call stack are logged,
            // so callers must check for null.
            if (cacheObject == null) {
                String msg = String.format(ResManager.loadKDString("工程变更BOM数据缓存已失效，请退出重试。ecoBomId:“%1$s”。", "ECNLocalCacheUtils_1", "bd-mpdm-common"), ecoBomId);
                logger.warn(msg);

                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement errorST : stackTrace) {
                    if (null != errorST) {
                        sb.append(errorST).append("\r\n");
                    }
                }
                logger.warn(sb.toString());

                return null;
            }

            return (DynamicObject)cacheObject;
        }

        // Outside lccache mode the argument is Base64 text, not an id.
        return (DynamicObject)SerializationUtils.deSerializeFromBase64(ecoBomId);
    }

}
