/*
 * Gets production versions from a cache held by another service by calling
 * MsManuVersionQueryService in the pdm app of mmc through DispatchServiceHelper.
 */
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @Description 生产版本缓冲服务 <br>
 * 通过微服务从生产版本缓存中获取数据
 */
public class MsManuVersionQueryHelper {

    /**
     * 查询生产版本的接口
     * @param idSet 生产版本ID集合
     * @return 生产版本数据
     */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> idSet) {
        // The arguments travel as a one-element array, and the result is cast to Map without any
        // check of its key or value types.
        return (Map<Object, DynamicObject>) DispatchServiceHelper.invokeBizService("mmc",
                "pdm", "MsManuVersionQueryService", "queryManuVersionCacheBySet", new Object[] {idSet});
    }

    /**
     * 查询生产版本的接口
     * @param id 生产版本ID
     * @return 生产版本数据
     */
    public static DynamicObject getDataCacheByID(Object id) {
        return (DynamicObject) DispatchServiceHelper.invokeBizService("mmc",
                "pdm", "MsManuVersionQueryService", "queryManuVersionCacheById", new Object[] {id});
    }
}
