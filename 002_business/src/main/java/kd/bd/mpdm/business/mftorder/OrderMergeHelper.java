/*
 * Helpers for order merging that share no state. They run a named operation on bills and throw on
 * failure, and find which bill numbers already exist as merge documents. They copy a main product
 * row's close state to its co- and by-product rows, zero the WIP quantity on an entry's component
 * lists, and push bills through a conversion rule.
 */
package kd.bd.mpdm.business.mftorder;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工单合并：对合并单执行操作、查询合并单、关闭时同步联副产品状态、清理在制数量、下推生成合并工单。
 */
public class OrderMergeHelper {

    /** updateStatusByMainProduct 的状态类型：关闭 */
    private static final int STATUS_CLOSE = 5;

    /**
     * 执行单据操作，失败时抛出带错误明细的异常。
     */
    public static void callBillOperation(String entityName, Set<Object> ids, String operationKey) {
        OperateOption option = OperateOption.create();
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, entityName, ids.toArray(), option);
        // Any failed result throws, carrying the error detail built from the whole result, so
        // partial success is not returned to the caller.
        if (!result.isSuccess()) {
            throw new KDBizException(OrderOpUtils.getErrDetail(result));
        }
    }

    /**
     * 给定单据编号中已存在的工单合并单编号。
     */
    public static Set<String> queryMergeOrder(Set<String> billNos) {
        // The result is the subset of the given numbers that already exist as merge documents;
        // null or empty input returns an empty set without querying.
        Set<String> result = new HashSet<>(16);
        if (billNos == null || billNos.isEmpty()) {
            return result;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("pom_ordermerge", "billno",
                new QFilter[]{new QFilter("billno", "in", billNos)});
        for (DynamicObject row : rows) {
            result.add(row.getString("billno"));
        }
        return result;
    }

    /**
     * 主产品分录状态变化后同步到其联副产品分录（pid 为主产品分录）；关闭（5）时同步业务状态、关闭时间和关闭记账日期。
     */
    public static void updateStatusByMainProduct(DynamicObjectCollection entrys, String mainEntryId, int statusType,
                                                 boolean isClose, boolean bookDateEqualsBizDate, Date closeBookDate) {
        DynamicObject mainEntry = null;
        for (DynamicObject entry : entrys) {
            // Ids are compared as strings, so mainEntryId must be the decimal form of the key; if
            // several rows match, the last one wins.
            if (mainEntryId.equals(String.valueOf(entry.getPkValue()))) {
                mainEntry = entry;
            }
        }
        // Only status type 5 (close) does anything; every other type, or a main id with no row,
        // leaves all rows untouched.
        if (mainEntry == null || statusType != STATUS_CLOSE) {
            return;
        }
        for (DynamicObject entry : entrys) {
            // Child rows are found by their pid, compared as a string, against the main id.
            if (!mainEntryId.equals(String.valueOf(entry.getLong("pid")))) {
                continue;
            }
            // On close, the child is set to "C" and takes the main row's close time. On reopen,
            // the child copies the main row's current status and its close time and close book
            // date are cleared.
            entry.set("bizstatus", isClose ? "C" : mainEntry.getString("bizstatus"));
            entry.set("closetime", isClose ? mainEntry.getDate("closetime") : null);
            // Example: closing with bookDateEqualsBizDate false and closeBookDate null leaves
            // closebookdate null; with the flag true, it is the main close time cut to the day.
            Date bookDate = bookDateEqualsBizDate ? mainEntry.getDate("closetime") : closeBookDate;
            entry.set("closebookdate", isClose && bookDate != null ? DateUtils.getShortDate(bookDate) : null);
        }
    }

    /**
     * 清除工单分录组件清单的在制数量。
     */
    public static void clearStockWipqty(Long orderEntryId, String orderEntity) {
        // Only "om_mftorder" picks the om component list; every other entity name falls back to
        // the pom one.
        String stockEntity = "om_mftorder".equals(orderEntity) ? "om_mftstock" : "pom_mftstock";
        DynamicObject[] stocks = BusinessDataServiceHelper.load(stockEntity, "id,orderentryid,stockentry.wipqty",
                new QFilter[]{new QFilter("orderentryid", "=", orderEntryId)});
        for (DynamicObject stock : stocks) {
            for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
                stockEntry.set("wipqty", BigDecimal.ZERO);
            }
        }
        // Nothing is saved when no component list exists for the entry.
        if (stocks.length > 0) {
            SaveServiceHelper.save(stocks);
        }
    }

    /**
     * 按转换规则下推。
     */
    public static ConvertOperationResult pushTo(Map<String, String> customParams, List<ListSelectedRow> selectedRows, String ruleId,
                                                String sourceEntity, String targetEntity, PushArgs pushArgs) {
        // The caller's pushArgs object is modified in place and then pushed; a null customParams
        // leaves any params already on it.
        pushArgs.setSourceEntityNumber(sourceEntity);
        pushArgs.setTargetEntityNumber(targetEntity);
        pushArgs.setRuleId(ruleId);
        pushArgs.setHasRight(false);
        pushArgs.setSelectedRows(selectedRows);
        if (customParams != null) {
            pushArgs.setCustomParams(customParams);
        }
        return ConvertServiceHelper.push(pushArgs);
    }
}
