/*
 * Appends by-product rows to production orders for split-and-restructure cost carry-forward, then
 * turns those rows into completion-in bills. forward groups the request's split records by order
 * entry and adds rows (producttype "B") under each matching main-product entry. It saves the
 * orders, pushes bills from the new rows, fills lot, routing and cost-center fields on them, and
 * runs the bill operations. Every entry that gets a result in the response is then added to the
 * bizData backward set, and its bills are deleted. backward later strips the added rows using the
 * ids kept in newOrderEntryIds, so both calls must run on the same instance.
 */
package kd.bd.mpdm.business.splitandrestruct.service.manuinbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.splitandrestruct.abstractservice.AbstractSplitAndRestructService;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructArgs;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructConfig;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bd.mpdm.business.splitandrestruct.util.BillPushUtils;
import kd.bd.mpdm.business.splitandrestruct.util.BizDataExtractUtils;
import kd.bd.mpdm.business.splitandrestruct.util.MaterialUtils;
import kd.bd.mpdm.business.splitandrestruct.util.OpErrorUtils;
import kd.bd.mpdm.common.botp.BotpLinkBillDealHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <h1>完工入库单逻辑处理单元</h1>
 */
public class SplitAndRestructManuinbillService extends AbstractSplitAndRestructService {

    private final static Log logger = LogFactory.getLog(SplitAndRestructManuinbillService.class);

    /**
     * Ids of every order entry row created by genMftOrderEntry on this instance. backward deletes
     * only rows whose id is here, so rows added by another instance are left alone. Nothing in
     * this class clears the set, so ids pile up across forward calls.
     */
    private Set<Long> newOrderEntryIds = new HashSet<>();

