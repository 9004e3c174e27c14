/*
 * Resolves which replacement entities a BOM expand configuration enables and finds base data by
 * number across those entities. getReplaceEntityList loads the configuration entries, sorts them
 * by priority, keeps distinct BOM type ids and maps each to its replaceobj entity name in that
 * order. validNumberData walks such an entity list in order, querying each entity only for numbers
 * not yet found, so a number found in an earlier entity is not looked up again; numbers never
 * found end up with a null value.
 */
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * BOM类型 工具类
 */
public class BomTypeUtils {
	/**
	 * 获取启用的替代实体列表
	 * 
	 * @param expandId 启用配置单ID
	 * @return Set<String>
	 */
	public static Set<String> getReplaceEntitySet(Long expandId) {
		List<String> entityList = getReplaceEntityList(expandId);
		// The set drops the priority order that the list keeps.
		return new HashSet<String>(entityList);
	}

	/**
	 * 获取启用的替代实体列表
	 * 
	 * @param expandId 启用配置单ID
	 * @return List<String>
	 */
	public static List<String> getReplaceEntityList(Long expandId) {
		// A null or zero id returns an empty list without any lookup.
		if (expandId == null || expandId.equals(0L)) {
			return new ArrayList<>(16);
		}
		List<String> replaceEntityList = new ArrayList<>(16);
		DynamicObject bomExpandConfigAll = BusinessDataServiceHelper.loadSingleFromCache(expandId,
				"mpdm_bomexpandconfig", "entryentity,entryentity.priority,entryentity.bomtype");
		DynamicObjectCollection entryEntity = bomExpandConfigAll.getDynamicObjectCollection("entryentity");
		// 用途优先级排序
		Collections.sort(entryEntity, (p1, p2) -> Integer.compare(p1.getInt("priority"), p2.getInt("priority")));

		List<Long> bomTypePks = new ArrayList<>(16);
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject purposePriority = entryEntity.get(i);
			if (purposePriority != null) {
				DynamicObject bomType = purposePriority.getDynamicObject("bomtype");
				if (bomType != null) {
					long bomTypeId = bomType.getLong("id");
					// The first occurrence wins, so a BOM type listed twice keeps its
					// highest-priority position.
					if (!bomTypePks.contains(bomTypeId)) {
						bomTypePks.add(bomTypeId);
					}
				}
			}
		}

		if (!bomTypePks.isEmpty()) {
			DynamicObjectCollection bomTypes = QueryServiceHelper.query("mpdm_bomtype",
					"id,number,replaceobj",
					new QFilter[] { new QFilter("id", "in", bomTypePks) });

			// Loops over the sorted ids rather than the query result, so the output follows
			// priority order whatever order the query returns.
			for (Long bomTypeId : bomTypePks) {
				for (DynamicObject bomType : bomTypes) {
					if (bomTypeId.equals(bomType.getLong("id"))) {
						String replaceobj = bomType.getString("replaceobj");
						// Blank replaceobj values are skipped, and an entity shared by several BOM
						// types is listed once.
						if (StringUtils.isNotEmpty(replaceobj) && !replaceEntityList.contains(replaceobj)) {
							replaceEntityList.add(replaceobj);
						}
					}
				}
			}
		}
		return replaceEntityList;
	}

	/**
	 * 根据基础数据实体ID及组织获取基础数据对象
	 * 
	 * @param orgId       组织 ID
	 * @param entityList  实体列表
	 * @param numberSet   基础数据编码集合
	 * @return Map<String, List<DynamicObject>>
	 */
	public static Map<String, List<DynamicObject>> validNumberData(Long orgId, List<String> entityList,
			Set<String> numberSet) {
		Map<String, List<DynamicObject>> dataMap = new HashMap<>(16);

		// Works on a copy, so removing found numbers leaves the caller's set unchanged.
		Set<String> queryNumberSet = new HashSet<>(16);
		queryNumberSet.addAll(numberSet);
		for (String entityNumber : entityList) {
			if (queryNumberSet != null && !queryNumberSet.isEmpty()) {
				Set<String> oneNumberSet = queryBaseData(orgId, entityNumber, queryNumberSet, dataMap);
				if (oneNumberSet != null && !oneNumberSet.isEmpty()) {
					queryNumberSet.removeAll(oneNumberSet);
				}
			} else {
				// Once every number is found, the remaining entities are not queried.
				break;
			}
		}
		// 对于不存在的物料编码，以key-value是key-null的对应放入结构中
		for (String number : numberSet) {
			if (dataMap.get(number) == null) {
				dataMap.put(number, null);
			}
		}
		return dataMap;
	}

	/**
	 * 根据编码获取基础数据
	 * 
	 * @param orgId        组织 ID
	 * @param entityNumber 实体编码
	 * @param numberSet    基础数据编码集合
	 * @param dataMap      基础数据集合
	 * @return Set<String>
	 */
	public static Set<String> queryBaseData(Long orgId, String entityNumber, Set<String> numberSet,
			Map<String, List<DynamicObject>> dataMap) {
		Set<String> existNumberSet = new HashSet<>(16);
		QFilter qFilter = new QFilter("number", "in", numberSet);
		// Restricts the search to the base data visible to the given organization for this entity.
		qFilter.and(BaseDataServiceHelper.getBaseDataFilter(entityNumber, orgId));
		// 物料可用,物料状态可用
		qFilter.and(new QFilter("enable", "=", "1"));
		qFilter.and(new QFilter("status", "=", "C"));
		Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache(entityNumber,
				"id,number,name",
				new QFilter[] { qFilter });
		for (Map.Entry<Object, DynamicObject> entrys : datas.entrySet()) {
			DynamicObject data = entrys.getValue();
			String number = data.getString("number");
			List<DynamicObject> list = dataMap.get(number);
			// Several records with the same number are collected into one list under that number.
			if (list == null) {
				list = new ArrayList<>(16);
			}
			list.add(data);
			dataMap.put(number, list);
			existNumberSet.add(number);
		}
		// Returns the numbers found so validNumberData can drop them before querying the next
		// entity.
		return existNumberSet;
	}
}
