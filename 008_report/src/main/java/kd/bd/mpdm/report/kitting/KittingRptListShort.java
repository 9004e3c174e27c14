/*
 * Supplies the KittingRptListTpl hooks for the shortage report. Each result array has four rows:
 * required, supply, shortage and cumulative shortage. It has seven fixed columns, and the per-day
 * columns start at index 7. putValueToArray adds a row's required, supply and shortage quantities
 * into its day column. qtyArrayTotal then computes the running shortage per day in row 3 and
 * writes each row's total into column 6.
 */
package kd.bd.mpdm.report.kitting;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

public class KittingRptListShort extends KittingRptListTpl {

	private static final String[] SHORT_TOTAL_TYPE = new String[] {
			ResManager.loadKDString("需求数量", "KittingRptListShort_1", "bd-mpdm-report", new Object[0]),
			ResManager.loadKDString("供应数量", "KittingRptListShort_2", "bd-mpdm-report", new Object[0]),
			ResManager.loadKDString("欠料数量", "KittingRptListShort_3", "bd-mpdm-report", new Object[0]),
			ResManager.loadKDString("累计欠料数量", "KittingRptListShort_4", "bd-mpdm-report", new Object[0]) };

	@Override
	int lineNum() {
		// Four rows, one per label.
		return SHORT_TOTAL_TYPE.length;
	}

	@Override
	int lineNumExcludedTotal() {
		// Rows 0 to 2 are filled from data rows; row 3 is derived in qtyArrayTotal.
		return 3;
	}

	@Override
	int columnNum() {
		// Fixed columns 0 to 6 precede the day columns, so the first day sits at index 7.
		return 7;
	}

	@SuppressWarnings("unchecked")
	@Override
	DataSet queryCPSResult(Long planopnumber) {
		// 调用服务端查询欠料结果数据
		Map<String, String> cpsShortageResult = (Map<String, String>) DispatchServiceHelper.invokeBizService("mmc",
				"mrp", "CPSRptService", "queryCPSShortageResult", new Object[] { planopnumber, null });
		if ("false".equals(cpsShortageResult.get("success"))) {
			throw new KDBizException(cpsShortageResult.get("errormsg"));
		}
		// Returns the whole cached shortage set unfiltered. A "false" flag throws the service's
		// message.
		if ("true".equals(cpsShortageResult.get("success"))) {
			String shortageCacheId = cpsShortageResult.get("shortageCacheId");
			if (StringUtils.isNotEmpty(shortageCacheId)) {
				CachedDataSet cachedDataSet = Algo.getCacheDataSet(shortageCacheId);
				return cachedDataSet.toDataSet(Algo.create("DistrPlanCalc:algoCache"), true);
			}
		}
		// Reached when the flag is neither "true" nor "false", or when the cache id is empty.
		throw new KDBizException(ResManager.loadKDString("查询异常，请联系管理员。", "KittingRptListShort_5", "bd-mpdm-report", new Object[0]));
	}

	@Override
	void putValueToArray(Object[][] resArray, Row row, int daysSize, int i) {
		for (int j = 0; j < lineNum(); j++) {
			// Column 5 holds each row's label.
			resArray[j][5] = SHORT_TOTAL_TYPE[j];
		}
		i += columnNum();
		// With columnNum 7, offset 0 maps to column 7. Offsets at or beyond daysSize are skipped.
		// Each target cell must already hold a BigDecimal.
		if (i >= columnNum() && i < daysSize + columnNum()) {
			resArray[0][i] = row.getBigDecimal("e_requireqty")
					.add((BigDecimal) resArray[0][i]);
			resArray[1][i] = row.getBigDecimal("e_supplyqty")
					.add((BigDecimal) resArray[1][i]);
			resArray[2][i] = row.getBigDecimal("e_shortageqty")
					.add((BigDecimal) resArray[2][i]);
		}
	}

	@Override
	void qtyArrayTotal(Map<String, Object[][]> resMap, int daysSize) {
		for (Map.Entry<String, Object[][]> entry : resMap.entrySet()) {
			Object[][] objectArray = (Object[][]) entry.getValue();
			BigDecimal requireTotal = BigDecimal.ZERO;
			BigDecimal supplyTotal = BigDecimal.ZERO;
			BigDecimal shortageTotal = BigDecimal.ZERO;
			// Walks the days in order, so row 3 becomes a running total. For example, daily
			// shortages 2, 0 and 5 give 2, 2 and 7.
			for (int i = columnNum(); i < daysSize + columnNum(); i++) {
				// 需求数量
				requireTotal = requireTotal.add((BigDecimal) objectArray[0][i]);
				// 供应数量
				supplyTotal = supplyTotal.add((BigDecimal) objectArray[1][i]);
				// 欠料数量
				shortageTotal = shortageTotal.add((BigDecimal) objectArray[2][i]);
				// 累计欠料数量
				objectArray[3][i] = shortageTotal;
			}
			objectArray[0][6] = requireTotal;
			objectArray[1][6] = supplyTotal;
			objectArray[2][6] = shortageTotal;
			// The cumulative total equals the last running value, which is the same as the
			// shortage total.
			objectArray[3][6] = shortageTotal;
		}
	}

	@Override
	void initFieldArray(Field[] fields) {
		// Fields 0 to 4 are left to the base class.
		fields[5] = new Field("totaltype", DataType.StringType);
		fields[6] = new Field("totalqty", DataType.BigDecimalType);
	}

}