    /**
     * Works only on entries returned by getNeedDealOrderEntryIds. Row-level failures are recorded
     * in the response, and the orders are saved only when at least one row was added. Any
     * exception during push or bill operations marks every handled entry failed. Whichever way it
     * goes, the method returns the response created at its start.
     */
    @Override
    public SplitAndRestructServiceResponse forward(SplitAndRestructRequest request, SplitAndRestructBizData bizData,
        SplitAndRestructArgs args) {
        logger.info("开始执行完工入库单逻辑单元");
        SplitAndRestructServiceResponse splitAndRestructServiceResponse = new SplitAndRestructServiceResponse();
        SplitAndRestructConfig config = getSplitAndRestructContext().getSplitAndRestructConfig();
        String srcOrderEntityKey = config.getSrcOrderEntityKey();
        String manuInBillEntityKey = config.getManuInBillEntityKey();
        String manuInBillPushRuleId = config.getManuInBillPushRuleId();

        Set<Long> orderEntryIds = bizData.getOrderEntryIds();
        Set<Long> needDealOrderEntryIds = BizDataExtractUtils.getNeedDealOrderEntryIds(orderEntryIds);
        logger.info("需要处理的工单分录的数量：" + needDealOrderEntryIds.size());

        // With no entries to handle, the response goes back with nothing added by this method.
        if(!needDealOrderEntryIds.isEmpty()){  // 不空时 在进行后续操作
            // 生产信息 分录
            Map<Long, String> entryIdAndLotnum = new HashMap<>();
            // This map and the next are keyed by the id of each newly created order row, not by
            // the main-product entry. genMftOrderEntry fills them, and setLotNum reads them
            // through each bill entry's manuentryid.
            Map<Long, Long> entryIdAndSplitoprno = new HashMap<>();
            Map<Long, Long> entryIdAndEcostcenterid = new HashMap<>();
            // 拆分重组单集合
            List<DynamicObject> splitAndRestructList = request.getSplitAndRestructList();
            // Holds only the split records whose pborderentryid.id is in needDealOrderEntryIds,
            // grouped under that entry id.
            Map<Long, List<DynamicObject>> orderEntryIdAndSplitAndRestructs =
                getOrderEntryIdAndSplitAndRestructs(splitAndRestructList, needDealOrderEntryIds);
            int size = 0;
            for (List<DynamicObject> list : orderEntryIdAndSplitAndRestructs.values()) {
                size += list.size();
            }
            List<DynamicObject> mftOrderDyns = new ArrayList<>(); //需要更新工单分录
            // Keys are "orgId-materialId", for example org 100 and material 200 give "100-200".
            // genMftOrderEntry builds the same key to find production info.
            Map<String, DynamicObject> orgMaterialAndDyn =
                MaterialUtils.getOrgMaterialAndDyn(orderEntryIdAndSplitAndRestructs);
            // Order id mapped to the set of new row ids created under that order.
            Map<Long, Set<Long>> newBillIdAndOrderEntryId = new HashMap<>();
            //需要生成完工入库单的生产工单id 与 来源地id的映射
            Map<Long, Long> needPushOrderEntryIdAndSrcEntryId = new HashMap<>();
            // 新增分录时筛选条件 可联副产品和物料启用批号
            Map<Long, Boolean> materialidAndEnableLot = getMaterialidAndEnableLot(splitAndRestructList);
            // 生产工单分录与根id的关系
            Map<Long, Long> entryId2Id = new HashMap<>();
            // Fills mftOrderDyns only with orders that received at least one new row. Records it
            // cannot use are marked failed in the response and skipped.
            genMftOrderEntry(orderEntryIdAndSplitAndRestructs,mftOrderDyns,entryIdAndLotnum,entryIdAndSplitoprno,
                orgMaterialAndDyn,newBillIdAndOrderEntryId,needPushOrderEntryIdAndSrcEntryId,splitAndRestructServiceResponse,
                materialidAndEnableLot,entryIdAndEcostcenterid,entryId2Id,srcOrderEntityKey);
            logger.info("工单追加分录成功的数量："+mftOrderDyns.size());
            Map<Long,Long> targetBillIdAndSrcOrderEntryId = new HashMap<>();
            // When no row was added, this block is skipped entirely. Entries that failed inside
            // genMftOrderEntry are then not added to the backward set here.
            if(!mftOrderDyns.isEmpty()){ // 计算完副产品后更新数据
                try {
                    // 保存生产工单
                    SaveServiceHelper.save(mftOrderDyns.toArray(new DynamicObject[0]));
                    // 根据工单分录下推完工入库单 再提交审核
                    List<DynamicObject> mftManuinBillDyns = new ArrayList<>();
                    // mftManuinBillDyns is passed in empty and read afterwards, so setLotNum and
                    // the mapping step act on whatever bills the push places in it.
                    // "treeentryentity" is the order entry collection that the new rows were added
                    // to.
                    BillPushUtils.pushBill(config.getSrcOrderEntityKey(), manuInBillEntityKey, manuInBillPushRuleId, "treeentryentity",
                        entryId2Id, mftManuinBillDyns, newBillIdAndOrderEntryId,splitAndRestructServiceResponse,bizData);
                    // Runs before invokeBillOp so the bill operations see the lot, routing and
                    // cost-center values already set.
                    setLotNum(mftManuinBillDyns,entryIdAndLotnum,entryIdAndSplitoprno,entryIdAndEcostcenterid);
                    // 目标单id与源头工单分录的映射关系
                    targetBillIdAndSrcOrderEntryId = getTargetBillIdAndSrcOrderEntryId(mftManuinBillDyns, needPushOrderEntryIdAndSrcEntryId);
                    OpErrorUtils.invokeBillOp(mftManuinBillDyns, splitAndRestructServiceResponse, targetBillIdAndSrcOrderEntryId,
                        manuInBillEntityKey,bizData);
                } catch (Exception e) {
                    // 生成完工入库单出现异常
                    String errMsg = e.getMessage();
                    // Every handled entry is marked false with the same message, even entries
                    // whose rows were pushed successfully.
                    for (Long needDealOrderEntryId : needDealOrderEntryIds) {
                        splitAndRestructServiceResponse.getEntryResultMap().put(needDealOrderEntryId, false);
                        List<String> msgs = splitAndRestructServiceResponse.getEntryMessageMap().computeIfAbsent(needDealOrderEntryId, k->new ArrayList<>());
                        msgs.add(errMsg);
                    }
                }
                // 被回退逻辑单元处理过的工单分录
                Set<Long> needRollBackOrderEntryIds =
                    new HashSet<>(splitAndRestructServiceResponse.getEntryResultMap().keySet());
                // backward reads this set later to remove the by-product rows added under these
                // entries.
                bizData.getBackwardOrderEntryIds().addAll(needRollBackOrderEntryIds);
                Set<Long> needDealManuInBillIds = new HashSet<>(needRollBackOrderEntryIds.size());
                // Keeps bills whose source main-product entry is being rolled back. For example,
                // the pair 9001→11 puts bill 9001 in the set when entry 11 has a result.
                for (Map.Entry<Long, Long> entry : targetBillIdAndSrcOrderEntryId.entrySet()) {
                    if(needRollBackOrderEntryIds.contains(entry.getValue())){
                        needDealManuInBillIds.add(entry.getKey());
                    }
                }
                // 回退 此次生成的 完工入库单
                logger.info("需要回退的完工入库单的id："+needDealManuInBillIds);
                // Hands the selected completion-in bill ids, as an array, to the link helper. The
                // manuInBillEntityKey tells it which bill type they belong to.
                BotpLinkBillDealHelper.deleteAllDownLink(true, true, manuInBillEntityKey, needDealManuInBillIds.toArray(
                    new Long[needDealManuInBillIds.size()]), null, null);
                logger.info("完工入库单生成失败需要回退的生产工单分录："+needRollBackOrderEntryIds);
            }
        }
        return splitAndRestructServiceResponse;
    }

