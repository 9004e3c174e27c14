/*
 * Loads material stock bills for split and restructure of production orders and appends new stock
 * entries to them. forward finds the original lines in the request and the new lines created from
 * them. It loads each line's bill using the configured source and new entity keys, and stores the
 * combined map in bizData, where genRroOrderEntry reads it later. genRroOrderEntry chooses the new
 * lines to handle, by type A (production) or restructure, and adds one entry per line. Each
 * entry's material, quantities, warehouse, supplier and operation come from the matching
 * split/restructure row. Nothing in this class saves the bills.
 */
package kd.bd.mpdm.business.splitandrestruct.service.newstock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.mpdm.business.splitandrestruct.abstractservice.AbstractSplitAndRestructService;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructArgs;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructConfig;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bd.mpdm.business.splitandrestruct.util.BizDataExtractUtils;
import kd.bd.mpdm.business.splitandrestruct.util.MaterialUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * class_name: SplitAndRestructStockService <br>
 * description: <生产/供重组的物料汇总信息>
 */
public abstract class SplitAndRestructStockService extends AbstractSplitAndRestructService {

    /**
     * Builds the entry-to-stock map for both old and new lines; the response is created from the
     * original line ids only.
     */
    @Override
    public SplitAndRestructServiceResponse forward(SplitAndRestructRequest request, SplitAndRestructBizData bizData, SplitAndRestructArgs args) {

        //原生产令对应的行
        Set<Long> oldOrderEntryIds = bizData.getOrderEntryIds();

        SplitAndRestructServiceResponse response = new SplitAndRestructServiceResponse(oldOrderEntryIds);

        //新生产令对应的行
        Set<Long> newOrderEntryIds = new HashSet<>(16);
        Map<Long, List<DynamicObject>> newOrderEntryMap = bizData.getNewOrderEntryMap();
        // Only new lines filed under an original line id from this request are kept.
        newOrderEntryMap.forEach((key, values) -> {
            if (oldOrderEntryIds.contains(key)) {
                for (DynamicObject value : values) {
                    newOrderEntryIds.add(value.getLong("id"));
                }
            }
        });

        // Original lines are looked up with the source order and stock entity keys, new lines with
        // the new ones.
        Map<Long, DynamicObject> oldOrderEntryToStockMap = MPDMMftGenStocksUtils.findStockDynByOrderId(
                getSplitAndRestructContext().getSplitAndRestructConfig().getSrcOrderEntityKey(),
                getSplitAndRestructContext().getSplitAndRestructConfig().getSrcStockEntityKey(), oldOrderEntryIds);
        Map<Long, DynamicObject> newOrderEntryToStockMap = MPDMMftGenStocksUtils.findStockDynByOrderId(
                getSplitAndRestructContext().getSplitAndRestructConfig().getNewOrderEntityKey(),
                getSplitAndRestructContext().getSplitAndRestructConfig().getNewStockEntityKey(), newOrderEntryIds);
        // New-line bills are added last, so if an id is in both maps the new-line bill wins.
        Map<Long, DynamicObject> combinedMap = new HashMap<>(oldOrderEntryToStockMap);
        combinedMap.putAll(newOrderEntryToStockMap);
        bizData.setEntryToStock(combinedMap);

        return response;
    }

    @Override
    public SplitAndRestructServiceResponse backward(SplitAndRestructRequest request, SplitAndRestructBizData bizData, SplitAndRestructArgs args) {
        return null;
    }

