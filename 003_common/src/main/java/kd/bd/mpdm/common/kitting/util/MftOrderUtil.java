/*
 * Reads plan dates, BOM and status fields of manufacturing order entries from several order entity
 * types in one call. The input maps each entity name to the entry ids to fetch. One query runs per
 * entity, and every returned row becomes a field map keyed by its entry id.
 */
package kd.bd.mpdm.common.kitting.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MftOrderUtil {


	/**
	 * Loads plan and status fields of the order entries, grouped by order entity type, keyed by entry id.
	 * @param orderTypeAndEntryIds
	 * @return
	 */
	public static Map<Long, Map<String, Object>> getEntryIdAndMftEntryInfo(Map<String, Set<Long>> orderTypeAndEntryIds) {
		Map<Long, Map<String, Object>> entryIdAndMftEntryInfo = new HashMap<>();
		String algoKey = "kd.bd.mpdm.common.kitting.util.MftOrderUtil.getEntryIdAndMftEntryInfo";
		for (Map.Entry<String, Set<Long>> entry : orderTypeAndEntryIds.entrySet()) {
			String selectFields = "treeentryentity.id,treeentryentity.planbegintime,treeentryentity.planendtime,treeentryentity.bomid,"
					+ "treeentryentity.planstatus,"
					+ "treeentryentity.taskstatus,"
					+ "treeentryentity.bizstatus,"
					+ "treeentryentity.pickstatus,"
					+ "treeentryentity.pickingpairs";
			// Try-with-resources closes each data set even if reading a row fails. An entry id
			// returned by two entity types keeps the later map, and an empty input gives an empty
			// result.
			try(DataSet ds = QueryServiceHelper
					.queryDataSet(algoKey, entry.getKey(), selectFields, new QFilter("treeentryentity.id", "in", entry.getValue()).toArray(), null)) {
				for (Row row : ds) {
					Map<String, Object> map = new HashMap<>(8);
					Long id = row.getLong("treeentryentity.id");
					map.put("planbegintime", row.get("treeentryentity.planbegintime"));
					map.put("planendtime", row.get("treeentryentity.planendtime"));
					map.put("bomid", row.get("treeentryentity.bomid"));
					map.put("planstatus", row.get("treeentryentity.planstatus"));
					map.put("taskstatus", row.get("treeentryentity.taskstatus"));
					map.put("bizstatus", row.get("treeentryentity.bizstatus"));
					map.put("pickstatus", row.get("treeentryentity.pickstatus"));
					map.put("pickingpairs", row.get("treeentryentity.pickingpairs"));
					entryIdAndMftEntryInfo.put(id, map);
				}
			}
		}
		return entryIdAndMftEntryInfo;
	}
	

	
}
