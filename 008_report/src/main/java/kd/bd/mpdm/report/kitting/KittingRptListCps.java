/*
 * Supplies the KittingRptListTpl hooks for the kitting quantity report. Each result array has two
 * rows: required kitting quantity at index 0 and available kitting quantity at index 1. It has
 * nine fixed columns, and the per-day columns start at index 9. queryCPSResult joins the cached
 * result rows with detail inventory and in-transit sums. putValueToArray adds one row's quantities
 * into its day column, and qtyArrayTotal writes each row's sum over the days into column 8.
 */
package kd.bd.mpdm.report.kitting;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

public class KittingRptListCps extends KittingRptListTpl {

	/**
	 * Row labels, indexed like the array rows. Index 0 labels the required-quantity row and index
	 * 1 the available-quantity row.
	 */
	private static final String[] CPS_TOTAL_TYPE = new String[] {
			ResManager.loadKDString("需齐套数量", "KittingRptListCps_1", "bd-mpdm-report", new Object[0]),
			ResManager.loadKDString("可齐套数量", "KittingRptListCps_2", "bd-mpdm-report", new Object[0]) };

	@Override
	int lineNum() {
		return CPS_TOTAL_TYPE.length;
	}

	@Override
	int lineNumExcludedTotal() {
		return 2;
	}

	@Override
	int columnNum() {
		// Fixed columns 0 to 8 come before the day columns. initFieldArray defines 5 to 8, and the
		// first day column is index 9.
		return 9;
	}

	@SuppressWarnings("unchecked")
	@Override
	DataSet queryCPSResult(Long planopnumber) {
		// 调用服务端查询结果汇总数据
		Map<String, String> cpsResult = (Map<String, String>) DispatchServiceHelper.invokeBizService("mmc",
				"mrp", "CPSRptService", "queryCPSResult", new Object[] { planopnumber, null });
		if ("false".equals(cpsResult.get("success"))) {
			throw new KDBizException(cpsResult.get("errormsg"));
		}
		if ("true".equals(cpsResult.get("success"))) {
			String cpsCacheId = cpsResult.get("resultCacheId");
			String detailCacheId = cpsResult.get("detailCacheId");
			if (StringUtils.isNotEmpty(cpsCacheId) && StringUtils.isNotEmpty(detailCacheId)) {
				CachedDataSet cachedDataSet = Algo.getCacheDataSet(cpsCacheId);
				CachedDataSet subCachedDataSet = Algo.getCacheDataSet(detailCacheId);
				DataSet cpsDataSet = cachedDataSet.toDataSet(Algo.create("DistrPlanCalc:algoCache"), true);
				// Grouping on bill id and entry id turns several detail rows into one row per bill
				// entry, so the join adds one pair of sums to each result row. For example, two
				// detail rows with inventory 3 and 4 become one row with 7.
				DataSet detailDataSet = subCachedDataSet
						.toDataSet(Algo.create("DistrPlanCalc:algoCache"), true)
						.groupBy(new String[] { "s_billid", "s_billentryid" })
						.sum("s_wayqty").sum("s_invqty").finish();
				// Rows are matched on both bill id and entry id. The eight result columns are kept
				// along with the two summed quantities.
				return cpsDataSet.join(detailDataSet).on("e_billid", "s_billid")
						.on("e_billentryid", "s_billentryid")
						.select(
								new String[] { "e_material", "e_requiredate",
										"e_unit", "e_configuredcode",
										"e_tracknumber", "e_auxpty",
										"e_cpsqty", "e_cancpsqty" },
								new String[] { "s_wayqty", "s_invqty" })
						.finish();
			}
		}
		// Reached when the success flag is neither "true" nor "false", or when either cache id is
		// empty.
		throw new KDBizException(ResManager.loadKDString("查询异常，请联系管理员。", "KittingRptListShort_5", "bd-mpdm-report", new Object[0]));
	}

	@Override
	void putValueToArray(Object[][] resArray, Row row, int daysSize, int i) {
		// Every label row gets this row's inventory and in-transit sums. Later calls on the same
		// array overwrite them, so the last row passed in stays.
		for (int j = 0; j < lineNum(); j++) {
			resArray[j][5] = row.getBigDecimal("s_invqty");
			resArray[j][6] = row.getBigDecimal("s_wayqty");
			resArray[j][7] = CPS_TOTAL_TYPE[j];
		}
		i += columnNum();
		// i is shifted past the fixed columns. With daysSize 3, i = 1 becomes column 10, which
		// lies inside 9..11; offsets outside the day range are ignored.
		if (i >= columnNum() && i < daysSize + columnNum()) {
			// The cell must already hold a BigDecimal. Each call adds to it, so rows for the same
			// day accumulate.
			resArray[0][i] = row.getBigDecimal("e_cpsqty").add((BigDecimal) resArray[0][i]);
			resArray[1][i] = row.getBigDecimal("e_cancpsqty").add((BigDecimal) resArray[1][i]);
		}
	}

	@Override
	void qtyArrayTotal(Map<String, Object[][]> resMap, int daysSize) {
		for (Object[][] objectArray : resMap.values()) {
			BigDecimal cpsTotal = BigDecimal.ZERO;
			BigDecimal canCpsTotal = BigDecimal.ZERO;
			// Sums day columns 9 to 9 + daysSize - 1. For example, required cells 5 and 3 give 8
			// in column 8.
			for (int i = columnNum(); i < daysSize + columnNum(); i++) {
				cpsTotal = cpsTotal.add((BigDecimal) objectArray[0][i]);
				canCpsTotal = canCpsTotal.add((BigDecimal) objectArray[1][i]);
			}
			objectArray[0][8] = cpsTotal;
			objectArray[1][8] = canCpsTotal;
		}
	}

	@Override
	void initFieldArray(Field[] fields) {
		// Fields 0 to 4 are left to the base class.
		fields[5] = new Field("invqty", DataType.BigDecimalType);
		fields[6] = new Field("wayqty", DataType.BigDecimalType);
		fields[7] = new Field("totaltype", DataType.StringType);
		fields[8] = new Field("totalqty", DataType.BigDecimalType);
	}

	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		List<AbstractReportColumn> superColumns = super.getColumns(columns);
		for (AbstractReportColumn superColumn : superColumns) {
			if (((ReportColumn) superColumn).getFieldKey().startsWith("days_")) {
			}
		}
		return superColumns;
	}

}
