/*
 * Reads and writes Gantt page state in two stores: the string page cache taken from the current
 * session, and an object store keyed by page id plus cache key. The data-model variants compare
 * the requested model type with the page's main data model type. The main model uses the plain
 * key; any other model prefixes the key with its type and a dot, so several models can share one
 * page without key clashes. A writer and its reader must pass the same model type, or the value is
 * stored under one key and looked up under another.
 */
package kd.bd.mpdm.common.gantt.util;

import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * 此工具类提供了对于{@link IPageCache}的读取及封装<br/>
 * 具备<br/>
 * 1.获取PageCache<br/>
 * 2.缓存与原始PageCache写法一致的数据<br/>
 * 2.1.主数据模型缓存两级缓存（重点：需要特别关注非主数据模型的甘特使用）<br/>
 * 3.拆分超大缓存数据至自定义缓存<br/>
 * <p>
 *
 */
public class GanttCacheUtils {

    /**
     * 根据PageId获取Cache
     *
     * @return
     */
    public static IPageCache getPageCacheByPageId(String pageId) {
        // The cache is resolved through the current session, not through any context passed in.
        IPageCache pageCache =
                SessionManager.getCurrent().getPageCache(pageId);
        return pageCache;
    }

    /**
     * 缓存值
     *
     * @param pageCache
     * @param cacheKey
     * @param vlue
     */
    public static void cache(IPageCache pageCache, String cacheKey, String vlue) {
        pageCache.put(cacheKey, vlue);
    }

    /**
     * 获取缓存
     *
     * @param pageCache
     * @param cacheKey
     * @return
     */
    public static String getCache(IPageCache pageCache, String cacheKey) {
        String value = pageCache.get(cacheKey);
        return value;
    }

    public static void cacheWithDataModel(IPageCache pageCache, String dataModelType, String cacheKey,
                                          String vlue) {
        // Example: with main type task, dataModelType task stores key color as color, and
        // dataModelType resource stores it as resource.color. StringUtils.equals treats two nulls
        // as equal. A null dataModelType that differs from the main type fails at concat.
        String mainDataModelType = GanttDataUtils.getMainDataModelType(pageCache);
        if (StringUtils.equals(mainDataModelType, dataModelType)) {
            //根据主数据模型缓存
            cache(pageCache, cacheKey, vlue);
        } else {
            pageCache.put(
                    dataModelType.concat(".").concat(cacheKey), vlue);
        }
    }

    /**
     * Uses the same key rule as cacheWithDataModel, so it reads back exactly what that method
     * stored for the same model type.
     */
    public static String getCacheWithDataModel(IPageCache pageCache, String dataModelType, String cacheKey) {
        String value = null;
        String mainDataModelType = GanttDataUtils.getMainDataModelType(pageCache);
        if (StringUtils.equals(mainDataModelType, dataModelType)) {
            //根据主数据模型缓存
            value = pageCache.get(cacheKey);
        } else {
            value = pageCache.get(
                    dataModelType.concat(".").concat(cacheKey));
        }
        return value;
    }

    /**
     * Because of the prefix, removing a non-main model's key leaves a main-model value of the same
     * plain name untouched, and the other way round.
     */
    public static void removeCacheWithDataModel(IPageCache pageCache, String dataModelType, String cacheKey) {
        String mainDataModelType = GanttDataUtils.getMainDataModelType(pageCache);
        if (StringUtils.equals(mainDataModelType, dataModelType)) {
            //根据主数据模型缓存
            pageCache.remove(cacheKey);
        } else {
            pageCache.remove(
                    dataModelType.concat(".").concat(cacheKey));
        }
    }

    /**
     * 缓存大对象
     *
     * @param pageId
     * @param cacheKey
     * @param vlue
     */
    public static void cacheBigObject(String pageId, String cacheKey, Object vlue) {
        // Large values go to the separate object store instead of the string page cache, keyed by
        // page id and cache key.
        GanttBigObjectCache.put(pageId, cacheKey, vlue);
    }

    public static void removeCacheBigObject(String pageId, String cacheKey) {
        GanttBigObjectCache.remove(pageId, cacheKey);
    }

    public static <T> T getCacheBigObject(String pageId, String cacheKey) {
        // The cast is unchecked, so a wrong T shows up as a ClassCastException where the caller
        // uses the result, not here.
        return (T) GanttBigObjectCache.get(pageId, cacheKey);
    }

    public static void cacheBigObjectWithDataModel(IPageCache pageCache, String dataModelType, String cacheKey,
                                                   Object vlue) {
        // The page id of the given cache ties the object-store entry to the same page whose main
        // model type is checked below.
        String pageId = pageCache.getPageId();
        String mainDataModelType = GanttDataUtils.getMainDataModelType(pageCache);
        if (StringUtils.equals(mainDataModelType, dataModelType)) {
            //根据主数据模型缓存
            GanttBigObjectCache.put(pageId, cacheKey, vlue);
        } else {
            GanttBigObjectCache.put(pageId,
                    dataModelType.concat(".").concat(cacheKey), vlue);
        }
    }

    public static void removeBigObjectWithDataModel(IPageCache pageCache, String dataModelType, String cacheKey) {
        String pageId = pageCache.getPageId();
        String mainDataModelType = GanttDataUtils.getMainDataModelType(pageCache);
        if (StringUtils.equals(mainDataModelType, dataModelType)) {
            //根据主数据模型缓存
            GanttBigObjectCache.remove(pageId, cacheKey);
        } else {
            GanttBigObjectCache.remove(
                    pageId,
                    dataModelType.concat(".").concat(cacheKey));
        }
    }

    /**
     * Follows the same prefix rule as cacheBigObjectWithDataModel; the cast to T is unchecked here
     * too.
     */
    public static <T> T getCacheBigObjectWithDataModel(IPageCache pageCache, String dataModelType, String cacheKey) {
        T vlue = null;
        String pageId = pageCache.getPageId();
        String mainDataModelType = GanttDataUtils.getMainDataModelType(pageCache);
        if (StringUtils.equals(mainDataModelType, dataModelType)) {
            //根据主数据模型缓存
            vlue = (T) GanttBigObjectCache.get(pageId, cacheKey);
        } else {
            vlue = (T) GanttBigObjectCache.get(pageId,
                    dataModelType.concat(".").concat(cacheKey));
        }
        return vlue;
    }
}
