/*
 * Two queries over the pom_mftstock stock entries of one production order entry, both treating a
 * null quantity column as zero. genShowFiltersForDiffStockImport narrows a list view to stock rows
 * that are partly issued but still short, and getPicksqtyMapStr computes the picked quantity per
 * material and returns the map as a Base64 string.
 */
package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BomCompareUtils {

	/**
	 * 生成差异列表单据初始界面过滤条件
	 * @param showParameter 列表参数类
	 * @param srcOrderEntryDyn 来源生产订单分录
	 */
	public static void genShowFiltersForDiffStockImport(ListShowParameter showParameter, DynamicObject srcOrderEntryDyn){
		//拿到初始界面过滤条件列表
		List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
		// Collects the stock entry ids that pass the check; these become the list's only allowed
		// ids.
		Set<Long> entryIds = new HashSet<>();

		String algoKey = "query-stock";
		String selectFields = "stockentry.id id,stockentry.demandqty demandqty,stockentry.actissueqty actissueqty,stockentry.rejectedqty rejectedqty,stockentry.feedingqty feedingqty";
		try (DataSet dataset = QueryServiceHelper.queryDataSet(algoKey, "pom_mftstock", selectFields,
				new QFilter("orderentryid", "=", srcOrderEntryDyn.getLong("id")).toArray(), null)){
			for (Row row : dataset) {
				//剩余需求数量大于零且已实发时，单据行需要出现在过滤中
				BigDecimal demandqty = BigDecimal.ZERO;
				if (row.getBigDecimal("demandqty") != null) {
					demandqty = row.getBigDecimal("demandqty");
				}
				BigDecimal actissueqty = BigDecimal.ZERO;
				if (row.getBigDecimal("actissueqty") != null) {
					actissueqty = row.getBigDecimal("actissueqty");
				}
				BigDecimal rejectedqty = BigDecimal.ZERO;
				if (row.getBigDecimal("rejectedqty") != null) {
					rejectedqty = row.getBigDecimal("rejectedqty");
				}
				BigDecimal feedingqty = BigDecimal.ZERO;
				if (row.getBigDecimal("feedingqty") != null) {
					feedingqty = row.getBigDecimal("feedingqty");
				}
				
				// Remaining need is demand minus issued plus rejected minus fed; e.g. demand 10,
				// issued 6, rejected 1, fed 2 gives 3.
				BigDecimal result = demandqty.subtract(actissueqty).add(rejectedqty).subtract(feedingqty);
				// A row appears only if something is still needed and something has already been
				// issued; a row with nothing issued is left out even when its need is positive.
				if (result.compareTo(BigDecimal.ZERO) > 0 && actissueqty.compareTo(BigDecimal.ZERO) > 0) {
					entryIds.add(row.getLong("id"));
				}
			}
		}

		//添加过滤条件：分录id in 差异表中的分录id
		filters.add(new QFilter("stockentry.id", "in", entryIds));
	}

	/**
	 * 从配料表拿到已领料表，根据单据行id参数拿到已领料数量
	 */
	//<物料id,领料数量>
	public static String getPicksqtyMapStr(Long pborderentryid) {
		Map<String, BigDecimal> map = new HashMap<>();
		// Here the order entry is matched through orderentryid.id, while the filter method above
		// compares orderentryid directly.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("getPicksqtyMapStr",
				"pom_mftstock",
				"stockentry.materialid materialid,stockentry.actissueqty actissueqty,stockentry.rejectedqty rejectedqty,stockentry.feedingqty feedingqty",
				new QFilter("orderentryid.id", "=", pborderentryid).toArray(),
				null)) {
			for (Row row : dataSet) {
				String materialid = row.getString("materialid");
				BigDecimal actissueqty = BigDecimal.ZERO;
				if (row.getBigDecimal("actissueqty") != null) {
					actissueqty = row.getBigDecimal("actissueqty");
				}
				BigDecimal rejectedqty = BigDecimal.ZERO;
				if (row.getBigDecimal("rejectedqty") != null) {
					rejectedqty = row.getBigDecimal("rejectedqty");
				}
				BigDecimal feedingqty = BigDecimal.ZERO;
				if (row.getBigDecimal("feedingqty") != null) {
					feedingqty = row.getBigDecimal("feedingqty");
				}
				// Picked quantity is issued minus rejected plus fed; e.g. issued 6, rejected 1,
				// fed 2 gives 7.
				BigDecimal picksqty = actissueqty.subtract(rejectedqty).add(feedingqty);
				// Keyed by material id as a string; when several rows share a material, the later
				// row's value replaces the earlier one.
				map.put(materialid, picksqty);
			}
		}

		// The caller must deserialize with the same SerializationUtils to get back the Map of
		// material id to quantity.
		return SerializationUtils.serializeToBase64(map);
	}
}
