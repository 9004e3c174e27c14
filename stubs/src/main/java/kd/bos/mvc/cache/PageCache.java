// Stand-in for the platform's kd.bos.mvc.cache.PageCache: a page's string cache, shared in memory by every PageCache of the same page id.
package kd.bos.mvc.cache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();
    private final String pageId;

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    private Map<String, String> page() {
        return PAGES.computeIfAbsent(String.valueOf(pageId), k -> Collections.synchronizedMap(new LinkedHashMap<String, String>()));
    }

    @Override
    public String get(String key) {
        return page().get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            page().remove(key);
        } else {
            page().put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        page().remove(key);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    /** Drops a closed page's cache. */
    public static void release(String pageId) {
        PAGES.remove(String.valueOf(pageId));
    }
}
