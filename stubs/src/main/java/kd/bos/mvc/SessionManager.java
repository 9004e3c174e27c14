// Stand-in for the platform's kd.bos.mvc.SessionManager: the views open in this process, by page id.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public void addView(String pageId, IFormView view) {
        views.put(pageId, view);
    }

    public void removeView(String pageId) {
        views.remove(pageId);
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    public boolean existView(String pageId) {
        return pageId != null && views.containsKey(pageId);
    }

    public IPageCache getPageCache(String pageId) {
        return new PageCache(pageId);
    }

    public void setRequestThread(boolean requestThread) {
    }
}
