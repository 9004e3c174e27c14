// Stand-in for the platform's kd.bos.form.IPageCache: a page's string cache.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();

    String getPageId();
}
