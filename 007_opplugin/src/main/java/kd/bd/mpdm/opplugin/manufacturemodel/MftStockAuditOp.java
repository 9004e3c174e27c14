/*
 * Runs when component list bills are audited, and when their change bills are audited. Original
 * component lists pass each row's full demand quantity to the replacement-by-quantity client.
 * Change bills pass only the change in demand for rows marked "B", and skip rows whose demand did
 * not change. Inside the transaction, culUseQty compares each "B" row's conversion rate, fixed
 * scrap and scrap rate with the original row. If any differ, it stores the order entry ids in the
 * operation variable "backRollNum". After the transaction commits, endOperationTransaction reads
 * that variable and recalculates consumed quantity for those order entries.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.business.ReplaceByQtyClient;
import kd.bd.mpdm.common.dto.MpdmAllocatedLogDataDtos;
import kd.bd.mpdm.common.mftorder.utils.StockCulUtils;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 *
 * @Descripion: 生产订单-领料单（工单）、委外订单-组件清单（工单）、新委外订单-组件清单（工单）、组件清单变更单（工单）、采购订单-组件清单变更单（工单）审核服务类
 */
public class MftStockAuditOp extends AbstractOperationServicePlugIn {
    private final static Log logger = LogFactory.getLog(MftStockAuditOp.class);

    /**
     * Primary key field of the change bill, used to filter the query in culUseQty.
     */
    public static final String ID = "id";

