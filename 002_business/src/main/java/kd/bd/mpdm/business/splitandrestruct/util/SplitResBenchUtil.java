/*
 * Collects data per production order entry from a list of segment/restructure bills, always
 * skipping bills whose segmentrestructurtype is "A". It can collect the order number and row
 * sequence, the quantity stored on each bill, or a quantity recalculated by OrderCommonService
 * from the collected entry ids. updateSegResQty runs that recalculation and then saves the info
 * records it updated. isRefreshQty lets callers recognise the localized "quantity changed" message
 * inside an error text.
 */
package kd.bd.mpdm.business.splitandrestruct.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 拆分改制工作台工具类
 * 
 */
public class SplitResBenchUtil {

	/**
	 * 组装分割改制单集合对应生产订单id和编码的关系Map
	 * 
	 * @param segResBillList
	 *            分割改制单集合
	 * @param entryToBillnoMap
	 *            生产订单ID 和 生产订单编号
	 * @param entryToSeqMap
	 *            生产订单ID 和 生产订单行号
	 */
	public static void getOrderBillNoAndSeq(List<DynamicObject> segResBillList, Map<Long, String> entryToBillnoMap,
			Map<Long, Integer> entryToSeqMap) {
		// The caller owns both maps, and they are filled in place, keyed by order entry id. When
		// two bills point at the same entry, the later bill in list order overwrites the earlier
		// values.
		segResBillList.stream().filter(f -> !"A".equals(f.getString("segmentrestructurtype")))
				.forEach(f -> {
					DynamicObject orderentry = f.getDynamicObject("pborderentryid");
					String billno = orderentry.getString("headbillno");
					int seq = orderentry.getInt("entryseq");
					long orderentryid = orderentry.getLong("id");
					entryToBillnoMap.put(orderentryid, billno);
					entryToSeqMap.put(orderentryid, seq);
				});
	}

	/**
	 * 查询分割改制单根据生产订单分录获取可拆改数量(基本)
	 * 
	 * @param segResBillList
	 *            分割改制单集合
	 * @return Map<生产订单分录id, 可拆改的基本数量>
	 */
	public static Map<Long, BigDecimal> getSplitResQty(List<DynamicObject> segResBillList) {
		Map<Long, BigDecimal> entrySegResBaseqtyMap = new HashMap<>(16);
		// These are the quantities already stored on each bill, not recalculated ones. For a
		// repeated entry id, the last bill's quantity is kept.
		segResBillList.stream()
				.filter(f -> !"A".equals(f.getString("segmentrestructurtype"))).forEach(f -> {
					DynamicObject orderentry = f.getDynamicObject("pborderentryid");
					long orderentryid = orderentry.getLong("id");
					BigDecimal restructurbaseqty = f.getBigDecimal("pbcanrestructurbaseqty");
					entrySegResBaseqtyMap.put(orderentryid, restructurbaseqty);
				});
		return entrySegResBaseqtyMap;
	}

	/**
	 * 获取实际可拆改数量(基本)
	 * 
	 * @param segResBillList 分割改制单集合
	 * @param separableQtyMap 重新计算拆改信息
	 * @return Map<生产订单分录id, 可拆改的基本数量>
	 */
	public static Map<Long, BigDecimal> getRealitySplitResQty(List<DynamicObject> segResBillList, Map<Long, BigDecimal> separableQtyMap) {
		Set<Long> orderEntryIds = new HashSet<>(16);
		String orderName = "pom_mftorder";
		for (DynamicObject f : segResBillList) {
			if (!"A".equals(f.getString("segmentrestructurtype"))) {
				DynamicObject orderentry = f.getDynamicObject("pborderentryid");
				long orderentryid = orderentry.getLong("id");
				orderEntryIds.add(orderentryid);
			}
		}
		// 获取可拆改的数量(基本)
		OrderCommonService orderCommonService = new OrderCommonService();
		// separableQtyMap is handed to the service unchanged, together with the production order
		// entity name and the de-duplicated entry ids. The map the service returns is the result.
		return orderCommonService.calSeparableBaseQty(orderName, orderEntryIds, separableQtyMap);
	}

	/**
	 * 判断错误信息是否为可拆改数量发生变化的提示
	 * 
	 * @return true:存在变化; false:不存在变化;
	 */
	public static boolean isRefreshQty(String errorMsg) {
		if (errorMsg == null) {
			return false;
		}
		// The text is loaded through ResManager, so a match is found only when errorMsg was built
		// from the same resource key.
		String RefreshMsg = ResManager.loadKDString("可分割/改制数量有变，已为您更新，请重新执行分割/改制。",
				"SplitResBenchUtil_0", "bd-mpdm-business");
		return errorMsg.contains(RefreshMsg);
	}

	/**
	 * 根据拆分改制单 生产订单id更新拆改信息界面的可拆分数量
	 * 
	 * @param segResBillList 分割改制单集合
	 * @param restructurbillList 拆改信息集合
	 */
	public static void updateSegResQty(List<DynamicObject> segResBillList, List<DynamicObject> restructurbillList) {
		Map<Long, BigDecimal> entrySeparableqtyMap = new HashMap<>(16);
		// The returned map is discarded. The loop reads only entrySeparableqtyMap, so a record
		// gets a new pbcanrestructurqty only for entry ids found in that map after this call. All
		// records are saved either way.
		getRealitySplitResQty(segResBillList, entrySeparableqtyMap);
		for (DynamicObject restructurBill : restructurbillList) {
			DynamicObject orderentry = restructurBill.getDynamicObject("pborderentryid");
			long orderentryid = orderentry.getLong("id");
			if (entrySeparableqtyMap.containsKey(orderentryid)) {
				BigDecimal separablebaseqty = entrySeparableqtyMap.get(orderentryid);
				restructurBill.set("pbcanrestructurqty", separablebaseqty);
			}
		}
		// The save runs in a newly started transaction rather than the caller's, and that
		// transaction ends when the handle closes.
		try (TXHandle tx = TX.requiresNew()) {
			SaveServiceHelper.save(restructurbillList.toArray(new DynamicObject[0]));
		}
	}
}
