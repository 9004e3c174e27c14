/*
 * Prepares the shared state for splitting selected production order entries into new orders and
 * outsourcing bills. The caller builds the model with the request context, the selected split rows
 * and a page id, then calls prepareData. prepareData totals the split quantities, runs validation
 * queries, loads the source orders and their operation and stock bills, pushes outsourcing bills
 * and generates new primary keys. Subclasses supply the three abstract bill loaders and updaters,
 * and may override the two hooks that prepareData calls on itself. The entity-code fields such as
 * mforder must be set before prepareData's queries run, either by the caller or inside
 * initSplitOrderObjs.
 */
package kd.bd.mpdm.business.mftorder.splitmodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.split.OrderSplitHelper;
import kd.bd.mpdm.business.mftorder.OrderExtFieldUtils;
import kd.bd.mpdm.business.mftorder.OrderSpliteService;
import kd.bd.mpdm.business.mftorder.validate.OrderSplitValidateService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * @desc 拆分模型对象JAVA的描述
 */
@Setter
@Getter
public abstract class SplitModel {

    // 默认拆分类型
    private String   defaultSplitType;
    // 生产工单表单编码
    private String   mforder;
    // 生产工单表单名
    private String   mforderName;
    // 生产工单关联的扩展标准实体编码
    private String   xmftOrderEntity;
    // 生产工单工序子单据体
    private String   mftechEntity;
    // 生产工单领料子单据体
    private String   mftStockEntity;
    // 生产工单领料扩展标准关联的扩展实体编码
    private String   xmftStockEntity;
    // 加载拆分分录映射所用的实体编码
    private String   mftorderF7;
    // 生产工单拆分进度日志记录实体
    private String   splitLogName;
    private String   splitProgressFormId;
    private String   splitResFormId;
    private String   batchSplitFormId;
    // 生产入库单编号
    private String   mftinbillEntity;
    private String   srcsplitbillseqKey;
    // 拆分后的委外订单单据转换规则
    private String   pushPomRuleId;
    // 拆分后的委外订单领料单据转换规则
    private String   pushOmRuleId;
    // 拆分后的生产工单工序计划单据转换规则
    private String   pushOmManFtechRuleId;
    // 生产工单工序计划拆分后的委外订单工序计划
    private String   pushPomManFtechRuleId;
    // 拆分后的无工序委外订单领料单据转换规则
    private String   pushOmMfStockRuleId;
    private String   pushPomMfStockRuleId;
    private String   modetype;
    private RequestContext requestContext;
    private String   pageId;
    private List<DynamicObject> selectDynamicObjs;
    /**
     * Package-private; prepareData appends every selected split row here, and genNewOrderPkValues
     * later reads the whole list to allocate new keys.
     */
    List<DynamicObject> allSplitEntryObjs = new LinkedList<>();
    /**
     * Set to the number of selected rows by prepareData; it is still 0 when res below is first
     * created.
     */
    private int      dataCount            = 0;
    /**
     * Lombok accessors are suppressed, so this index and omPkValueIndex are read and written
     * directly as public fields.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    public int pomPkValueIndex;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    public int omPkValueIndex;

    // 待拆分的原订单分录id 集合
    private Set<Object> orderEntryIds = new HashSet<>(10);
    // 单据体主键ID 与 新创建单据体行数据 map
    private Map<Object, List<DynamicObject>> newOrderEntryMap = new HashMap<>(16);
    // 单据体主键ID 与 新创建单据头数据 map
    private Map<Object, DynamicObject> newOrderMap = new HashMap<>(16);
    // 单据体主键ID 与 原有单据体行数据 map
    private Map<Object, DynamicObject> orderEntryMap = new HashMap<>(16);
    // 单据体主键ID 与 原有单据头数据 map
    private Map<Object, DynamicObject> oldOrderMap = new HashMap<>(16);
    // 拆分后自动结束时间的需自动更新的原订单分录ID集合
    private Set<Long> orderEntryIdsForUpdateEndWorkTime = new HashSet<>(10);
    // 拆分后原订单分录行Id
    private Set<Long> orderEntryIdsForUpdate = new HashSet<>(10);
    // 拆分后原订单--做规格替换任务时用到
    private Set<Long> orderIdsForUpdate = new HashSet<>(10);
    // 非主产品的同一来源分录的拆分数量 key:来源分录主键，vlaue:父项拆分数量
    private Map<Long, BigDecimal> nonMainProSameSrcOrderEntrySplitQtyMap = new HashMap<>(16);
    // 每个下单单据的拆分情况列表 key:orderEntryId vlaue:拆分对象计算得到的map
    private Map<Object, Map<String, Object>> splitMap = new HashMap<>(16);
    // 生产工单原始订单工序任务单据对象列表 代表存在待拆分的工序
    private List<DynamicObject> manftechInfos = new LinkedList<>();
    // 有工序的委外订单来源分录主键
    private Set<Long> techRejectPomEntryPks = new HashSet<>(16);
    // 无工序的委外订单来源分录主键
    private Set<Long> techRejectOmEntryPks = new HashSet<>(16);
    // 存在未审核委外接收单的源下单实体主键ID
    private Set<Long> orderEntryIdsInUnAuditXmftorderBill = new HashSet<>(16);
    // 存在未审核委外发货单的源下单实体主键ID
    private Set<Long> orderEntryIdsInUnAuditXmftstockBill = new HashSet<>(16);

    // 保存操作需要生成的委外订单list
    private Set<DynamicObject> newPomBillList = new HashSet<>(10);
    // 保存操作需要生成的委外订单领料子list
    private Set<DynamicObject> newOmBillList = new HashSet<>(10);
    // 保存操作需要生成的生产工单list
    private Set<DynamicObject> newOrderList = new HashSet<>(10);
    // 源下单实体分录与 齐套表生产领料表数量的map key :来源下单实体id vlaue: 数据对象
    private Map<Object, Map<String, BigDecimal>> srcOrderEntryQtyMap = new HashMap<>(16);
    // key :来源下单实体分录id vlaue: 分录齐套数量
    private Map<Object, BigDecimal> srcEntrySeparableQtyMap = new HashMap<>(16);

    /**
     * Sum of splitqty per source entry id, built in prepareData; for example, two selected rows
     * for entry 100 with quantities 3 and 5 give 100 -> 8.
     */
    Map<Long, BigDecimal> srcEntryActSplitQtyMap = new HashMap<>(16);
    // 来源分录对应的转移数量
    private Map<Long, BigDecimal> transferMap = new HashMap<>(16);
    // 已处理数据的索引
    public int dealedDataIndex = 0;
    // 源下单实体分录主键
    private Set<Long> srcEntryIdInSplitEntrys = new HashSet<>(16);
    // 源生产工单数组
    private DynamicObject[] srcMftOrderArr;
    //源生产工单list
    private List<DynamicObject> srcMftorderList;
    // 拆分要生成的委外或外协工序
    private DynamicObject[] srcTechBillcol;
    // 不能拆分的非主件分录
    private Set<Long> nosplitNonmainEntryIds;
    /**
     * Filled first by packgeCommonInfo, then merged with the selected source entry ids, and used
     * as the id filter when srcSplitEntryReflex is loaded.
     */
    private Set<Long> srcSplitEntryIdAll = new HashSet<>(16);
    /**
     * Entries of the mftorderF7 entity loaded from cache with only entryseq selected, for every id
     * in srcSplitEntryIdAll.
     */
    private Map<Object, DynamicObject> srcSplitEntryReflex;
    // 拆分要生成的委外或外协领料
    private DynamicObject[] stockBillCol;
    // 需要推委外订单的源下单实体分录主键
    private Set<Long> srcEntryIdSetToPom = new HashSet<>(16);
    // 需要推委外领料的源下单实体分录主键
    private Set<Long> srcEntryIdSetToOm = new HashSet<>(16);
    // 委外订单
    private List<DynamicObject> pushPomBills = new ArrayList<>(10);
    // 委外领料
    private List<DynamicObject> pushOmBills = new ArrayList<>(10);
    // 批量拆分结果map
    private Map<Integer, String> res = new HashMap<>(dataCount);
    // 生产工单各子实体分录新生成的 内码主键key实体编码 value主键
    private Map<String, List<Long>> pkMap;
    // 从源下单分录得到主产品是否变化了 工作中心是否变化了
    private Map<Object, Boolean> orderChangeWorkCenter = new HashMap<>(16);
    /**
     * Filled from OrderExtFieldUtils.getFieldtypeAndFields during prepareData.
     */
    private Map<String, Map<String, List<String>>> fieldtypeAndFields;
    // 分录新的数据主键， 对象
    private Map<Object, DynamicObject> updateMap = new HashMap<>(16);
    // 拆分后跟新的原订单分录对象
    private Map<Long, DynamicObject> srcEntryLeftSplitObjs = new HashMap<>(16);
    // 工序已有汇报数量的订单分录
    private Set<Object> reportEntry = new HashSet<>(16);
    // 已有领料的订单分录
    private Set<Object> pickEntry   = new HashSet<>(16);
    // 已有领料或汇报单据的订单分录
    Set<Long>           ilegalEntryId             = new HashSet<>(16);
    // 不需要自动审核的领料单
    private Map<String, List<Object>> notAutoAuditStockIds = new HashMap<>(16);
    // 不需要自动审核的工序计划
    private Map<String, List<Object>> notAufoAuditTechs    = new HashMap<>(16);