    /**
     * Adds header and component fields to the set loaded for the bills that later events of this
     * operation receive.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 编号
        e.getFieldKeys().add("billno");
        // 成品信息
        e.getFieldKeys().add("productid");
        e.getFieldKeys().add("productid.masterid");
        // BOM(版本)
        e.getFieldKeys().add("bomid");
        // 组织
        e.getFieldKeys().add("org");
        // 替代实际关联数量
        e.getFieldKeys().add("stockentry.repbynum");
        // 组件物料、组件物料编码
        e.getFieldKeys().add("stockentry.materialid");
        e.getFieldKeys().add("stockentry.materialid.masterid");
        // 组件库存单位
        e.getFieldKeys().add("stockentry.materialunitid");
        // 组件行号
        e.getFieldKeys().add("stockentry.seq");
        // 需求数
        e.getFieldKeys().add("stockentry.demandqty");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // culUseQty reads saved database rows and only writes an operation variable, while
        // replaceByQty works on these in-memory entities.
        DynamicObject[] dataEntities = e.getDataEntities();
        //重算已消耗数量
        culUseQty(dataEntities);
        //替代时数量的操作
        replaceByQty(e.getOperationKey(), dataEntities);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // The variable exists only when culUseQty found a changed rate or scrap value earlier in
        // this same operation, so most audits skip this block.
        if(getOption().containsVariable("backRollNum")){
            long startDate = System.currentTimeMillis();
            String billName = billEntityType.getName();
            String orderName;
            // Maps each change bill entity to the order entity whose entries are recalculated; any
            // other bill returns here.
            if("pom_xmftstock".equals(billName)){
                orderName = "pom_mftorder";
            }else if("om_xmftstock".equals(billName)){
                orderName = "om_mftorder";
            }else if("om_xxcomponentlist".equals(billName)){
                orderName = "pm_om_purorderbill";
            }else {
                return;
            }

            String orderEntryIds = getOption().getVariableValue("backRollNum");
            // Parses the List.toString text written in culUseQty: "[101, 102]" loses its brackets,
            // splits on ", " and becomes [101, 102]; the text is written only for a non-empty
            // list, so at least one id is parsed.
            List<Long> orderEntryIdList = new ArrayList<>(Arrays.asList(orderEntryIds.substring(1, orderEntryIds.length()-1).split(", "))).stream().map(Long::parseLong).collect(Collectors.toList());
            StockCulUtils.batchCulUseQtyByOrderEntryId(orderEntryIdList,orderName);
            long endDate = System.currentTimeMillis() - startDate;
            logger.info("----------------------------计算下推已消耗数量结束,耗时："+endDate+"ms---------------------------------");
        }
    }

    /**
     * 当变更单修改换算率、固定损耗数或损耗率时，记录需重算已消耗数量的工单分录
     */
    private void culUseQty(DynamicObject[] dataEntities) {
        String billName = billEntityType.getName();
        String stockName;
        // Maps each change bill to the original component list that its "B" rows point to through
        // stockentryid.
        if ("pom_xmftstock".equals(billName)) {
            stockName = "pom_mftstock";
        } else if ("om_xmftstock".equals(billName)) {
            stockName = "om_mftstock";
        } else if ("om_xxcomponentlist".equals(billName)) {
            stockName = "om_componentlist";
        }else {
            logger.info("当前单据不为生产组件清单变更单、委外组件清单变更单、简单委外组件清单变更单，直接退出，不重算已消耗数量、在制数量。");
            return;
        }
        Set<Object> billIdSet = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        // Reads the saved change bills, one row per component entry, with the original entry id
        // and the values to compare.
        DynamicObjectCollection xmftStocks = QueryServiceHelper.query(billName, "orderentryid,stockentry.fixscrap,stockentry.scraprate,stockentry.stockentryid,stockentry.entrychangetype,stockentry.id,stockentry.qtynumerator,stockentry.qtydenominator",
                new QFilter[]{new QFilter(ID, "in", billIdSet)});
        // Only rows marked "B" (modified) are compared; added or other rows have no original entry
        // to compare with.
        List<Long> stockEntryIdList = xmftStocks.stream().filter(f -> "B".equals(f.getString("stockentry.entrychangetype"))).map(m -> m.getLong("stockentry.stockentryid")).collect(Collectors.toList());
        if(stockEntryIdList.isEmpty()){
            return;
        }
        DynamicObjectCollection mftStock = QueryServiceHelper.query(stockName, "orderentryid,stockentry.id,stockentry.fixscrap,stockentry.scraprate,stockentry.qtynumerator,stockentry.qtydenominator",
                new QFilter[]{new QFilter("stockentry.id", "in", stockEntryIdList)});
        // Keyed by the id as a string so that the getString lookup below matches it.
        Map<String, DynamicObject> stockEntryMap = mftStock.stream().collect(Collectors.toMap(k -> k.get("stockentry.id").toString(), v -> v));
        Set<Long> orderEntryId = new HashSet<>(16);
        for (DynamicObject xmftStock : xmftStocks) {
            String stockEntryId = xmftStock.getString("stockentry.stockentryid");
            if(stockEntryMap.containsKey(stockEntryId)){
                DynamicObject stockEntry = stockEntryMap.get(stockEntryId);
                BigDecimal xmftQtyNum = xmftStock.getBigDecimal("stockentry.qtynumerator");
                BigDecimal xmftQtyDen = xmftStock.getBigDecimal("stockentry.qtydenominator");
                BigDecimal xmftFixscrap = xmftStock.getBigDecimal("stockentry.fixscrap");
                BigDecimal xmftScraprate = xmftStock.getBigDecimal("stockentry.scraprate");
                BigDecimal qtyNum = stockEntry.getBigDecimal("stockentry.qtynumerator");
                BigDecimal qtyDen = stockEntry.getBigDecimal("stockentry.qtydenominator");
                BigDecimal fixscrap = stockEntry.getBigDecimal("stockentry.fixscrap");
                BigDecimal scraprate = stockEntry.getBigDecimal("stockentry.scraprate");
                // 换算率、损耗率、固定损耗任一与原组件清单不一致时，记录对应工单分录
                if (xmftQtyNum.compareTo(qtyNum) != 0 || xmftQtyDen.compareTo(qtyDen) != 0 || xmftFixscrap.compareTo(fixscrap) != 0 || xmftScraprate.compareTo(scraprate) != 0) {
                    orderEntryId.add(xmftStock.getLong("orderentryid"));
                }
            }
        }
        if(orderEntryId.isEmpty()){
            return;
        }
        // 记录工单分录，事务结束后计算已消耗数量
        List<Long> orderEntryIdList = xmftStocks.stream().map(m -> m.getLong("orderentryid")).collect(Collectors.toList());
        getOption().setVariableValue("backRollNum",orderEntryIdList.toString());
    }