    /**
     * Decides which new lines qualify and keeps their split/restructure row ids, then hands off to
     * genNeedRroorderEntry, which appends the entries to the bills held in bizData.
     */
    public void genRroOrderEntry(SplitAndRestructRequest request, SplitAndRestructBizData bizData, SplitAndRestructArgs args) {
        //业务类型
        String splitAndRestructType = request.getSplitAndRestructType();
        SplitAndRestructConfig config = getSplitAndRestructContext().getSplitAndRestructConfig();
        String newStockEntityKey = config.getNewStockEntityKey();
        //获取新生产令
        Set<Long> newOrderEntryIds = BizDataExtractUtils.getNewOrderEntryIds(bizData);
        // Type A takes new line ids from the keys of orderEntryToSegSplit; other types use the ids
        // from BizDataExtractUtils.
        if ("A".equalsIgnoreCase(splitAndRestructType)) {
            //生产 拆分后的新行id
            newOrderEntryIds = bizData.getOrderEntryToSegSplit().keySet();
        } else {
            //重组 - 新生产令id的获取
            newOrderEntryIds = BizDataExtractUtils.getNewOrderEntryIds(bizData);
        }

        logger.info("newOrderEntryIds：" + newOrderEntryIds);

        //新生产令关联原生产令关系
        Map<Long, Long> orderEntryReflexMap = bizData.getOrderEntryReflexMap();
        //原生产令
        Set<Long> needDealOldEntryIds = new HashSet<>(orderEntryReflexMap.size());
        //有效新生产令id
        Set<Long> finalNewOrderEntryIds = new HashSet<>(newOrderEntryIds.size());

        if ("A".equalsIgnoreCase(splitAndRestructType)) {
            //生产业务
            finalNewOrderEntryIds = new HashSet<>(newOrderEntryIds);
        } else {
            //重组
            for (Map.Entry<Long, Long> entry : orderEntryReflexMap.entrySet()) {
                // Collects the original lines behind the new lines of this request.
                if (newOrderEntryIds.contains(entry.getKey())) {
                    needDealOldEntryIds.add(entry.getValue());
                }
            }

            needDealOldEntryIds = BizDataExtractUtils.getNeedDealOrderEntryIds(needDealOldEntryIds);

            logger.info("needDealOldEntryIds：" + needDealOldEntryIds);

            for (Map.Entry<Long, Long> entry : orderEntryReflexMap.entrySet()) {
                if (newOrderEntryIds.contains(entry.getKey()) && needDealOldEntryIds.contains(entry.getValue())) {
                    finalNewOrderEntryIds.add(entry.getKey());
                }
            }
        }


        logger.info("finalNewOrderEntryIds：" + finalNewOrderEntryIds);

        // orderEntryToSegSplit maps new line id to split/restructure row id; only qualifying lines
        // are copied, and a qualifying line absent from it gets no entry.
        Map<Long, Long> newOrderEntryIdAndRestructIdBak = bizData.getOrderEntryToSegSplit();
        Map<Long, Long> newOrderEntryIdAndRestructId = new HashMap<>();
        for (Map.Entry<Long, Long> entry : newOrderEntryIdAndRestructIdBak.entrySet()) {
            if (finalNewOrderEntryIds.contains(entry.getKey())) {
                newOrderEntryIdAndRestructId.put(entry.getKey(), entry.getValue());
            }
        }

        List<DynamicObject> splitAndRestructList = request.getSplitAndRestructList();
        //汇总分录id-汇总单id对应关系
        Map<Long, Long> entryId2Id = new HashMap<>();
        List<DynamicObject> needUpdateStocks = new ArrayList<>();
        Map<Long, String> stockEntryIdAndLotNum = new HashMap<>();

        //开始创建新行
        genNeedRroorderEntry(newOrderEntryIdAndRestructId, splitAndRestructList, entryId2Id,
                stockEntryIdAndLotNum, needUpdateStocks, newStockEntityKey, splitAndRestructType, bizData);

    }


    /**
     * Appends one new stockentry to the bill of each qualifying line that has a bill in bizData;
     * lines without a bill are skipped. The row is found through the bill's own orderentryid
     * rather than the loop key, so each bill must belong to its line.
     */
    private void genNeedRroorderEntry(Map<Long, Long> newOrderEntryIdAndRestructId, List<DynamicObject> splitAndRestructList,
                                      Map<Long, Long> entryId2Id, Map<Long, String> stockEntryIdAndLotNum, List<DynamicObject> needUpdateStocks,
                                      String newStockEntityKey, String splitAndRestructType, SplitAndRestructBizData bizData) {

        Set<Long> newOrderEntryIds = newOrderEntryIdAndRestructId.keySet();

        //重组行id-重组分录
        Map<Long, DynamicObject> restructIdAndDyn = new HashMap<>(splitAndRestructList.size());
        // Indexes the request rows by id for the lookup below.
        for (DynamicObject splitAndRestruct : splitAndRestructList) {
            restructIdAndDyn.put(splitAndRestruct.getLong("id"), splitAndRestruct);
        }
        //组织-物料id-物料
        Map<String, DynamicObject> orgMaterialAndDyn = MaterialUtils.getOrgMaterialAndDyn(splitAndRestructList);

        //获取汇总单
        Map<Long, DynamicObject> orderToStockMap = bizData.getEntryToStock();
        for (Long orderEntryId : newOrderEntryIds) {
            if (orderToStockMap.containsKey(orderEntryId)) {
                DynamicObject dyn = orderToStockMap.get(orderEntryId);
                DynamicObjectCollection stockentrys = dyn.getDynamicObjectCollection("stockentry");
                //拆分重组行号-拆分分录
                DynamicObject splitAndRestruct = restructIdAndDyn.get(newOrderEntryIdAndRestructId.get(dyn.getLong("orderentryid.id")));
                // A restructure row without a cost material gets no entry; the check comes before
                // addNew so no blank entry is left on the bill.
                if (!"A".equalsIgnoreCase(splitAndRestructType)) {
                    DynamicObject pacostmaterial = splitAndRestruct.getDynamicObject("pacostmaterial");
                    if (pacostmaterial == null) {
                        continue;
                    }
                }
                DynamicObject newEntry = stockentrys.addNew();
                genNewEntry(newEntry, entryId2Id, splitAndRestruct, dyn, orgMaterialAndDyn, stockEntryIdAndLotNum, splitAndRestructType, bizData);

            }
        }
    }


