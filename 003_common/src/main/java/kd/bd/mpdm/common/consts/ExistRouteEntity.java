/*
 * Holds six independent maps of existing routings, split by whether the routing is the main one
 * and by process type A, B or C. Callers fill and read the maps through the getters, which return
 * the live maps and not copies.
 */
package kd.bd.mpdm.common.consts;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据库中已有的工艺路线：按工艺类型（A 物料、B 物料组、C 通用）及是否主工艺路线，唯一性键 - 工艺路线ID集合
 */
public class ExistRouteEntity {

    /**
     * Each map starts empty and is final, so a reference obtained from a getter stays valid for
     * the life of the object.
     */
    private final Map<String, Object> mainAMap = new HashMap<>(16);

    private final Map<String, Object> mainBMap = new HashMap<>(16);

    private final Map<String, Object> mainCMap = new HashMap<>(16);

    private final Map<String, Object> noMainAMap = new HashMap<>(16);

    private final Map<String, Object> noMainBMap = new HashMap<>(16);

    private final Map<String, Object> noMainCMap = new HashMap<>(16);

    public Map<String, Object> getMainAMap() {
        return mainAMap;
    }

    public Map<String, Object> getMainBMap() {
        return mainBMap;
    }

    public Map<String, Object> getMainCMap() {
        return mainCMap;
    }

    public Map<String, Object> getNoMainAMap() {
        return noMainAMap;
    }

    public Map<String, Object> getNoMainBMap() {
        return noMainBMap;
    }

    public Map<String, Object> getNoMainCMap() {
        return noMainCMap;
    }
}
