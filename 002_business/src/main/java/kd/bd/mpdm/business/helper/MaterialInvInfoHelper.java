/*
 * Looks up bd_materialinventoryinfo records per organization and material. batchGetMaterialInvInfo
 * takes each org's base-data permission filter, adds audited and enabled conditions, and loads
 * that org's listed materials from cache. The loaded records are indexed by material id.
 * getMaterialInvInfo wraps one org/material pair into this batch and reads it back with
 * getMaterialByRes. A material without a matching record is absent from the result, so the lookup
 * yields null.
 */
package kd.bd.mpdm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * description: 获取物料库存信息类
 */
public class MaterialInvInfoHelper {

    /**
     * Only static helpers, so instances are not created.
     */
    private MaterialInvInfoHelper() {
    }

    /**
     * 获取物料库存权限控制的信息
     *
     * @param org 有效 库存委托组织/成本核算组织
     * @param master 有效物料（bd_material）主数据的master
     * @return DynamicObject 物料库存信息，组织或物料为空时返回null
     */
    @SdkDeprecated
    public static DynamicObject getMaterialInvInfo(DynamicObject org, DynamicObject master) {
        if (org == null || master == null){
            return null;
        }

        // Both primary keys are cast to Long, so org and material objects must carry Long ids.
        Long masterId = (Long) master.getPkValue();
        Long orgId = (Long) org.getPkValue();

        Map<Long, List<Long>> orgMasterMap = new HashMap<>(1);
        List<Long> masterIdList = new ArrayList<>(1);
        masterIdList.add(masterId);
        orgMasterMap.put(orgId, masterIdList);

        Map<Long, Map<Long, DynamicObject>> res = batchGetMaterialInvInfo(orgMasterMap);

        return getMaterialByRes(res, orgId, masterId);
    }

    /**
     * 批量获取物料的库存信息
     * @param orgMasterMap key: 库存委托组织/成本核算组织id value: 组织下物料的万能id
     * @return 返回两层map,第一层key为库存委托组织/成本核算组织id；第二层key为物料主数据的id，value为权
     * 限控制的库存信息
     */
    public static Map<Long, Map<Long, DynamicObject>> batchGetMaterialInvInfo(Map<Long, List<Long>> orgMasterMap) {
        // A null input returns this empty map; an org with no matching records still gets an empty
        // inner map.
        Map<Long, Map<Long, DynamicObject>> res = new HashMap<>(16);
        if (orgMasterMap == null){
            return res;
        }
        Set<Long> orgSet = orgMasterMap.keySet();
        // 获取所有组织基础资料权限
        Map<Long, QFilter> orgQFilterMap = getBaseDataFilter(orgSet);
        for (Map.Entry<Long, List<Long>> entry : orgMasterMap.entrySet()) {
            // and() is called without using its return value, so the status conditions are added
            // to the filter object held for that org.
            QFilter qFilter = orgQFilterMap.get(entry.getKey());
            // 状态为已审核，使用状态为可用。对应的标识用字符
            qFilter.and(new QFilter("status", "=", "C"));
            qFilter.and(new QFilter("enable", "=", "1"));
            List<Long> masterIdList = entry.getValue();

            // 获取该组织下物料权限控制的主数据
            Map<Long, DynamicObject> masterInvMap = getInvMap(qFilter, masterIdList);

            res.put(entry.getKey(), masterInvMap);
        }


        return res;
    }

    /**
     * 从未作废且可用的key中，取出masterList中的物料
     * 如果MasterList中指定的物料在库存信息条件中不存在，则在resultMap中将没有其对应的Key
     * @param qFilter 库存信息的过滤条件
     * @param masterIdList 物料id集合
     * @return 库存信息Map
     */
    private static Map<Long, DynamicObject> getInvMap(QFilter qFilter, List<Long> masterIdList) {
        Map<Long, DynamicObject> invMap = new HashMap<>(16);
        // Loads only the listed fields, restricted to the given material ids, and returns a map
        // keyed by record id.
        Map<Object, DynamicObject> invMasterMap = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo",
            "masterid,id,enablelot,enableshelflifemgr,lotcoderule_id,inventoryunit",
            new QFilter[] {qFilter, new QFilter("masterid", "in", masterIdList)});
        // Re-keys each record by its material's primary key; if two records share a material, the
        // one visited last replaces the other.
        for (Map.Entry<Object, DynamicObject> entry : invMasterMap.entrySet()) {
            invMap.put((Long) entry.getValue().getDynamicObject("masterid").getPkValue(),
                entry.getValue());
        }
        return invMap;
    }

    /**
     * 获取库存控制范围过滤条件
     * 从orgSet中，遍历取出orgId，获取基础资料权限控制范围条件
     *
     * @param orgSet 组织id的集合
     * @return 组织id与权限控制过滤条件对应map集合
     */
    private static Map<Long, QFilter> getBaseDataFilter(Set<Long> orgSet) {
        // 获取库存控制范围,以便进行逻辑组的权限控制
        Map<Long, QFilter> orgQFilterMap = new HashMap<>(orgSet.size());
        // Builds one permission filter per org id in the input key set.
        for (Long orgId : orgSet) {
            orgQFilterMap.put(orgId, getBaseDataFilter(orgId));
        }
        return orgQFilterMap;
    }

    /**
     * 获取库存控制范围过滤条件
     *
     * @param orgId 组织id
     * @return 基础资料权限控制范围条件
     */
    private static QFilter getBaseDataFilter(Long orgId) {
        // Delegates to the base-data service for the inventory info entity and this org.
        return BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", orgId);
    }

    /**
     * 获取指定的组织下，物料对应的库存信息
     * @param res 该结构是一个使用组织id，获取该组织下的物料对应的控制信息的map集合；使用非法的的orgId将获取不到对应结果取到map中的数据；
     * 使用非法的物料id，将取不到该物料的控制信息，map中的物料列表也拿不到对应的控制条件
     * @param orgId 库存委托组织/成本核算组织id
     * @param masterId 物料id
     * @return 该物料的控制信息
     */
    public static DynamicObject getMaterialByRes(Map<Long, Map<Long, DynamicObject>> res, Long orgId, Long masterId){
        // Returns null when either the org or the material is not present in the result.
        Map<Long, DynamicObject> map = res.get(orgId);
        return map == null ? null : map.get(masterId);
    }
}