    /**
     * Fills one new stock entry from its split/restructure row and the bill header, and records
     * the entry id in bizData with its bill id and batch number. Type A takes material and unit
     * from pbmftmaterial; restructure takes them from the org-material lookup. Quantities start
     * from the bill's baseqty with a 1/1 ratio and 100% use.
     */
    private void genNewEntry(DynamicObject newEntry, Map<Long, Long> entryId2Id, DynamicObject splitAndRestruct,
                             DynamicObject stockBill, Map<String, DynamicObject> orgMaterialAndDyn,
                             Map<Long, String> stockEntryIdAndLotNum, String splitAndRestructType, SplitAndRestructBizData bizData) {
        // The id is generated from the stockentry table alias, so it exists before any save and
        // can key the bizData maps.
        Long orderEntryId = DB.genLongId(stockBill.getDynamicObjectCollection("stockentry").getDynamicObjectType().getAlias());
        newEntry.set("id", orderEntryId);
        bizData.getProorderEntryIdToStockId().put(orderEntryId, stockBill.getLong("id"));
        entryId2Id.put(orderEntryId, stockBill.getLong("id"));

        String batchNo = splitAndRestruct.getString("pacostbatchno");
        //stockentry id，批号
        bizData.getStockEntryIdAndLotNum().put(orderEntryId, batchNo);
        // mftunit
        DynamicObject unit = null;
        // material
        DynamicObject dyn = null;
        // materielmasterid
        DynamicObject pacostmaterial = null;
        if (!"A".equalsIgnoreCase(splitAndRestructType)) {
            //重组业务
            pacostmaterial = splitAndRestruct.getDynamicObject("pacostmaterial");
            if (pacostmaterial == null) {
                return;
            }
            // The key is org id, a hyphen and cost material id; for example, org 100 and material
            // 200 give "100-200". A miss leaves materialid and unit null.
            dyn = orgMaterialAndDyn.get(splitAndRestruct.getLong("org.id") + "-" + splitAndRestruct.getLong("pacostmaterial.id"));
            if (dyn != null) {
                unit = dyn.getDynamicObject("mftunit");
                newEntry.set("materialunitid", unit);
            }
            newEntry.set("materialid", dyn);
            newEntry.set("materielmasterid", pacostmaterial);
            // rework is 1 when the cost material is the bill's own product and 0 otherwise; type A
            // always gets 1.
            if (stockBill.getLong("productid.id") == pacostmaterial.getLong("id")) {
                newEntry.set("rework", "1");
            } else {
                newEntry.set("rework", "0");
            }
        } else {
            //生产业务
            newEntry.set("rework", "1");
            //生产物料不为空时取值
            dyn = splitAndRestruct.getDynamicObject("pbmftmaterial");
            // Without pbmftmaterial, material, unit and master stay unset, and pacostmaterial
            // stays null for the plan lookup later.
            if (Objects.nonNull(dyn)) {
                // 物料主档
                pacostmaterial = dyn.getDynamicObject("masterid");
                unit = dyn.getDynamicObject("mftunit");
                newEntry.set("materialunitid", unit);
                newEntry.set("materialid", dyn);
                newEntry.set("materielmasterid", pacostmaterial);
            }
        }
        newEntry.set("childauxpropertyid", splitAndRestruct.get("paauxproperty"));
        newEntry.set("qtytype", "A");
        newEntry.set("useratio", BigDecimal.valueOf(100));
        newEntry.set("qtynumerator", BigDecimal.ONE);
        newEntry.set("qtydenominator", BigDecimal.ONE);
        newEntry.set("wastagerateformula", "B");
        newEntry.set("iscannegative", "0");
        newEntry.set("batchno", batchNo);
        newEntry.set("isjumplevel", "0");
        newEntry.set("sourcetype", "B");
        newEntry.set("ecostcenter", splitAndRestruct.get("paecostcenter"));
        newEntry.set("entryconfiguredcode", splitAndRestruct.get("paconfiguredcode"));
        newEntry.set("oprworkcenter", splitAndRestruct.get("paworkcenter"));
        // Type A takes warehouse, location and supply org from the pb fields, restructure from the
        // pacost fields; the supply org id also picks the supplier.
        Long supplyorgunitid = 0L;
        if ("A".equalsIgnoreCase(splitAndRestructType)) {
            //生产
            newEntry.set("warehouseid", splitAndRestruct.get("pbwarehouse"));
            newEntry.set("location", splitAndRestruct.get("pblocation"));
            newEntry.set("supplyorgid", splitAndRestruct.get("pbsupplyorg"));
            supplyorgunitid = splitAndRestruct.getLong("pbsupplyorg.id");
        } else {
            //重组
            newEntry.set("warehouseid", splitAndRestruct.get("pacostwarehouse"));
            newEntry.set("location", splitAndRestruct.get("pacostlocation"));
            newEntry.set("supplyorgid", splitAndRestruct.get("pacostorg"));
            supplyorgunitid = splitAndRestruct.getLong("pacostorg.id");
        }
        newEntry.set("supplymode", "bos_org");
        setSupplierid(newEntry, supplyorgunitid);
        newEntry.set("srcsegresentry", "1");

        // The bill's base quantity drives the standard quantity and both ratio quantities set
        // further down.
        BigDecimal orderQty = stockBill.getBigDecimal("baseqty");

        //标准用量
        BigDecimal standQty = MPDMMftGenStocksUtils.calculateStandQty(unit,
                "A", BigDecimal.valueOf(100).divide(BigDecimal.valueOf(100), 4, 4)
                , orderQty, BigDecimal.ONE, BigDecimal.ONE);
        newEntry.set("standqty", standQty);
        DynamicObject transactiontype = stockBill.getDynamicObject("transactiontypeid");
        // Loss is taken into account only when the bill's transaction type says so. Then the
        // wastage formula comes from the material's plan data for the bill's org, and stays B if
        // none is found.
        boolean isconsiderloss = transactiontype.getBoolean("isconsiderloss");

        //需求用量
        String wastagerateformula = "B";
        if (isconsiderloss) {
            DynamicObject planInfo = MaterialPlanQueryHelper.getDataCacheByMaterial(pacostmaterial, stockBill.getDynamicObject("org"));
            if (null != planInfo) {
                wastagerateformula = planInfo.getString("wastagerateformula");
            }
        }
        // Wastage rate and fixed wastage are passed as zero, so demand is based on the standard
        // quantity, the unit and the formula.
        BigDecimal demandqty = MPDMMftGenStocksUtils.calculateDemadQty(unit, isconsiderloss, standQty,
                BigDecimal.ZERO, BigDecimal.ZERO, wastagerateformula);
        // demandqty must be set before the unissued and sendable quantities, which are computed
        // from the entry itself once actissueqty is zero.
        newEntry.set("demandqty", demandqty);

        //实发数量
        newEntry.set("actissueqty", BigDecimal.ZERO);
        //未领数量
        newEntry.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(newEntry));
        //可领数量
        newEntry.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(newEntry));

        //发料方式
        newEntry.set("issuemode", "A");

        // Issue-control fields are copied only when a material was found; overissuecontrl is B if
        // the material has quota control and A otherwise.
        if (dyn != null) {
            logger.info("给发料控制相关字段赋值。");
            //散装物料
            newEntry.set("isbulkmaterial", dyn.get("isbulkmaterial"));
            //倒冲件
            newEntry.set("isbackflush", "A");
            //是否按最小包装发料
            newEntry.set("considerminbatch", dyn.get("considerminbatch"));

            //领料超领控制 B 默认超发
            String overissuecontrl = "B";
            if (!dyn.getBoolean("isquotacontrol")) {
                overissuecontrl = "A";
            }
            newEntry.set("overissuecontrl", overissuecontrl);
        }

        // Both the extra and lack ratio quantities are set to the bill's base quantity.
        newEntry.set("extraratioqty", orderQty);
        newEntry.set("lackraitioqty", orderQty);
        newEntry.set("ecostcenter", splitAndRestruct.get("paecostcenter"));

        // The operation link, process sequence and operation number come from pasplitoprno, unless
        // the type is D or the row has none.
        if (splitAndRestruct.get("pasplitoprno") != null && !"D".equalsIgnoreCase(splitAndRestructType)) {
            //生产，重组行对应工序
            newEntry.set("manftechentryid", splitAndRestruct.getDynamicObject("pasplitoprno"));
            newEntry.set("processseq", splitAndRestruct.getDynamicObject("pasplitoprno").getString("oprparent"));
            newEntry.set("oprno", splitAndRestruct.getDynamicObject("pasplitoprno").getString("oprno"));
        }

        // 需求日期
        newEntry.set("demanddate", new Date());

    }

    //取组织的首个货主作为供应商，无货主时取组织本身
    private void setSupplierid(DynamicObject newEntry, Long orgId) {
        // Both branches load a bos_org record from cache, so the first owner id is used as an org
        // id.
        List<Object> ownerArray = MPDMMftGenStocksUtils.getOwners(orgId);
        if (ownerArray == null || ownerArray.isEmpty()) {
            newEntry.set("supplierid", BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org"));
        } else {
            newEntry.set("supplierid", BusinessDataServiceHelper.loadSingleFromCache(ownerArray.get(0), "bos_org"));
        }
    }
}