    private void replaceByQty(String opKey, DynamicObject[] dataEntities) {
        String billName = billEntityType.getName();
        if ("audit".equals(opKey)) {
            // Original component lists pass every entry with its full demand quantity; the
            // change-bill mapping below then returns early for these bills.
            if ("pom_mftstock".equals(billName) || "om_mftstock".equals(billName) || "prop_mftstock".equals(billName)){
                MpdmAllocatedLogDataDtos[] dataDtosList = ReplaceByQtyClient.auditReplaceByQtyBusiness(billName, dataEntities,
                    stockEntry -> true, stockEntry -> stockEntry.getBigDecimal("demandqty"));
                ReplaceByQtyClient.checkReplaceByQtyResult(dataDtosList);
            }
            String stockName;
            if ("pom_xmftstock".equals(billName)) {
                stockName = "pom_mftstock";
            } else if ("om_xmftstock".equals(billName)) {
                stockName = "om_mftstock";
            } else {
                return;
            }
            Map<Long, BigDecimal> stockEntryIdQtyMap = new HashMap<>(16);
            // Original entry ids of the modified rows, taken from the in-memory change bills.
            List<Long> modifyEntryList = Arrays.stream(dataEntities).flatMap(k -> k.getDynamicObjectCollection("stockentry").stream())
                            .filter(k -> "B".equals(k.getString("entrychangetype")))
                            .map(m -> m.getLong("stockentryid")).collect(Collectors.toList());
            // With no modified rows the query is skipped and the map stays empty, so every row
            // passes the filter below with its full demand quantity.
            if (CollectionUtils.isNotEmpty(modifyEntryList)) {
                DynamicObjectCollection mftStock = QueryServiceHelper.query(stockName,
                        "stockentry.id,stockentry.demandqty",
                        new QFilter[]{new QFilter("stockentry.id", "in", modifyEntryList)});
                // Maps each original entry id to the demand quantity saved on the original
                // component list.
                Map<Long, BigDecimal> temp = mftStock.stream().collect(Collectors.toMap(k -> k.getLong("stockentry.id"), v -> v.getBigDecimal("stockentry.demandqty")));
                stockEntryIdQtyMap.putAll(temp);
            }
            MpdmAllocatedLogDataDtos[] dataDtosList = ReplaceByQtyClient.auditReplaceByQtyBusiness(billName, dataEntities,
                    stockEntry -> {
                        // 需求数量与原组件清单一致的分录不处理
                        BigDecimal originDemandQty = stockEntryIdQtyMap.get(stockEntry.getLong("stockentryid"));
                        // A row whose original demand equals its new demand is skipped, because
                        // the replacement quantity would not change.
                        if(originDemandQty != null && originDemandQty.compareTo(stockEntry.getBigDecimal("demandqty")) == 0){
                            return false;
                        }
                        return true;
                    }, stockEntry -> {
                        // 修改的分录取需求数量的差值
                        if ("B".equals(stockEntry.getString("entrychangetype"))) {
                            BigDecimal originDemandQty = stockEntryIdQtyMap.get(stockEntry.getLong("stockentryid"));
                            // Modified rows pass the difference: an original of 10 and a new
                            // demand of 14 pass 4, and a new demand of 8 passes -2.
                            return stockEntry.getBigDecimal("demandqty").subtract(originDemandQty);
                        }
                        // Rows not marked "B" pass their whole demand quantity.
                        return stockEntry.getBigDecimal("demandqty");
                    });
            ReplaceByQtyClient.checkReplaceByQtyResult(dataDtosList);
        }
    }

}
