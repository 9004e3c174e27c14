/*
 * Static wrapper over the bill-of-materials query service. Most methods pack their arguments into
 * an Object array and dispatch to MsBomQueryService in the mmc cloud and pdm app through
 * DispatchServiceHelper.invokeBizService, then cast the result. The call is positional, so each
 * array's order must match the remote method's parameter order. getBomDataBySelectPropertirs
 * instead reads pdm_mftbom records locally through BusinessDataServiceHelper's cache. No state is
 * held between calls.
 */
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 物料清单缓冲服务 <br>
 * 通过微服务从物料清单缓存中获取数据
 */
public class MsBomQueryHelper {

    /**
     * 查询物料清单的接口
     * @param idSet 物料清单ID集合
     * @return 物料清单数据
     */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> idSet) {
        // The cast to Map is unchecked: the remote result must be a Map, and its key and value
        // types are only checked when entries are read.
        return (Map<Object, DynamicObject>)DispatchServiceHelper.invokeBizService("mmc",
                "pdm", "MsBomQueryService", "queryBomCacheBySet", new Object[] {idSet});
    }

    /**
     * 查询物料清单的接口
     * @param id 物料清单ID
     * @return 物料清单数据
     */
    @SdkDeprecated
    public static DynamicObject getDataCacheByID(Object id) {

        // The single id travels as a one-element argument array, and the result is cast straight
        // to DynamicObject.
        DynamicObject dy =  (DynamicObject)DispatchServiceHelper.invokeBizService("mmc",
                "pdm", "MsBomQueryService", "queryBomCacheById", new Object[] {id});
        return dy;
    }

    /**
     * 根据生产组织和物料从物料清单缓存中获取数据
     *
     */
    public static DynamicObject getBomFromCache(DynamicObject material, Long orgID, DynamicObject  manuversion, Set<Long> bomTypeIDSet, Date expendbomtime, String selectProperties, String orderByStr){
        // Seven arguments go to queryBomCacheByMaterial in this order. The two longer overloads
        // below reuse the same remote method name and append auxproperty, and then
        // configuredcodeID, to this order.
        return (DynamicObject)DispatchServiceHelper.invokeBizService("mmc", "pdm", "MsBomQueryService",
                "queryBomCacheByMaterial", new Object[]{material,orgID,manuversion,bomTypeIDSet,expendbomtime,selectProperties, orderByStr});
    }

    /**
     * 根据物料清单分录ID集合获取分录集合数据
     * @param bomentryIDSet 物料清单分录ID集合
     * @return 物料清单分录数据
     */
    public static Map<Long, DynamicObject> getBomEntryFromCache(Set<Long> bomentryIDSet){
        // The keys are bill-of-materials entry ids as Long. As with the other map results, the
        // cast is unchecked.
        return (Map<Long, DynamicObject>)DispatchServiceHelper.invokeBizService("mmc", "pdm", "MsBomQueryService",
                "queryBomEntryBySet", new Object[]{bomentryIDSet});
    }

    /**
     * 根据生产组织和物料从物料清单缓存中获取数据
     *
     */
    @Deprecated
    public static DynamicObject getBomFromCache(DynamicObject material, Long orgID, DynamicObject  manuversion, Set<Long> bomTypeIDSet, Date expendbomtime, String selectProperties, String orderByStr,DynamicObject auxproperty){
        // This is the same remote call as the seven-argument form, with auxproperty appended as
        // the eighth array element.
        return (DynamicObject)DispatchServiceHelper.invokeBizService("mmc", "pdm", "MsBomQueryService",
                "queryBomCacheByMaterial", new Object[]{material,orgID,manuversion,bomTypeIDSet,expendbomtime,selectProperties, orderByStr,auxproperty});
    }

    /**
     * 根据生产组织和物料从物料清单缓存中获取数据
     *
     */
    @Deprecated
    public static DynamicObject getBomFromCache(DynamicObject material, Long orgID, DynamicObject  manuversion, Set<Long> bomTypeIDSet, Date expendbomtime, String selectProperties, String orderByStr,DynamicObject auxproperty,Long configuredcodeID){
        // configuredcodeID follows auxproperty as the ninth array element, so the first eight
        // positions match the eight-argument overload.
        return (DynamicObject)DispatchServiceHelper.invokeBizService("mmc", "pdm", "MsBomQueryService",
                "queryBomCacheByMaterial", new Object[]{material,orgID,manuversion,bomTypeIDSet,expendbomtime,selectProperties, orderByStr,auxproperty,configuredcodeID});
    }

    /**
     * 根据ID集合和查询属性获取BOM
     * @param idSet 物料清单ID集合
     * @param sp 查询属性
     * @return 物料清单数据
     */
    public static Map<Object, DynamicObject> getBomDataBySelectPropertirs(Set<Object> idSet, String sp) {
        // idSet goes directly into a single "id in" filter on the primary key field.
        QFilter qfilter = new QFilter("id", "in", idSet);
        // Reads pdm_mftbom through the platform cache, loading only the fields named in sp, and
        // returns the records keyed by primary key.
        return BusinessDataServiceHelper.loadFromCache("pdm_mftbom", sp, new QFilter[]{qfilter});
    }

    /**
     * 根据生产版本 物料 组织查找BOM
     * @param material 产品物料
     * @param orgID 生产组织
     * @param manuversion 生产版本
     * @param bomTypeIDSet 用料清单类型
     * @param auxproperty 辅助属性
     * @param configuredcodeID 预配置ID
     * @param requireType 需求类型
     * @param wbs WBS
     * @param project 项目
     * @param track 跟踪号
     * @param expendbomtime 展开BOM时间
     * @param selectProperties 查询属性
     * @param orderByStr 排序字段
     * @return 物料清单数据
     */
    public static DynamicObject getBomFromCache(DynamicObject material, Long orgID, DynamicObject  manuversion, Set<Long> bomTypeIDSet,
    		DynamicObject auxproperty,Long configuredcodeID,DynamicObject requireType,DynamicObject wbs,DynamicObject project,DynamicObject track,
    		Date expendbomtime, String selectProperties, String orderByStr){
        // This calls a different remote method, getBomFromCache. Its 13 arguments place
        // auxproperty, configuredcodeID and the requirement, WBS, project and track objects before
        // expendbomtime. The queryBomCacheByMaterial overloads instead put expendbomtime right
        // after bomTypeIDSet.
        return (DynamicObject)DispatchServiceHelper.invokeBizService("mmc", "pdm", "MsBomQueryService",
        		"getBomFromCache", 
        		new Object[]{material, orgID, manuversion, bomTypeIDSet, auxproperty, configuredcodeID, requireType, 
        				wbs, project, track, expendbomtime, selectProperties, orderByStr});
    }
}
