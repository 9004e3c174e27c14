/*
 * Static wrapper for process-route lookups. Most methods pack their arguments into an Object array
 * and dispatch by method name to MsProcessRouteQueryService through DispatchServiceHelper, casting
 * the remote result to a DynamicObject or a Map. The id and material lookups target the pdm app,
 * while both queryRouteMapFromCache overloads target fmm. getRouteDataBySelectPropertirs reads
 * pdm_route records through the platform cache instead.
 */
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @Description 工艺路线缓冲服务 <br>
 * 通过微服务从工艺路线缓存中获取数据
 */
public class MsProcessRouteQueryHelper {

    /**
     * 查询路线的接口
     * @param idSet 路线ID集合
     * @return  路线数据
     */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> idSet) {
        // The Map cast is unchecked, so its key and value types are not verified on return.
        return (Map<Object, DynamicObject>)DispatchServiceHelper.invokeBizService("mmc",
                "pdm", "MsProcessRouteQueryService", "queryProcessRouteCacheBySet", new Object[] {idSet});
    }

    /**
     * 查询路线的接口
     * @param id  路线ID
     * @return  路线数据
     */
    public static DynamicObject getDataCacheByID(Object id) {
        return (DynamicObject)DispatchServiceHelper.invokeBizService("mmc",
                "pdm", "MsProcessRouteQueryService", "queryProcessRouteCacheById", new Object[] {id});
    }

    /**
     * 通过服务从路线缓存中获取对应工艺路线
     */
    @Deprecated
    public static DynamicObject getRouteFromCache(DynamicObject mftmaterial, DynamicObject org) {

        // Material and org are sent as two positional arguments to
        // queryProcessRouteCacheByMaterial.
        return (DynamicObject)DispatchServiceHelper.invokeBizService("mmc",
                "pdm", "MsProcessRouteQueryService", "queryProcessRouteCacheByMaterial", new Object[]{mftmaterial,org});
    }
    /**
     * 通过服务从路线缓存中获取工艺路线
     *
     */
    @Deprecated
    public static Map<Object,DynamicObject> queryRouteMapFromCache(DynamicObject mftmaterial,DynamicObject org,String selectProperties){
        // Only material, org and the selected properties are sent, to the remote method
        // queryRouteMapFromCache in the fmm app.
        return (Map<Object,DynamicObject>)DispatchServiceHelper.invokeBizService("mmc",
                "fmm", "MsProcessRouteQueryService", "queryRouteMapFromCache", new Object[]{mftmaterial,org,selectProperties});
    }

    /**
     * 根据ID集合和查询属性获取数据
     * @param idSet 路线ID集合
     * @param sp select字段
     * @return 路线数据，ID集合为空时返回空Map
     */
    public static Map<Object, DynamicObject> getRouteDataBySelectPropertirs(Set<Object> idSet, String sp) {
        // A null or empty set returns at once, so no "in" filter or cache load is built; for
        // example, an empty HashSet yields an empty map.
        if(idSet == null || idSet.isEmpty()){
            // Collections.emptyMap is immutable, so callers cannot add entries to this result.
            return Collections.emptyMap();
        }
        QFilter qfilter = new QFilter("id", "in", idSet);
        // Loads pdm_route with only the fields in sp and returns the records keyed by primary key.
        return BusinessDataServiceHelper.loadFromCache("pdm_route", sp, new QFilter[]{qfilter});
    }

    /**
     * 根据：物料，组织，生产版本，辅助属性，需求类型，WBS，项目，跟踪号，查询工艺路线，并按照Map数据对象返回
     */
    public static Map<Object,DynamicObject> queryRouteMapFromCache(DynamicObject mftmaterial,DynamicObject org,
    		DynamicObject manuversion,DynamicObject auxproperty,DynamicObject requiretype, DynamicObject wbs, DynamicObject project
    		,DynamicObject track,String selectProperties){
        // Nine positional arguments go to queryProcessRouteMap, with selectProperties last after
        // the eight lookup objects. This remote method name differs from the one used by the
        // three-argument overload.
        return (Map<Object,DynamicObject>)DispatchServiceHelper.invokeBizService("mmc",
                "fmm", "MsProcessRouteQueryService", "queryProcessRouteMap", 
                new Object[]{mftmaterial,org,manuversion,auxproperty,requiretype,wbs,project,track,selectProperties});
    }
}