    /**
     * Collects the cost material ids (repeats collapse in the set) and reads enablelot for each
     * from bd_materialinventoryinfo. A material with no row there is absent from the map, and
     * genMftOrderEntry treats it as lot disabled. If several rows share a masterid, the last one
     * read wins.
     */
    private Map<Long, Boolean> getMaterialidAndEnableLot(List<DynamicObject> splitAndRestructList) {
        Map<Long, Boolean> materialidAndEnableLot = new HashMap<>(splitAndRestructList.size());
        Set<Long> materialids = new HashSet<>(splitAndRestructList.size());
        for (DynamicObject splitAndRestruct : splitAndRestructList) {
            materialids.add(splitAndRestruct.getLong("pacostmaterial.id"));
        }
        String algoKey = "query_bd_materialinventoryinfo";
        // try-with-resources closes the DataSet even when iterating it throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "bd_materialinventoryinfo",
            "masterid,enablelot", new QFilter("masterid", "in", materialids).toArray(), null)){
            for (Row row : dataSet) {
                materialidAndEnableLot.put(row.getLong("masterid"), row.getBoolean("enablelot"));
            }
        }
        return materialidAndEnableLot;
    }

    /**
     * 更新新增行的批号和工艺路线
     *
     * @param mftManuinBillDyns 完工入库单
     * @param entryIdAndLotnum 批号
     * @param entryIdAndSplitoprno 工艺路线
     * @param entryIdAndEcostcenterid 成本中心
     */
    private void setLotNum(List<DynamicObject> mftManuinBillDyns, Map<Long, String> entryIdAndLotnum,
        Map<Long, Long> entryIdAndSplitoprno, Map<Long, Long> entryIdAndEcostcenterid) {
        // Marks each bill with splitorrestruct "1". For each bill entry it uses manuentryid, the
        // id of the new order row, to look up the values saved by genMftOrderEntry. A manuentryid
        // not added in this run gets null from each map, and that null is what is set.
        for (DynamicObject mftManuinBillDyn : mftManuinBillDyns) {
            mftManuinBillDyn.set("splitorrestruct", "1");
            DynamicObjectCollection billentrys = mftManuinBillDyn.getDynamicObjectCollection("billentry");
            for (DynamicObject billentry : billentrys) {
                Long manuentryid = billentry.getLong("manuentryid");
                // The lot number is written only when the entry's material has lot enabled. The
                // routing, cost center and manftechtype are set on every entry.
                if (billentry.getBoolean("materialmasterid.enablelot")) {
                    billentry.set("lotnumber", entryIdAndLotnum.get(manuentryid));
                }
                billentry.set("manftechentryid_id", entryIdAndSplitoprno.get(manuentryid));
                billentry.set("ecostcenter_id", entryIdAndEcostcenterid.get(manuentryid));
                billentry.set("manftechtype", "im_mdc_manftech_f7");
            }
       }
    }

    /**
     * Chains each bill entry's manuentryid (the new row id) to its main-product entry id through
     * needPushOrderEntryIdAndSrcEntryId. Only one value is kept per bill, from its last entry. For
     * example, entries from rows 501→11 and 502→12 leave bill 9001 mapped to 12.
     */
    private Map<Long, Long> getTargetBillIdAndSrcOrderEntryId(List<DynamicObject> mftManuinBillDyns,
        Map<Long, Long> needPushOrderEntryIdAndSrcEntryId) {
        Map<Long, Long> targetBillIdAndSrcOrderEntryId = new HashMap<>();
        for (DynamicObject mftManuinBillDyn : mftManuinBillDyns) {
            DynamicObjectCollection billentry = mftManuinBillDyn.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : billentry) {
                targetBillIdAndSrcOrderEntryId.put(mftManuinBillDyn.getLong("id"),
                    needPushOrderEntryIdAndSrcEntryId.get(entry.getLong("manuentryid")));
            }
        }
        return targetBillIdAndSrcOrderEntryId;
    }

    /**
     * Loads every order holding one of the grouped entries and scans its main-product entries
     * ("C"). It appends one by-product row per usable split record, filling the output maps and
     * lists on the way. An order is queued for saving only when hasAdd becomes true.
     */
    private void genMftOrderEntry(Map<Long, List<DynamicObject>> orderEntryIdAndSplitAndRestructs,
        List<DynamicObject> mftOrderDyns, Map<Long, String> entryIdAndLotnum, Map<Long, Long> entryIdAndSplitoprno,
        Map<String, DynamicObject> orgMaterialAndDyn,Map<Long, Set<Long>> newBillIdAndOrderEntryId,
        Map<Long, Long> needPushOrderEntryIdAndSrcEntryId,SplitAndRestructServiceResponse splitAndRestructServiceResponse,
        Map<Long,Boolean> materialidAndEnableLot,Map<Long,Long> entryIdAndEcostcenterid,Map<Long, Long> entryId2Id,String srcOrderEntityKey) {
        // 拆分生成的生产工单分录新行的pid为需要拆分的主产品分录的id
        Set<Long> orderEntryIds = orderEntryIdAndSplitAndRestructs.keySet();
        // loadFromCache returns orders keyed by primary key. A null result leaves every output
        // untouched.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(srcOrderEntityKey,
            new QFilter("treeentryentity.id","in",orderEntryIds).toArray());
        if(map != null){
            List<DynamicObject> needDealMftOrders = new ArrayList<>(map.values());
            for (DynamicObject needDealMftOrder : needDealMftOrders) {
                boolean hasAdd = false;
                DynamicObjectCollection treeentryentity = needDealMftOrder.getDynamicObjectCollection("treeentryentity");
                List<DynamicObject> mainProductEntrys = new ArrayList<>();
                for (DynamicObject entity : treeentryentity) {
                    // equalsIgnoreCase also matches a lowercase "c".
                    if("C".equalsIgnoreCase(entity.getString("producttype"))){
                        mainProductEntrys.add(entity);
                    }
                }
                // New rows continue numbering after the existing rows. For example, an order with
                // 3 rows gives its new rows seq 4, 5 and so on, counting across all main-product
                // entries of that order.
                int seq = treeentryentity.size();
                for (DynamicObject mainProductEntry : mainProductEntrys) {
                    Long entryId = Long.parseLong(mainProductEntry.getPkValue().toString());
                    List<DynamicObject> splitAndRestructs = orderEntryIdAndSplitAndRestructs.get(entryId);
                    // Main-product entries of this order that have no split records are left as
                    // they are.
                    if(splitAndRestructs != null){
                        for (DynamicObject splitAndRestruct : splitAndRestructs) {
                            // 获取分录物料信息
                            DynamicObject pacostmaterial = splitAndRestruct.getDynamicObject("pacostmaterial");
                            // A record without a cost material is skipped with no failure
                            // recorded.
                            if(pacostmaterial == null){
                                continue;
                            }
                            DynamicObject mftMaterialDyn =
                                orgMaterialAndDyn.get(needDealMftOrder.getLong("org.id") + "-" + pacostmaterial.getLong("id"));
                            // Only this record is skipped. Other records for the same entry still
                            // run, so one entry can be marked false and still get rows added.
                            if(mftMaterialDyn == null){
                                // 未获取到生产信息 直接添加错误信息
                                splitAndRestructServiceResponse.getEntryResultMap().put(entryId, false);
                                List<String> msgs = splitAndRestructServiceResponse.getEntryMessageMap().computeIfAbsent(entryId, k->new ArrayList<>());
                                msgs.add(ResManager.loadKDString("成本结转物料对应的物料生产信息为空。",
                                    "SplitAndRestructManuinbillService_2", "bd-mpdm-business", new Object[0]));
                                logger.info("成本结转物料对应的物料生产信息为空。");
                                continue;
                            }
                            // enableLot stays false unless the inventory query returned a value
                            // for this material.
                            boolean enableLot = false;
                            Long pacostmaterialId = splitAndRestruct.getLong("pacostmaterial.id");
                            if(materialidAndEnableLot.containsKey(pacostmaterialId)){
                                enableLot = materialidAndEnableLot.get(pacostmaterialId);
                            }
                            // A row is added only when the material's production info has
                            // isjointproduct set and the material enables lots.
                            boolean isNeedAdd = mftMaterialDyn.getBoolean("isjointproduct") && enableLot;
                            if(!isNeedAdd){
                                splitAndRestructServiceResponse.getEntryResultMap().put(entryId, false);
                                List<String> msgs = splitAndRestructServiceResponse.getEntryMessageMap().computeIfAbsent(entryId, k->new ArrayList<>());
                                msgs.add(ResManager.loadKDString("物料需开启可联副产品和启用批号才能进行成本结转。",
                                    "SplitAndRestructManuinbillService_1", "bd-mpdm-business", new Object[0]));
                                continue;
                            }
                            // addNew adds the row to the collection first, and its fields are
                            // filled in afterwards.
                            DynamicObject newEntry = treeentryentity.addNew();
                            logger.info("创建副产品工单分录行。");
                            seq++;
                            // A fresh id is generated from the entry table alias so the row id is
                            // known before saving. The bill and rollback maps are all keyed by
                            // that id.
                            Long orderEntryId = DB.genLongId(treeentryentity.getDynamicObjectType().getAlias());
                            newEntry.set("id",orderEntryId);
                            newOrderEntryIds.add(orderEntryId);
                            entryId2Id.put(orderEntryId,needDealMftOrder.getLong("id"));
                            // 记录本次新增的分录id和需要处理的分录的映射关系
                            needPushOrderEntryIdAndSrcEntryId.put(orderEntryId, entryId);
                            // 分录信息补充
                            entryIdAndLotnum.put(orderEntryId, splitAndRestruct.getString("pacostbatchno"));
                            entryIdAndEcostcenterid.put(orderEntryId, splitAndRestruct.getLong("paecostcenter.id"));
                            entryIdAndSplitoprno.put(orderEntryId, splitAndRestruct.getLong("papresplitoprno.id"));
                            // This map is keyed by order id and holds the new row id. pushBill
                            // receives it together with entryId2Id.
                            newBillIdAndOrderEntryId.computeIfAbsent(needDealMftOrder.getLong("id"), f->new HashSet<>()).add(orderEntryId);

                            // pid points to the main-product entry. backward matches this value
                            // against the backward set.
                            newEntry.set("pid",entryId);
                            newEntry.set("seq",seq);
                            newEntry.set("producttype","B"); // 副产品
                            // 获取新增物料
                            DynamicObject material = orgMaterialAndDyn.get(needDealMftOrder.getLong("org.id") + "-" + splitAndRestruct.getLong("pacostmaterial.id"));
                            // Material, master and production unit are set only when production
                            // info is found for this key.
                            if(material != null){
                                newEntry.set("material",material);
                                newEntry.set("materielmasterid",pacostmaterial);
                                newEntry.set("unit",material.getDynamicObject("mftunit"));
                            }
                            newEntry.set("baseunit",splitAndRestruct.getDynamicObject("pacostmaterial.baseunit"));
                            // pbrestructurqty is used as both quantity and base quantity, with no
                            // unit conversion.
                            newEntry.set("qty",splitAndRestruct.get("pbrestructurqty"));
                            newEntry.set("baseqty",splitAndRestruct.get("pbrestructurqty"));
                            newEntry.set("repmaxqty",splitAndRestruct.get("pbrestructurqty"));
                            newEntry.set("repminqty",splitAndRestruct.get("pbrestructurqty"));
                            // backward removes only rows whose viminstore reads true, together
                            // with the pid and id checks.
                            newEntry.set("viminstore","1");
                            newEntry.set("warehouse",splitAndRestruct.get("pacostwarehouse"));
                            newEntry.set("location",splitAndRestruct.get("pacostlocation"));
                            newEntry.set("batchno",splitAndRestruct.get("pacostbatchno"));
                            newEntry.set("inwardept",splitAndRestruct.get("pacostorg"));
                            // All stock and quality-inspection quantities start at zero for the
                            // new row.
                            newEntry.set("stockqty", BigDecimal.ZERO);
                            // 质检
                            newEntry.set("quainwaqty", BigDecimal.ZERO);
                            newEntry.set("unquainwaqty", BigDecimal.ZERO);
                            newEntry.set("scrinwaqty", BigDecimal.ZERO);
                            newEntry.set("repinwaqty", BigDecimal.ZERO);
                            newEntry.set("waitcheckqty", BigDecimal.ZERO);
                            newEntry.set("bizstatus", "A");
                            // 根据子件冗余父信息
                            newEntry.set("planstatus",mainProductEntry.get("planstatus")); // 计划单状态 冗余
                            newEntry.set("taskstatus",mainProductEntry.get("taskstatus")); // 完工入库状态 冗余
                            newEntry.set("qualityorg",mainProductEntry.get("qualityorg")); // 质检组织 冗余
                            // Plan, reporting and inward limits all equal qty, so for example qty
                            // 5 sets planqty, repmaxqty, repminqty, inwarmax and inwarmin to 5.
                            newEntry.set("planqty",newEntry.get("qty"));
                            newEntry.set("planbaseqty",newEntry.get("baseqty"));
                            newEntry.set("repmaxqty",newEntry.get("qty"));
                            newEntry.set("repminqty",newEntry.get("qty"));
                            newEntry.set("inwarmax",newEntry.get("qty"));
                            newEntry.set("inwarmin",newEntry.get("qty"));
                            // One timestamp is shared by all five plan time fields.
                            Date date = new Date();
                            newEntry.set("transmittime",date);
                            newEntry.set("expendbomtime",date);
                            newEntry.set("planpreparetime",date);
                            newEntry.set("planbegintime",date);
                            newEntry.set("planendtime",date);
                            // beginbookdate is copied from the main-product entry, like the status
                            // fields above.
                            newEntry.set("beginbookdate",mainProductEntry.get("beginbookdate"));
                            hasAdd = true;
                        }
                    }
                }
                // Orders whose records were all skipped are not saved.
                if(hasAdd){
                    mftOrderDyns.add(needDealMftOrder);
                }
            }
        }

    }

    /**
     * Keeps records in input order under their pborderentryid.id. Records for entries outside
     * needDealOrderEntryIds are dropped.
     */
    private Map<Long, List<DynamicObject>> getOrderEntryIdAndSplitAndRestructs(
        List<DynamicObject> splitAndRestructList, Set<Long> needDealOrderEntryIds) {
        Map<Long, List<DynamicObject>> orderEntryIdAndSplitAndRestructs = new HashMap<>(splitAndRestructList.size());
        for (DynamicObject splitAndRestruct : splitAndRestructList) {
            if(needDealOrderEntryIds.contains(splitAndRestruct.getLong("pborderentryid.id"))){
               List<DynamicObject> splitAndRestructs =
                   orderEntryIdAndSplitAndRestructs.computeIfAbsent(splitAndRestruct.getLong("pborderentryid.id"),k->new ArrayList<>());
               splitAndRestructs.add(splitAndRestruct);
            }
        }
        return orderEntryIdAndSplitAndRestructs;
    }

    /**
     * Reloads the orders holding the backward entries and removes by-product rows that point to
     * those entries. Rows are removed only if this instance created them. Only orders that
     * actually lost a row are saved, and the method returns null instead of a response.
     */
    @Override
    public SplitAndRestructServiceResponse backward(SplitAndRestructRequest request, SplitAndRestructBizData bizData,
        SplitAndRestructArgs args) {
        Set<Long> backwardOrderEntryIds = bizData.getBackwardOrderEntryIds();
        logger.info("需要回退的工单分录id："+backwardOrderEntryIds);
        if(!backwardOrderEntryIds.isEmpty()){
            List<DynamicObject> needSaveDyns = new ArrayList<>(backwardOrderEntryIds.size());
            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(
                getSplitAndRestructContext().getSplitAndRestructConfig().getSrcOrderEntityKey(),
                new QFilter("treeentryentity.id","in",backwardOrderEntryIds).toArray());
            if(map != null){
                for (DynamicObject needRollBackMftOrder : map.values()) {
                    boolean isNeedRollback = false;
                    DynamicObjectCollection collection =
                        needRollBackMftOrder.getDynamicObjectCollection("treeentryentity");
                    Iterator<DynamicObject> iterator = collection.iterator();
                    // Rows are removed through the iterator during the walk, so the loop keeps
                    // working as rows disappear.
                    while (iterator.hasNext()){
                        DynamicObject entry = iterator.next();
                        // 主产品 清空副产品
                        boolean viminstore = entry.getBoolean("viminstore");
                        Long pid = entry.getLong("pid");
                        // 本分录是副产品 同时在需要回退的单据分录中 ，同时分录id真的在新增分录集合中
                        if(viminstore && backwardOrderEntryIds.contains(pid)
                            && newOrderEntryIds.contains(Long.parseLong(entry.getPkValue().toString()))){
                            iterator.remove();
                            isNeedRollback = true;
                        }
                    }
                    if(isNeedRollback){
                        needSaveDyns.add(needRollBackMftOrder);
                    }
                }
            }
            // Nothing is saved when no order lost a row.
            if(!needSaveDyns.isEmpty()){
                logger.info("回退成功的工单数量："+needSaveDyns.size());
                SaveServiceHelper.save(needSaveDyns.toArray(new DynamicObject[0]));
            }
        }
        return null;
    }
}
