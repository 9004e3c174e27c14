/*
 * Rebuilds component-list bills from their bills of material and saves the result. Before the
 * transaction it loads each valid bill's work order and a fully loaded copy of the bill. It strips
 * entries left by the previous BOM expansion, expands again, renumbers entries, recalculates
 * quantities and copies operation data from process routes. The rebuilt bills wait in
 * updatedataEntities. beginOperationTransaction recalculates replacement quantities and saves
 * them, and afterExecuteOperationTransaction runs a follow-up save on their ids. The three phases
 * share that list, so they must run in this order.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.business.ReplaceByQtyClient;
import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderBaseData;
import kd.bd.mpdm.common.mftorderbom.utils.CreateStockCardUtils;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * Operation plugin whose work is split across the before, begin and after transaction events,
 * which share state through updatedataEntities.
 */
public class StockUpdateOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(StockUpdateOp.class);
    /**
     * Bills rebuilt in beforeExecuteOperationTransaction. The list is cleared there, saved in
     * beginOperationTransaction and read for ids in afterExecuteOperationTransaction.
     */
    private List<DynamicObject> updatedataEntities = new ArrayList<>();
    /**
     * Entry collection key, used both for the prepared field paths and for reading and changing
     * entries.
     */
    private static final String KEY_BILLENTRY = "stockentry";
    private static final String KEY_ORDERID = "orderid";
    // 操作参数中的bom展开时间变量名
    private static final String EXPENDBOMTIME = "expendbomtime";


    /**
     * Adds header fields and every name from getStockchangeentryfields, prefixed with the entry
     * key (for example stockentry.materialid), so the operation's bills carry them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> filds = e.getFieldKeys();
        filds.add(KEY_BILLENTRY);
        filds.add("billstatus");
        filds.add(KEY_ORDERID);
        filds.add("orderentryid");
        filds.add("transactiontypeid");
        String[] stockchange = StockUpdateOp.getStockchangeentryfields();
        for (int i = 0; i < stockchange.length; i++) {
            filds.add(KEY_BILLENTRY + "." + stockchange[i]);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new StockUpdateOnAddVal());
    }

    /**
     * Only entities that passed validation are rebuilt. Everything is done on freshly loaded
     * copies, and nothing is saved here.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        if (objs == null) {
            return;
        }
        // The entity name chooses the order entity to load and which expansion routine runs.
        String stockname = this.billEntityType.getName();
        List<DynamicObject> orderList = new ArrayList<>(16);
        // Fills orderList in the order of the valid entities. An entry is null where no loaded
        // order has the bill's orderid.
        this.loadMtfOrders(e.getValidExtDataEntities(), stockname, orderList);
        // 加载新询组件
        Map<Object, DynamicObject> stocks = this.loadMtfStocks(e.getValidExtDataEntities(), stockname);
        // Cleared so that only bills rebuilt in this run are saved by the later phases.
        this.updatedataEntities.clear();
        List<DynamicObject> saveBomStocks = new ArrayList<DynamicObject>(16);
        OrderBaseData baseData = new OrderBaseData();
        // The optional expansion time must be set on baseData before the orders and stocks are
        // handed to the expansion utilities.
        this.setExpendBomTime(baseData);
        CreateStockUtils.putOrderMap(orderList, baseData, stockname);//获取工单单据

        for (ExtendedDataEntity dataEntity : e.getValidExtDataEntities()) {
            DynamicObject stock = dataEntity.getDataEntity();
            // The loaded copy holds every property, and that copy is the one edited and saved, not
            // the operation's own entity.
            DynamicObject newstock = stocks.get(stock.getPkValue());
            // 删除组件，展开明细
            this.deleteStock(newstock);
            saveBomStocks.add(newstock);
        }
        if (!saveBomStocks.isEmpty()) {
            //设置orderstock
            baseData.setSaveStocks(saveBomStocks);
            logger.info("更新组件清单按bom展开开始。");
            // Maintenance bills (pom_mrostock) are expanded by the card routine with the entity
            // name. All other types go through BOM expansion.
            if (stockname.equals("pom_mrostock")) {//维修单
                CreateStockCardUtils.expandGKStocks(saveBomStocks, baseData, stockname);
            } else {
                CreateStockByBomUtils.expandBomStocks(saveBomStocks, baseData);
            }
            logger.info("更新组件清单按bom展开结束。");
            // Numbering and quantities are done after expansion so that entries produced by the
            // expansion are included.
            for (DynamicObject saveBomStock : saveBomStocks) {
                this.updateStockNewSeq(saveBomStock);
            }

            // 更新组件清单工序信息
            logger.info("更新组件清单工序信息开始。");
            // Runs after renumbering and uses the rebuilt entries' processseq and oprno to find
            // the matching operations.
            this.updateManfetchId(saveBomStocks);
            logger.info("更新组件清单工序信息结束。");


            for (DynamicObject saveBomStock : saveBomStocks) {
                this.updatedataEntities.add(saveBomStock);
            }
        }
    }

    private void updateManfetchId(List<DynamicObject> saveBomStocks) {
        // 只处理非暂存状态的单据
        Set<DynamicObject> bills = saveBomStocks.stream().filter(x -> !Objects.equals(x.get("billstatus"), "A")).collect(Collectors.toSet());
        Map<Object, List<DynamicObject>> manfetchs = getManfetch(bills);
        updateStockManfetchId(manfetchs, bills);

    }

    /**
     * 更新物料需求单 工序清单
     *
     * @param manfetchs
     * @param bills
     */
    private void updateStockManfetchId(Map<Object, List<DynamicObject>> manfetchs, Set<DynamicObject> bills) {
        // Each entry is matched to an operation on the routes of the bill's order entry. The
        // operation's number, sequence, work centre, supplier and description are then copied onto
        // the entry.
        for (DynamicObject bill : bills) {
            DynamicObjectCollection stockentry = bill.getDynamicObjectCollection("stockentry");
            DynamicObject orderentryid = bill.getDynamicObject("orderentryid");
            String name = bill.getDataEntityType().getName();
            // Only these two entity names get operation data. Bills of any other type, or with no
            // order entry, are left as they are.
            Set<String> billnames = new HashSet<String>() {{
                add("pom_mftstock");
                add("om_mftstock");
            }};
            if (Objects.isNull(orderentryid) || !billnames.contains(name)) {
                // 无工单分录或非指定单据 直接过滤掉
                continue;
            }
            for (DynamicObject entry : stockentry) {
                // Routes come from getManfetch, keyed by the order entry pk. An entry is skipped
                // when no route was loaded for it.
                List<DynamicObject> fetchs = manfetchs.get(orderentryid.getPkValue());
                if (Objects.isNull(fetchs)) {
                    continue;
                }
                String processseq = entry.getString("processseq");
                String oprno = entry.getString("oprno");
                DynamicObjectCollection findEntry = null;
                // Gathers the operation entries of every route for this order entry into
                // findEntry, starting from the first route's own collection.
                for (DynamicObject fetch : fetchs) {
                    DynamicObjectCollection oprentryentity = fetch.getDynamicObjectCollection("oprentryentity");
                    if (Objects.isNull(findEntry)) {
                        findEntry = oprentryentity;
                    } else {
                        findEntry.addAll(oprentryentity);
                    }
                }
                if (Objects.isNull(findEntry)) {
                    // 工艺路线工序信息为空 直接跳过
                    continue;
                }
                DynamicObject ponitWork = null;
                // 更新组件清单中的 工序号以及 工序编号  父子结构  工序工作中心 更新
                Optional<DynamicObject> pointWorkPlanEntrys = findEntry.stream().filter(t -> Objects.equals(processseq, t.getString("oprparent")) && Objects.equals(oprno, t.getString("oprno")) && !t.getBoolean("oprinvalid")).findFirst();
                if (Objects.equals(name, "prop_mftstock")) {
                    pointWorkPlanEntrys = findEntry.stream().filter(t -> StringUtils.equals(t.getString("oprno"), oprno) && !t.getBoolean("oprinvalid")).findFirst();
                }
                if (pointWorkPlanEntrys.isPresent()) {
                    ponitWork = pointWorkPlanEntrys.get();
                } else {
                    // 如果没有则查询工序段的最小工序号
                    List<DynamicObject> minOprList = new ArrayList<>();
                    // Fallback rule: gather the valid operations under every process sequence of
                    // type "A". Then take the one with the smallest oprno compared as an integer,
                    // so 30 beats 100.
                    for (DynamicObject fetch : fetchs) {
                        DynamicObjectCollection pros = fetch.getDynamicObjectCollection("proentryentity");
                        for (DynamicObject pro : pros) {
                            if ("A".equals(pro.getString("processseqtype"))) {
                                List<DynamicObject> collect = findEntry.stream().filter(oprEntry -> pro.getString("processseq").equals(oprEntry.get("oprparent")) && !oprEntry.getBoolean("oprinvalid")).collect(Collectors.toList());
                                minOprList.addAll(collect);
                            }

                        }
                    }
                    Optional<DynamicObject> minOpr = minOprList.stream().min(Comparator.comparing(var -> var.getInt("oprno")));
                    if (minOpr.isPresent()) {
                        ponitWork = minOpr.get();
                    }
                }
                // If neither rule finds an operation, the entry keeps its current operation
                // fields.
                if (!Objects.isNull(ponitWork)) {
                    entry.set("oprno", ponitWork.get("oprno"));
                    entry.set("processseq", ponitWork.get("oprparent"));
                    // Optional properties are written only when the entry type declares them,
                    // because the same code serves more than one bill entity.
                    if (entry.containsProperty("manftechentryid")) {
                        entry.set("manftechentryid", ponitWork.getPkValue());
                    }
                    if (entry.containsProperty("oprworkcenter")) {
                        entry.set("oprworkcenter", ponitWork.get("oprworkcenter"));
                    }
                    if (!"prop_mftstock".equalsIgnoreCase(name)) {
                        entry.set("outsupplier", ponitWork.get("supplier"));
                    }
                    if (entry.containsProperty("machiningtype")) {
                        entry.set("machiningtype", ponitWork.get("machiningtype"));
                    }
                    entry.set("workprocedureid", ponitWork.get("oproperation"));
                    if (entry.containsProperty("workstation")) {
                        entry.set("workstation", ponitWork.get("workstation"));
                    }
                    entry.set("operationdesc", ponitWork.get("oprdescription"));

                }

            }
        }
    }

    /**
     * 根据工单分录加载工艺路线，按工单分录分组
     *
     * @param bills
     * @return
     */
    private Map<Object, List<DynamicObject>> getManfetch(Set<DynamicObject> bills) {
        // Routes are grouped by the pk of their mftentryseq order entry, so each key can hold
        // several routes.
        Map<Object, List<DynamicObject>> res = new HashMap<>();
        Set<Object> orderEntryIds = new HashSet<>();
        String name = "pom_mftstock";
        for (DynamicObject bill : bills) {
            DynamicObject orderentryid = bill.getDynamicObject("orderentryid");
            // The route entity is chosen from the name of the last bill visited. With no bills,
            // the name stays pom_mftstock.
            name = bill.getDataEntityType().getName();
            if (!Objects.isNull(orderentryid)) {
                orderEntryIds.add(orderentryid.getPkValue());
            }
        }


        String manftechName = getEntityName(name);
        // One query covers all order entries. With an empty id set, the in-filter is still passed
        // through.
        QFilter qFilter = new QFilter("mftentryseq", "in", orderEntryIds);
        // 没有作废的工序
        qFilter.and("oprentryentity.oprinvalid", "!=", Boolean.TRUE);
        DynamicObject[] manfTech = BusinessDataServiceHelper.load(manftechName, MPDMMftGenStocksUtils.manftechSelectProperties().toString(), new QFilter[]{qFilter});
        // Routes whose mftentryseq pk is null are dropped, because they cannot be matched to a
        // bill.
        for (DynamicObject load : manfTech) {
            Object pkValue = load.getDynamicObject("mftentryseq").getPkValue();
            if (pkValue != null) {
                if (res.containsKey(pkValue)) {
                    List<DynamicObject> dynamicObjects = res.get(pkValue);
                    dynamicObjects.add(load);
                } else {
                    List<DynamicObject> tempt = new ArrayList<>();
                    tempt.add(load);
                    res.put(pkValue, tempt);
                }
            }

        }
        return res;
    }

    /**
     * om_mftstock reads routes from om_mfttechnics. Every other name reads them from sfc_manftech.
     */
    private String getEntityName(String name) {
        String manftechName = "sfc_manftech";
        if (Objects.equals(name, "om_mftstock")) {
            manftechName = "om_mfttechnics";
        }
        return manftechName;
    }

    /**
     * Reads the optional expendbomtime operation variable in the format yyyy-MM-dd HH:mm:ss. If it
     * is absent or empty, baseData is left unchanged. An unparsable value raises a KDBizException
     * carrying the parse message.
     */
    private void setExpendBomTime(OrderBaseData baseData) {
        try {
            if (this.operateOption.containsVariable(EXPENDBOMTIME)) {
                String expendBomTimeStr = this.operateOption.getVariableValue(EXPENDBOMTIME);
                if (kd.bos.util.StringUtils.isNotEmpty(expendBomTimeStr)) {
                    baseData.setExpendBomTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(expendBomTimeStr));
                }
            }
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }

    }

    /**
     * 更新组件清单行号及用量
     *
     * @param stockNew
     */
    private void updateStockNewSeq(DynamicObject stockNew) {
        // A bill with no entry collection is left untouched.
        DynamicObjectCollection stockentrys = stockNew.getDynamicObjectCollection(KEY_BILLENTRY);
        if (stockentrys == null) {
            return;
        }
        //更新组件清单行号
        int maxSeq = 0;
        //先遍历bom展开,再遍历非bom
        for (int i = 0; i < stockentrys.size(); i++) {
            DynamicObject stockentry = stockentrys.get(i);
            if (stockentry.getBoolean("isbomextend")) {
                maxSeq += 1;
                stockentry.set("seq", maxSeq);
            }
        }
        for (int i = 0; i < stockentrys.size(); i++) {
            DynamicObject stockentry = stockentrys.get(i);
            if (!stockentry.getBoolean("isbomextend")) {
                maxSeq += 1;
                stockentry.set("seq", maxSeq);
            }
        }
        //获取用量
        for (DynamicObject stockEntry : stockentrys) {
            // Use quantity depends on the bill's order entry, its transaction type and the entity
            // name derived from the bill type. This expects orderentryid to be set on every bill
            // that reaches this point.
            BigDecimal useQty = MPDMMftGenStocksUtils.aculUseQty(stockEntry, stockNew.getDynamicObject("orderentryid").getPkValue(),
                    stockNew.getDynamicObject("transactiontypeid"), EntityNameUtils.getEntityName(1, 0, stockNew.getDataEntityType().getName()));
            stockEntry.set("useqty", useQty);
            BigDecimal wipQty = MPDMMftGenStocksUtils.aculWIPQty(stockEntry);
            stockEntry.set("wipqty", wipQty);
        }


    }

    /**
     * Stamps the modifier and modify time, then clears out the previous expansion. Manual entries
     * stay and only keep their synchronised BOM change fields.
     */
    private void deleteStock(DynamicObject stock) {
        stock.set("modifytime", TimeServiceHelper.now());
        stock.set("modifier", UserServiceHelper.getCurrentUser("id"));
        DynamicObjectCollection stockentrys = stock.getDynamicObjectCollection(KEY_BILLENTRY);
        if (stockentrys == null)
            return;
        // Collects every BOM-expanded entry. For those with a replacement plan, it also collects
        // the entries whose pid points to them, even when those entries are not BOM-expanded.
        Set<DynamicObject> stockentryIndex = new HashSet(stockentrys.size());
        for (int i = 0; i < stockentrys.size(); i++) {
            DynamicObject stockentry = stockentrys.get(i);
            //同步逻辑只将bom展开的删除，非bom展开的不删除；
            //非bom展开，只同步bom清单变更字段即可.
            if (stockentry.getBoolean("isbomextend")) {
                stockentryIndex.add(stockentry);
                if (stockentry.getDynamicObject("replaceplan") != null) {
                    stockentryIndex.addAll(this.getRelStockEntry(stockentrys, stockentry.getPkValue()));
                }
            }
        }
        // Example: seq 1 (BOM, replaceplan, pk 100), seq 2 (pid 100) and seq 3 (manual) leave only
        // the manual entry, renumbered to seq 1.
        if (!stockentryIndex.isEmpty()) {
            stockentrys.removeAll(stockentryIndex);
            this.stockentrysSort(stockentrys);
        }
    }

    /**
     * Renumbers seq as 1..n in the current collection order, so no gaps remain after removal.
     */
    private void stockentrysSort(DynamicObjectCollection stockentrys) {
        if (stockentrys != null && !stockentrys.isEmpty()) {
            for (int i = 0; i < stockentrys.size(); i++) {
                DynamicObject stockentry = stockentrys.get(i);
                stockentry.set("seq", i + 1);
            }
        }
    }

    /**
     * Compares pid and pk as strings, so the comparison works whatever numeric type each one has.
     */
    private Set<DynamicObject> getRelStockEntry(DynamicObjectCollection stockentrys, Object pkValue) {
        Set<DynamicObject> stockentryIndex = new HashSet<DynamicObject>(stockentrys.size());
        for (DynamicObject stockentry : stockentrys) {
            if (pkValue.toString().equals(stockentry.get("pid").toString())) {
                stockentryIndex.add(stockentry);
            }
        }
        return stockentryIndex;

    }

    /**
     * Each bill's orderid string is parsed as a long. A non-numeric value throws
     * NumberFormatException and stops the whole operation.
     */
    private Map<Object, DynamicObject> loadMtfOrders(List<ExtendedDataEntity> list, String entityName, List<DynamicObject> orderList) {
        Map<Object, DynamicObject> orders = new HashMap<>(list.size());
        List<Long> orderIdList = new ArrayList<Long>(list.size());
        for (ExtendedDataEntity data : list) {
            DynamicObject stock = data.getDataEntity();
            orderIdList.add(Long.parseLong(stock.getString(KEY_ORDERID)));
        }
        QFilter qf = new QFilter("id", "in", orderIdList);

        // Loads the order entity derived from the stock entity name, with only the listed header
        // and treeentryentity fields that the expansion reads.
        DynamicObject[] orderLoad = BusinessDataServiceHelper.load(StockChangeUtils.getEntityName(1, 0, entityName), "seq,transactiontype,org,bomid,planbegintime,planendtime,baseqty,qty,billno,bomid,"
                        + "material,batchno,auxproperty,inwardept,warehouse,location,iscontrolqty,producttype,biztype,replaceno,treeentryentity,processroute,treeentryentity.seq,"
                        + "treeentryentity.workcenter,unit,producedept,headbillno,materielmasterid,expendbomtime,treeentryentity.configuredcode,treeentryentity.manuversion,treeentryentity.bdproject,treeentryentity.configuredcode,treeentryentity.tracknumber,treeentryentity.wbs",
                new QFilter[]{qf});
        if (orderLoad == null)
            return null;
        for (ExtendedDataEntity data : list) {
            DynamicObject stock = data.getDataEntity();
            // The order list keeps the order of the valid entities and may hold null where no
            // order matched.
            DynamicObject orderByStock = getOrderByStock(orderLoad, stock);
            orders.put(stock.getPkValue(), orderByStock);
            orderList.add(orderByStock);
        }
        return orders;
    }

    /**
     * Builds the type from a new empty object of the entity, so the load returns every property
     * rather than only the fields prepared for the operation.
     */
    private Map<Object, DynamicObject> loadMtfStocks(List<ExtendedDataEntity> list, String entityName) {
        Map<Object, DynamicObject> orders = new HashMap<>(list.size());
        List<Long> orderIdList = new ArrayList<Long>(list.size());
        for (ExtendedDataEntity data : list) {
            DynamicObject stock = data.getDataEntity();
            orderIdList.add(Long.parseLong(stock.getPkValue().toString()));
        }
        ORM orm = ORM.create();
        DynamicObject orderStock = orm.newDynamicObject(entityName);
        DynamicObject[] load = BusinessDataServiceHelper.load(orderIdList.toArray(new Object[orderIdList.size()]), orderStock.getDynamicObjectType());
        if (load == null)
            return orders;
        for (ExtendedDataEntity data : list) {
            DynamicObject stock = data.getDataEntity();
            // Keyed by the operation entity's pk. The value is null if that pk was not loaded.
            orders.put(stock.getPkValue(), getStock(load, stock.getPkValue()));
        }
        return orders;
    }

    /**
     * Linear search comparing pk strings. Returns null when nothing matches.
     */
    private DynamicObject getStock(DynamicObject[] load, Object pkValue) {
        for (int i = 0; i < load.length; i++) {
            if (pkValue.toString().equals(load[i].getPkValue().toString())) {
                return load[i];
            }
        }
        return null;
    }

    /**
     * Matches an order pk against the bill's orderid as strings. Returns the first match or null.
     */
    private DynamicObject getOrderByStock(DynamicObject[] orderLoad, DynamicObject stock) {
        for (DynamicObject order : orderLoad) {
            if (order.getPkValue().toString().equals(stock.getString(KEY_ORDERID)))
                return order;
        }
        return null;
    }

    /**
     * Runs inside the operation transaction, so the save rolls back with the operation if it
     * fails.
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (!this.updatedataEntities.isEmpty()) {
            // 按差异重新计算替代数量后保存
            ReplaceByQtyClient.replaceQtyByDiff(updatedataEntities);
            SaveServiceHelper.save(updatedataEntities.toArray(new DynamicObject[updatedataEntities.size()]));
        }
    }

    /**
     * Runs after the transaction. It re-runs the entity's save operation on the rebuilt bills with
     * the autosavestock variable set to updateomstock.
     */
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        if (!updatedataEntities.isEmpty()) {
            Set<Long> stockId = new HashSet<Long>(16);
            for (DynamicObject updatedataEntitie : this.updatedataEntities) {
                // The cast assumes every rebuilt bill has a Long pk. The set drops duplicate ids.
                stockId.add((Long) updatedataEntitie.getPkValue());
            }
            try {
                OperateOption create = OperateOption.create();
                create.setVariableValue("autosavestock", "updateomstock");
                OperationServiceHelper.executeOperate("save", this.billEntityType.getName(), stockId.toArray(new Long[0]), create);
            } catch (Exception ex) {
                logger.error("stock_error" + ex);
            }
        }
    }

    /**
     * Joins the overall message and then each error or validation message, with no separator
     * between them.
     */
    public static String getErrDetail(OperationResult optResult) {
        StringBuilder errDetail = new StringBuilder();
        errDetail.append(optResult.getMessage());
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage());
        }
        return errDetail.toString();
    }

    /**
     * Entry field names that onPreparePropertys loads under the stockentry key. Each call returns
     * a new array.
     */
    public static final String[] getStockchangeentryfields() {
        return new String[]{"id", "seq", "materialid", "materielmasterid", "materialunitid", "bomreversion", "qtytype", "useratio", "fixscrap", "scraprate", "standqty", "demandqty",
                "actissueqty", "unissueqty", "iscannegative", "childbomid", "childbomversion", "childauxpropertyid", "supplymode", "supplierid", "batchno", "supplyorgid",
                "warehouseid", "location", "outorgunitid", "outwarehouseid", "issuemode", "backflushtime", "iskeypart", "overissuecontrl", "issinhighlimit", "extraratioqty",
                "issinlowlimit", "lackraitioqty", "leadtime", "demanddate", "childremarks", "rejectedqty", "feedingqty", "scrapqty", "wipqty", "cansendqty", "oprno",
                "allotqty", "qtynumerator", "qtydenominator", "isbackflush", "wastagerateformula", "isstockallot", "isbomextend", "workprocedureid", "processseq", "oprworkcenter",
                "machiningtype", "outsupplier", "setuplocation", "isbulkmaterial", "entrychangetype", "stockentryid", "stockid", "stockno", "productbaseqty", "productbaseunit",
                "stockentryseq", "producttransid", "useqty", "outlocation"};

    }
}