    private DynamicObjectCollection orderEntrys;


    /**
     * Stores the three arguments through init; no queries run until prepareData is called.
     */
    public SplitModel(RequestContext requestContext, List<DynamicObject> selectDynamicObjs, String pageId) {

        init(requestContext, selectDynamicObjs, pageId);
    }

    /**
     * Final so that subclasses cannot change how the constructor stores its arguments; it only
     * calls the three setters.
     */
    final void init(RequestContext requestContext, List<DynamicObject> selectDynamicObjs, String pageId) {

        setRequestContext(requestContext);
        setSelectDynamicObjs(selectDynamicObjs);
        setPageId(pageId);
    }

    /**
     * Leaves the context and selection null; with a null or empty selection, prepareData changes
     * nothing.
     */
    public SplitModel() {
    }

    /**
     * Does nothing when the selection is null or empty. Otherwise the order of the steps matters:
     * the source ids must be collected before any query, the source bills must be loaded before
     * the push and key generation steps, and each hook runs at a fixed point.
     */
    protected void prepareData() {
        List<DynamicObject> selectDynamicObjs = this.getSelectDynamicObjs();
        if (CollectionUtils.isNotEmpty(selectDynamicObjs)) {
            this.getAllSplitEntryObjs().addAll(selectDynamicObjs);
            // These four collections are replaced here, while allSplitEntryObjs and orderEntryIds
            // are appended to.
            int selectSize = selectDynamicObjs.size();
            this.setDataCount(selectSize);
            this.setRes(new HashMap<>(selectSize));
            this.setSrcEntryIdInSplitEntrys(new HashSet<>(16));
            this.setSrcEntryActSplitQtyMap(new HashMap<>(16));

            for (DynamicObject select : selectDynamicObjs) {
                long srcEntryId = select.getLong("splitmftorderentryid");
                // Each row's result starts as an empty string keyed by its seq; if two rows share
                // a seq, the later put wins.
                this.getRes().put(select.getInt("seq"), "");
                this.getSrcEntryIdInSplitEntrys().add(srcEntryId);
                this.getOrderEntryIds().add(srcEntryId);
                // Treats a missing total as zero, so the first row for an entry stores just its
                // own splitqty.
                BigDecimal actTotalSplitQty = null == this.getSrcEntryActSplitQtyMap().get(srcEntryId) ? BigDecimal.ZERO : this.getSrcEntryActSplitQtyMap().get(srcEntryId);
                BigDecimal splitqty = select.getBigDecimal("splitqty");
                actTotalSplitQty = actTotalSplitQty.add(splitqty);
                this.getSrcEntryActSplitQtyMap().put(srcEntryId, actTotalSplitQty);
            }
            Set<Long> srcEntryIdInSplitEntrys = this.getSrcEntryIdInSplitEntrys();
            // Subclass hook; it runs after the source ids are known but before any query uses
            // getMforder or the other entity codes.
            initSplitOrderObjs(this);
            // 查询来源分录已生成的工序计划
            this.setManftechInfos(OrderSplitValidateService.queryPushedManftechInfos(this.getMforder(), srcEntryIdInSplitEntrys));
            // 无论是否存在都往下判断
            // 有工序的委外订单来源分录主键存在工序任务单据已开立的不能拆分情况
            this.setTechRejectPomEntryPks(OrderSplitValidateService.manftechValFail(this.getManftechInfos()));
            // 无工序的委外订单来源分录主键存在已开立委外领用单的不能拆分情况
            this.setTechRejectOmEntryPks(OrderSplitValidateService.manftechOmValFail(this.getManftechInfos()));
            // 存在未审核扩展工单的来源分录主键
            this.setOrderEntryIdsInUnAuditXmftorderBill(OrderSplitValidateService.queryUnAuditXmftorderBill(new ArrayList(srcEntryIdInSplitEntrys), this.getXmftOrderEntity()));
            // 存在未审核的外协的发放单的源实体主键ID
            this.setOrderEntryIdsInUnAuditXmftstockBill(OrderSplitValidateService.queryUnAuditXmftstockBill(new ArrayList(srcEntryIdInSplitEntrys), this.getXmftStockEntity()));
            // 加载源生产订单数据内容
            String selectPro = OrderSpliteService.getBillAllPropers(this.getMforder(), "treeentryentity");
            // The filter is on entry id, but whole bills are loaded, so a bill may also carry
            // entries that were not selected; the loop below keeps only the selected ones.
            QFilter qFilter = new QFilter("treeentryentity.id", "in", srcEntryIdInSplitEntrys);
            this.setSrcMftOrderArr(BusinessDataServiceHelper.load(this.getMforder(), selectPro, new QFilter[]{qFilter}));
            // Arrays.asList gives a fixed-size view backed by srcMftOrderArr, so both fields refer
            // to the same bill objects.
            List<DynamicObject> srcMftorderList = Arrays.asList(this.getSrcMftOrderArr());
            this.setSrcMftorderList(srcMftorderList);
            // 已有审核的领料、工序汇报或工单汇报的分录不能拆分
            Map<String, Set<Long>> splitInProdData = splitInProdData(this
                    .getOrderEntryIds()
                    .stream()
                    .map(x -> (Long) x)
                    .collect(Collectors.toSet()));
            // Entries with any audited picking or report are marked illegal; only picking entries
            // also go to pickEntry, and the other three keys are not used here.
            Set<Long> allInProd = splitInProdData.get("allInProd");
            this.getIlegalEntryId().addAll(allInProd);
            this.getPickEntry().addAll(splitInProdData.get("inReqProd"));
            for (DynamicObject mftorderBill : srcMftorderList) {
                DynamicObjectCollection oldOrderEntrys = mftorderBill.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject oldOrderEntry : oldOrderEntrys) {
                    // Null rows in the entry collection are skipped.
                    if (null != oldOrderEntry) {
                        Object oldOrderEntryPkValue = oldOrderEntry.getPkValue();
                        // Maps each selected entry id to its entry row and its parent bill, which
                        // later steps look up per entry.
                        if (this.getOrderEntryIds().contains(oldOrderEntryPkValue)) {
                            this.getOrderEntryMap().put(oldOrderEntryPkValue, oldOrderEntry);
                            this.getOldOrderMap().put(oldOrderEntryPkValue, mftorderBill);
                        }
                    }
                }
            }

            this.setTransferMap(OrderSpliteService.queryTransferQtyMap(srcEntryIdInSplitEntrys));
            this.setSrcTechBillcol(getTechBillCol(srcEntryIdInSplitEntrys));
            this.setNosplitNonmainEntryIds(OrderSplitValidateService.manftechValPass(srcMftorderList, this.getManftechInfos()));
            // 源下单实体行主键与生产齐套表拆分领料表关注物料齐套数量-制造中数量差值map
            OrderSplitHelper.packgeCommonInfo(this.getSrcMftOrderArr(), this.getSrcOrderEntryQtyMap(),
                    this.getSrcEntrySeparableQtyMap(), this.getSrcEntryIdInSplitEntrys(), this.getSrcSplitEntryIdAll());
            // Done after packgeCommonInfo so that the cache load below covers both the helper's
            // ids and the selected ones.
            this.getSrcSplitEntryIdAll().addAll(this.getSrcEntryIdInSplitEntrys());
            this.setSrcSplitEntryReflex(BusinessDataServiceHelper.loadFromCache(this.getMftorderF7(), "entryseq", new QFilter[]{new QFilter("id", "in", this.getSrcSplitEntryIdAll())}));
            this.setStockBillCol(getStockBillCol(srcEntryIdInSplitEntrys));
            // Rows whose splittype is neither P nor O go into neither set and push nothing.
            for (DynamicObject splitEntry : selectDynamicObjs) {
                long srcEntryId = splitEntry.getLong("splitmftorderentryid");
                String splitType = splitEntry.getString("splittype");
                // 委外生产类型 P：委外订单，O：委外订单领料
                if ("P".equals(splitType)) {
                    this.getSrcEntryIdSetToPom().add(srcEntryId);
                } else {
                    if ("O".equals(splitType)) {
                        this.getSrcEntryIdSetToOm().add(srcEntryId);
                    }
                }
            }

            // Pushing only when a set is non-empty leaves the initial empty lists in place
            // otherwise.
            if (this.getSrcEntryIdSetToPom().size() > 0) {
                this.setPushPomBills(OrderSpliteService.pushBills(srcMftorderList, this.getSrcEntryIdSetToPom(),
                        this.getMforder(), this.getPushPomRuleId()));
            }

            if (this.getSrcEntryIdSetToOm().size() > 0) {
                this.setPushOmBills(OrderSpliteService.pushOmBills(srcMftorderList, this.getSrcEntryIdSetToOm(),
                        this.getMforder(), this.getPushOmRuleId()));
            }
            // Subclass hook that runs after the outsourcing bills are pushed and before new keys
            // are allocated.
            beforeGenNewOrderPkValues(this);
            // Keys are generated from the full allSplitEntryObjs list and the loaded source bills.
            this.setPkMap(OrderSplitHelper.genNewOrderPkValues(this.getAllSplitEntryObjs(), this.getSrcMftOrderArr()));
            this.setFieldtypeAndFields(OrderExtFieldUtils.getFieldtypeAndFields());
            DynamicObject[] srcTechBillcol = this.getSrcTechBillcol();
            // A source entry goes into reportEntry if any operation row has oprtotalreportqty
            // above zero; for example, rows with 0, 0 and 2 mark the entry, while rows that are
            // all 0 do not.
            for (DynamicObject srcTechBill : srcTechBillcol) {
                DynamicObjectCollection oprentryentity = srcTechBill
                        .getDynamicObjectCollection("oprentryentity");
                boolean match = oprentryentity.stream()
                        .anyMatch(x -> x.getBigDecimal("oprtotalreportqty").compareTo(BigDecimal.ZERO) > 0);
                if (match) {
                    this.getReportEntry().add(srcTechBill.getDynamicObject("mftentryseq").getPkValue());
                }
            }
        }
    }

    /**
     * Loads the operation bills for the given source entries; the result is walked for reported
     * quantities and must not be null.
     */
    public abstract DynamicObject[] getTechBillCol(Set<Long> srcEntryIds);

    /**
     * Loads the stock bills for the given source entries; prepareData stores the result in
     * stockBillCol.
     */
    public abstract DynamicObject[] getStockBillCol(Set<Long> srcEntryIds);

    public abstract void updateOrderBills(List<DynamicObject> orderBills, Set<Long> entryIds);

    /**
     * No-op by default; see the call inside prepareData for when it runs.
     */
    public void initSplitOrderObjs(SplitModel splitModel) {

    }

    public void beforeGenNewOrderPkValues(SplitModel splitModel) {

    }
    /**
     * Sorts entry ids by audited downstream documents into inReqProd (nonzero picking total),
     * insfcRptProd (operation report), inMoRptProd (order report), allInProd (the union of the
     * three) and unProd (the rest). All five keys are present even when empty.
     */
    public static Map<String, Set<Long>> splitInProdData(Set<Long> oldEntryIds) {
        HashMap<String, Set<Long>> splitMap = new HashMap<>();
        Set<Long> allInProds = splitMap.computeIfAbsent("allInProd", k -> new HashSet<>());
        Set<Long> inReqProds = splitMap.computeIfAbsent("inReqProd", k -> new HashSet<>());
        Set<Long> insfcRptProds = splitMap.computeIfAbsent("insfcRptProd", k -> new HashSet<>());
        Set<Long> inMoRptProds = splitMap.computeIfAbsent("inMoRptProd", k -> new HashSet<>());
        Set<Long> unProdSet = splitMap.computeIfAbsent("unProd", k -> new HashSet<>());
        // 已审核
        QFilter filter = new QFilter("billstatus", "=", "C");
        QFilter filter1 = new QFilter("billentry.manuentryid", "in", oldEntryIds);
        QFilter filter2 = new QFilter("sumentry.manufactureentryid", "in", oldEntryIds);

        // For this field the ids are converted to strings before filtering, unlike the other two
        // filters.
        QFilter filter3 = new QFilter("sumentry.mftentryid", "in",
                oldEntryIds.stream().map(String::valueOf).collect(Collectors.toSet()));


        // Picking rows are also limited to splitorrestruct equal to "0", and their entry id and
        // quantity are aliased for the grouping below.
        DynamicObjectCollection reqBills = QueryServiceHelper.query("im_mdc_mftfeedorder",
                "billentry.manuentryid srcEntryid, billentry.qty qty",
                new QFilter[]{filter, filter1, new QFilter("splitorrestruct", "=", "0")});
        DynamicObjectCollection opRptBills = QueryServiceHelper.query("sfc_processreportbill",
                "sumentry.manufactureentryid srcEntryid", new QFilter[]{filter, filter2});
        DynamicObjectCollection moRptBills = QueryServiceHelper.query("pom_mftorderreport",
                "sumentry.mftentryid srcEntryid", new QFilter[]{filter, filter3});

        // 领料数量合计不为0的分录
        Set<Long> reqIds = new HashSet<>();
        // Quantities are summed per entry, so rows of +5 and -5 for one entry total 0 and leave it
        // out, while a single +5 row adds it.
        reqBills.stream().collect(Collectors.groupingBy(r -> r.getLong("srcEntryid"))).forEach((key, value) -> {
            BigDecimal sumQty = value.stream().map(t -> t.getBigDecimal("qty"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

            if (sumQty.compareTo(BigDecimal.ZERO) != 0) {
                reqIds.add(key);
            }
        });

        if (CollectionUtils.isNotEmpty(reqIds)) {
            inReqProds.addAll(reqIds);
            allInProds.addAll(reqIds);
        }

        // Report bills count by presence alone; their quantities are not read.
        Set<Long> opIds = opRptBills.stream().map(r -> r.getLong("srcEntryid")).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(opIds)) {
            insfcRptProds.addAll(opIds);
            allInProds.addAll(opIds);
        }
        Set<Long> moIds = moRptBills.stream().map(r -> r.getLong("srcEntryid")).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(moIds)) {
            inMoRptProds.addAll(moIds);
            allInProds.addAll(moIds);
        }

        // An entry with no picking total and no reports lands in unProd, so every input id ends up
        // either in allInProd or in unProd.
        Set<Long> collect = oldEntryIds.stream().filter(o -> !allInProds.contains(o)).collect(Collectors.toSet());
        unProdSet.addAll(collect);

        return splitMap;
    }

}
