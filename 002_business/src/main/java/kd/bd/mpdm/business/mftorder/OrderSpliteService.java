/*
 * Helpers for splitting production order entries. They open the split form, read a stop flag,
 * estimate scrap quantity, push chosen order entries into new pom_mftorder or om_mftorder bills
 * through conversion rules, open the orders a split produced, and query transfer quantities and
 * process route bills. splitMftOrderService is the JSON entry point: readParam turns each
 * splitData row into an in-memory pom_ordersplit entry and fills the id set, quantity map and
 * seq-keyed result map, MyTaskSplitOrder.dealData receives those same collections, and the result
 * map becomes a per-entry reply. pushBills and pushOmBills both go through doPush, which expands
 * each chosen entry to its direct child rows before pushing. The only state shared between calls
 * is the static logger.
 */
package kd.bd.mpdm.business.mftorder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.enums.billIdentity.MftManftechIdentityEnum;
import kd.bd.mpdm.common.mftorder.utils.ManuFactureTraceUtils;
import kd.bd.mpdm.common.query.helper.WorkcenterQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class OrderSpliteService {

    /**
     * Push failures in doPush and an empty parameter in readParam are only written to this log;
     * neither is raised to the caller.
     */
    private static Log logger = LogFactory.getLog(OrderSpliteService.class);

    /**
     * 分录拆分按钮，打开新页面
     *
     * @param caption 标题
     * @param plugin  表单插件
     */
    public static FormShowParameter splitOrderShowForm(String caption, IFormPlugin plugin, String action) {
        // Only builds the parameter for pom_ordersplit in a new main tab with the given caption;
        // the caller has to show it.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pom_ordersplit");
        showParameter.setCaption(caption);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return showParameter;
    }

    /**
     * 从页面缓存中判断是否终止拆分
     */
    public static boolean isStop(String pageCacheOption) {
        // Only the exact text "1" stored under opProgressStop means stop; a missing value or any
        // other text returns false.
        PageCache pageCache = new PageCache(pageCacheOption);
        String startProgress = pageCache.get("opProgressStop");
        if ("1".equals(startProgress)) {
            return true;
        }
        return false;
    }

    /**
     * 获取实体及分录的所有字段名
     *
     * @param entityKey 实体标识
     * @return 以逗号拼接的字段名称
     */
    public static String getBillAllPropers(String entityKey, String... entryEntityKey) {
        // Returns "" when the entity key is blank or no entry key is given. An empty object of the
        // entity is created only to read its metadata, and multilingual text properties and any
        // property whose name ends in _id are skipped.
        String result = "";
        if (StringUtils.isBlank(entityKey) || entryEntityKey.length == 0) {
            return result;
        }
        DynamicObject billDyn = ORM.create().newDynamicObject(entityKey);
        List<String> proNameList = new ArrayList<>(10);
        DataEntityPropertyCollection properties = billDyn.getDataEntityType().getProperties();
        for (IDataEntityProperty pro : properties) {
            if (pro instanceof MuliLangTextProp) {
                continue;
            }
            String propName = pro.getName();
            if (!propName.endsWith("_id")) {
                proNameList.add(propName);
            }
        }
        for (String entryEntity : entryEntityKey) {
            if (StringUtils.isNotBlank(entryEntity)) {
                DynamicObjectCollection entryDynCol = billDyn.getDynamicObjectCollection(entryEntity);
                DataEntityPropertyCollection entryProperties = entryDynCol.getDynamicObjectType().getProperties();
                for (IDataEntityProperty pro : entryProperties) {
                    if (pro instanceof MuliLangTextProp) {
                        continue;
                    }
                    String propName = pro.getName();
                    if (!propName.endsWith("_id")) {
                        // Entry fields are written as treeentryentity.<name>, so an entry field
                        // qty becomes treeentryentity.qty.
                        proNameList.add("treeentryentity." + propName);
                    }
                }
            }
        }
        if (proNameList.size() > 0) {
            // The entry keys themselves are appended last: head fields billno and org plus entry
            // field qty give billno,org,treeentryentity.qty,treeentryentity. If no field passed
            // the filters the result stays "".
            for (String entryEntity : entryEntityKey) {
                proNameList.add(entryEntity);
            }
            result = Joiner.on(",").join(proNameList);
        }
        return result;
    }

    /**
     * 获取预估计划报废量
     */
    public static BigDecimal calEstscrapqty(DynamicObject mftOrderEntry, DynamicObject org) {
        // Scrap is qty × (1 − rate). The rate comes from the first source that applies: the
        // entry's own yieldrate when above zero, else the BOM's yieldrate when a BOM is set, else
        // the material plan's yield for the org. E.g. qty 200 with entry yieldrate 0.98 gives 200
        // × 0.02 = 4. A null entry returns zero.
        BigDecimal estscrapqty = BigDecimal.ZERO;
        if (null == mftOrderEntry) {
            return estscrapqty;
        }
        BigDecimal yield = mftOrderEntry.getBigDecimal("yieldrate");
        BigDecimal qty = mftOrderEntry.getBigDecimal("qty");
        DynamicObject bom = mftOrderEntry.getDynamicObject("bomid");
        if (BigDecimal.ZERO.compareTo(yield) < 0) {
            estscrapqty = qty.multiply(BigDecimal.valueOf(1L).subtract(yield));
        } else if (null == bom) {
            // With no BOM and no matching material plan the estimate stays zero.
            DynamicObject planinfo = getMaterialPlanInfo(mftOrderEntry, org);
            if (planinfo != null) {
                BigDecimal yieldrate = planinfo.getBigDecimal("yield");
                estscrapqty = qty.multiply(BigDecimal.valueOf(1L).subtract(new BigDecimal(yieldrate.toString())));
            }
        } else {
            BigDecimal yieldrate = bom.getBigDecimal("yieldrate");
            estscrapqty = qty.multiply(BigDecimal.valueOf(1L).subtract(yieldrate));
        }
        return estscrapqty;
    }

    private static DynamicObject getMaterialPlanInfo(DynamicObject mftOrderEntry, DynamicObject org) {
        // Returns null when the entry has no material or no plan matches. The filter joins the
        // org's base-data filter for mpdm_materialplan with the material's master id, and the plan
        // is read from the cache with only the listed fields.
        DynamicObject mftMaterial = mftOrderEntry.getDynamicObject("material");
        if (mftMaterial != null) {
            DynamicObject bdmaterial = mftMaterial.getDynamicObject("masterid");
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", org.getLong("id"));
            qFilter.and(new QFilter("masterid", "=", bdmaterial.getLong("id")));
            DynamicObject planInfo = BusinessDataServiceHelper.loadSingleFromCache("mpdm_materialplan", "yield,leadtimetype,fixedleadtime,changeleadtime,preprocessingtime,postprocessingtime,changebatch", new QFilter[]{qFilter});
            if (planInfo != null) {
                return planInfo;
            }
        }
        return null;
    }

    /**
     * 生产订单下推生产订单
     */
    public static List<DynamicObject> pushBills(List<DynamicObject> mftorderBillForPkList, Set<Long> srcEntryIdInSplitEntrys, Map<Integer, String> res) {
        // Uses pom_mftorder as the source and a fixed conversion rule id, then follows the
        // four-argument overload.
        return pushBills(mftorderBillForPkList, srcEntryIdInSplitEntrys, "pom_mftorder", "1328292396806731776");
    }

    /**
     * 生产订单下推生产订单
     */
    public static List<DynamicObject> pushBills(List<DynamicObject> mftorderBillForPkList, Set<Long> srcEntryIdInSplitEntrys, String sourceEntity, String ruleId) {
        // The target is pom_mftorder; the conversion report is built so doPush can gather each
        // source bill's fail message. The returned bills are the created targets loaded with their
        // references.
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceEntity);
        pushArgs.setTargetEntityNumber("pom_mftorder");
        pushArgs.setHasRight(false);
        pushArgs.setRuleId(ruleId);
        pushArgs.setBuildConvReport(true);
        List<DynamicObject> targetBillObjs = doPush(pushArgs, "pom_mftorder", mftorderBillForPkList, srcEntryIdInSplitEntrys);
        return targetBillObjs;
    }

    /**
     * 下推至 om_mftorder 单据
     */
    public static List<DynamicObject> pushOmBills(List<DynamicObject> mftorderBillForPkList, Set<Long> srcEntryIdInSplitEntrys, Map<Integer, String> res) {
        // Uses pom_mftorder as the source and a fixed conversion rule id, then follows the
        // four-argument overload.
        return pushOmBills(mftorderBillForPkList, srcEntryIdInSplitEntrys, "pom_mftorder", "1622374736220747776");
    }

    /**
     * 下推至 om_mftorder 单据
     */
    public static List<DynamicObject> pushOmBills(List<DynamicObject> mftorderBillForPkList, Set<Long> srcEntryIdInSplitEntrys, String sourceEntity, String ruleId) {
        // Same steps as pushBills but with om_mftorder as the target, and doPush loads the results
        // with om_mftorder metadata.
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceEntity);
        pushArgs.setTargetEntityNumber("om_mftorder");
        pushArgs.setHasRight(false);
        pushArgs.setRuleId(ruleId);
        pushArgs.setBuildConvReport(true);
        List<DynamicObject> targetBillObjs = doPush(pushArgs, "om_mftorder", mftorderBillForPkList, srcEntryIdInSplitEntrys);
        return targetBillObjs;
    }

    private static List<DynamicObject> doPush(PushArgs pushArgs, String entityKey, List<DynamicObject> mftorderBillForPkList, Set<Long> srcEntryIdInSplitEntrys) {
        // One selected row is built per entry to push. For each non-null bill, each entry whose id
        // is in the split set is expanded by matchOrderEntryIdsInOrderBill to itself plus its
        // direct children, and each becomes a row keyed by bill pk and entry id.
        List<ListSelectedRow> needPushRows = new ArrayList<>(10);
        for (DynamicObject mftorderBill : mftorderBillForPkList) {
            if (null == mftorderBill) {
                continue;
            }
            DynamicObjectCollection entrys = mftorderBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : entrys) {
                long entryId = entry.getLong("id");
                if (srcEntryIdInSplitEntrys.contains(entryId)) {
                    List<Long> entryIds = matchOrderEntryIdsInOrderBill(entryId, mftorderBill);
                    for (Long entryIdTem : entryIds) {
                        ListSelectedRow srcBill = new ListSelectedRow(mftorderBill.getPkValue());
                        srcBill.setEntryEntityKey("treeentryentity");
                        srcBill.setEntryPrimaryKeyValue(entryIdTem);
                        needPushRows.add(srcBill);
                    }
                }
            }
        }
        // An empty selection is only logged; the push below still runs with no rows.
        if (needPushRows.isEmpty()) {
            logger.info("对应的生产工单没有需要下推的数据。");
        }
        pushArgs.setSelectedRows(needPushRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        // Appending a null message yields the text "null", so the check below treats "null" and ""
        // as no error. Otherwise the top message and every bill's fail message are logged, and the
        // method still returns whatever targets were created.
        StringBuilder errMessage = new StringBuilder().append(pushResult.getMessage());
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            errMessage.append(billReport.getFailMessage());
        }
        if (null != errMessage && !"null".equals(errMessage.toString()) && !"".equals(errMessage.toString())) {
            logger.info("下推失败:" + errMessage);
        }
        // 获取下推后目标单据数据包
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(entityKey);
        // Targets are read with the metadata of entityKey, so it must name the same entity as the
        // target set in pushArgs.
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        return targetBillObjs;
    }

    public static List<Long> matchOrderEntryIdsInOrderBill(Long orderEntryId, DynamicObject orderBill) {
        // Returns the given id and the ids of entries whose pid equals it, in collection order,
        // following one level only. E.g. with entries 11, 12 (pid 11) and 13 (pid 12), asking for
        // 11 gives [11, 12]. The given id is included only if that entry is in the bill. A null
        // bill or an id of 0 gives an empty list.
        List<Long> orderEntryIds = new ArrayList<>(10);
        if (null == orderBill || 0L == orderEntryId) {
            return orderEntryIds;
        }
        DynamicObjectCollection orderBillEntrys = orderBill.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject entry : orderBillEntrys) {
            if (null == entry) {
                continue;
            }
            Long entryId = entry.getLong("id");
            Long entryPId = entry.getLong("pid");
            if (orderEntryId.equals(entryId) || orderEntryId.equals(entryPId)) {
                orderEntryIds.add(entryId);
            }
        }
        return orderEntryIds;
    }

    public static void viewSplitOrder(List<Object> entryIdList, List<Long> entryOrgValues, IFormView view) {
        // An empty selection shows a "select entries first" tip. Orders are found by
        // treeentryentity.srcsplitbillseq matching the given ids; loadFromCache keys them by pk,
        // so an order appears once even when several of its entries match.
        if (CollectionUtils.isNotEmpty(entryIdList)) {
            String keyEntity = "pom_mftorder";
            ArrayList<QFilter> qfilterList = new ArrayList<>();
            QFilter qfilter = new QFilter("treeentryentity.srcsplitbillseq", "in", entryIdList);
            qfilterList.add(qfilter);
            Map<Object, DynamicObject> splitOrderMap = BusinessDataServiceHelper.loadFromCache(keyEntity, "id", qfilterList.toArray(new QFilter[qfilterList.size()]));
            if (null == splitOrderMap || splitOrderMap.size() == 0) {
                view.showTipNotification(ResManager.loadKDString("没有拆分生成的生产工单。", "OrderSpliteService_0", "bd-mpdm-business", new Object[0]));
                return;
            }
            List<Long> splitOrderIds = new ArrayList<>(10);
            for (Map.Entry<Object, DynamicObject> objectDynamicObjectEntry : splitOrderMap.entrySet()) {
                splitOrderIds.add(Long.valueOf(objectDynamicObjectEntry.getValue().getLong("id")));
            }
            // One order opens as a bill form and several open as a list filtered to their ids.
            // Both pass entryOrgValues as the custom parameter useorgIdFilter.
            if (splitOrderIds.size() == 1) {
                BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam(keyEntity, splitOrderIds.get(0));
                showParameter.setCustomParam("useorgIdFilter", entryOrgValues);
                view.showForm(showParameter);
            } else {
                List<QFilter> list = new ArrayList<>(10);
                list.add(new QFilter("id", "in", splitOrderIds));
                ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam(keyEntity, list);
                showParameter.setCustomParam("useorgIdFilter", entryOrgValues);
                view.showForm(showParameter);
            }
        } else {
            view.showTipNotification(ResManager.loadKDString("请先选择分录。", "OrderSpliteService_1", "bd-mpdm-business", new Object[0]));
        }
    }

    /**
     * 查询生产工单关联调拨单调拨基本数量
     */
    public static Map<Long, BigDecimal> queryTransferQtyMap(Set<Long> mftorderEntryIds) {
        // Sums transferbaseqty of sfc_protransferbill out-entries linked to the given order
        // entries, with biztype "1" and billstatus other than "C". Keys are outprocessid values,
        // not the input order entry ids. Empty or null input returns an empty map without
        // querying.
        Map<Long, BigDecimal> transferMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(mftorderEntryIds)) {
            QFilter transferQFilter = new QFilter("outentryentity.manufactureentryid", "in", mftorderEntryIds);
            transferQFilter.and("outentryentity.biztype", "=", "1");
            transferQFilter.and("billstatus", "!=", "C");
            //查询调拨单该批次工序转出调拨单
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrderSplitValidateService.queryTransferMap", "sfc_protransferbill", "outentryentity.outprocessid,outentryentity.transferbaseqty", new QFilter[]{transferQFilter}, null)) {
                if (null != dataSet) {
                    for (Row row : dataSet) {
                        long processEntryId = row.getLong("outentryentity.outprocessid");
                        // Running total per process: two rows for process 501 with 10 and 5 give
                        // 15.
                        BigDecimal totalTransferQty = null == transferMap.get(processEntryId) ? BigDecimal.ZERO : transferMap.get(processEntryId);
                        totalTransferQty = totalTransferQty.add(row.getBigDecimal("outentryentity.transferbaseqty"));
                        transferMap.put(row.getLong("outentryentity.outprocessid"), totalTransferQty);
                    }
                }
            }
        }
        return transferMap;
    }

    /**
     * 获取当前生产工单对应的工艺路线。
     */
    public static DynamicObject[] queryTechBillcol(Set<Long> mftorderEntryIds) {
        // Loads the pom_mftorder process route bills whose mftentryseq is one of the given order
        // entries, filtered on operation rows with oprinvalid "0" and an oprstatus other than F or
        // G. Only the listed fields are loaded.
        List<String> techStatus = new ArrayList<>(2);
        techStatus.add("F");
        techStatus.add("G");
        QFilter techQf = new QFilter("mftentryseq", "in", mftorderEntryIds);
        techQf.and(new QFilter("oprentryentity.oprinvalid", "=", "0").and("oprentryentity.oprstatus", "not in", techStatus));
        return BusinessDataServiceHelper.load(MftManftechIdentityEnum.getBillIdentityByEntityKey("pom_mftorder"), "plantype,baseqty,oprentryentity.oprtotalsplitqty,oprentryentity.pushreportbaseqty,oprentryentity.oprtotaloutbaseqty,mftentryseq,oprentryentity.pushreportbaseqty," + "oprentryentity.oprtotaloutbaseqty,oprentryentity.entrustorderqty,oprentryentity.oprstatus,oprentryentity.oprinvalid,oprentryentity.oprstandardqty," + "oprentryentity.oprtotalreportqty,oprentryentity.pushreportqty", techQf.toArray());
    }

    /**
     * 匹配生产工单分录对应的工艺路线。
     */
    public static DynamicObject matchTechBill(DynamicObject[] techBillcol, Long mftorderEntryId) {
        // Returns the first bill whose mftentryseq id equals the entry id, or null. Bills without
        // mftentryseq are passed over. getLong returns a primitive, so the Long argument is
        // unboxed and compared by value.
        DynamicObject result = null;
        for (DynamicObject techBill : techBillcol) {
            if (null != techBill && null != techBill.getDynamicObject("mftentryseq") && techBill.getDynamicObject("mftentryseq").getLong("id") == mftorderEntryId) {
                result = techBill;
                break;
            }
        }
        return result;
    }

    public static JSONObject splitMftOrderService(JSONObject param) {
        // readParam fills these four collections. res starts with an empty message per seq, and
        // all four are then handed to dealData.
        Set<Long> srcEntryIdInSplitEntrys = new HashSet<>(8);
        Map<Long, BigDecimal> actSplitQtyMap = new HashMap<>(8);
        List<DynamicObject> billEntryList = new ArrayList<>(8);
        Map<Integer, String> res = new HashMap<>(8);
        readParam(param, srcEntryIdInSplitEntrys, actSplitQtyMap, billEntryList, res);
        String splitsrctype = param.getString("splitsrctype");
        MyTaskSplitOrder split = new MyTaskSplitOrder();
        split.setDispatchSource(splitsrctype);
        split.dealData(srcEntryIdInSplitEntrys, billEntryList, null, res, actSplitQtyMap);
        JSONObject result = new JSONObject();
        JSONArray detail = new JSONArray();
        // Each res entry becomes one detail object that maps the splitData row with the same seq
        // to its message: seq 2 on a row with splitmftorderentryid 8801 gives {"8801": message}.
        // If no row has that seq, an empty object is still added. Order follows HashMap iteration,
        // which is unspecified.
        for (Map.Entry<Integer, String> entry : res.entrySet()) {
            Integer key = entry.getKey();
            String value = entry.getValue();
            JSONObject detailRow = new JSONObject();
            Optional<Object> optional = param.getJSONArray("splitData").stream().filter(x -> ((JSONObject)x).getInteger("seq").equals(key)).findFirst();
            if (optional.isPresent()) {
                detailRow.put(((JSONObject)optional.get()).getString("splitmftorderentryid"), value);
            }
            detail.add(detailRow);
        }
        result.put("detail", detail);
        return result;
    }

    private static void readParam(JSONObject param, Set<Long> srcEntryIdInSplitEntrys, Map<Long, BigDecimal> actSplitQtyMap, List<DynamicObject> billEntryList, Map<Integer, String> res) {
        // An empty param leaves every collection empty, so dealData gets nothing and the reply's
        // detail is empty.
        if (param.isEmpty()) {
            logger.info("未读取到参数");
            return;
        }
        // The pom_ordersplit object supplies typed entries of the split form; nothing here saves
        // it.
        DynamicObject splitDy = BusinessDataServiceHelper.newDynamicObject("pom_ordersplit");
        DynamicObjectCollection splitDyEntry = splitDy.getDynamicObjectCollection("spittreeentryentity");
        JSONArray splitData = param.getJSONArray("splitData");
        for (int i = 0; i < splitData.size(); i++) {
            JSONObject paraRow = splitData.getJSONObject(i);
            Long orderEntryID = paraRow.getLong("splitmftorderentryid");
            // Repeated splitmftorderentryid rows collapse to one id in the set and keep the last
            // row's splitqty in the map, but each row still adds its own entry to billEntryList.
            srcEntryIdInSplitEntrys.add(orderEntryID);
            BigDecimal splitQty = paraRow.getBigDecimal("splitqty");
            actSplitQtyMap.put(orderEntryID, splitQty);
            DynamicObject billEntry = splitDyEntry.addNew();
            billEntry.set("splitmftorderentryid", orderEntryID);
            billEntry.set("seq", paraRow.getInteger("seq"));
            // Unit, departments, warehouse and location are loaded by id from the cache with only
            // the id field, so the entries hold references rather than raw ids.
            DynamicObject bd_measureunits = BusinessDataServiceHelper.loadSingleFromCache(paraRow.getLong("splitunit"), "bd_measureunits", "id");
            billEntry.set("splitunit", bd_measureunits);
            billEntry.set("splitqty", splitQty);
            billEntry.set("splitauxptyqty", paraRow.getBigDecimal("splitauxptyqty"));
            billEntry.set("splitbaseqty", paraRow.getBigDecimal("splitbaseqty"));
            DynamicObject producedept = BusinessDataServiceHelper.loadSingleFromCache(paraRow.getLong("splitproducedept"), "bos_org", "id");
            billEntry.set("splitproducedept", producedept);
            DynamicObject inwaredept = BusinessDataServiceHelper.loadSingleFromCache(paraRow.getLong("inwardept"), "bos_org", "id");
            billEntry.set("inwardept", inwaredept);
            DynamicObject warehouse = BusinessDataServiceHelper.loadSingleFromCache(paraRow.getLong("warehouse"), "bd_warehouse", "id");
            billEntry.set("warehouse", warehouse);
            DynamicObject location = BusinessDataServiceHelper.loadSingleFromCache(paraRow.getLong("location"), "bd_location", "id");
            billEntry.set("location", location);
            billEntry.set("splitplanpreparetime", paraRow.getDate("splitplanpreparetime"));
            billEntry.set("splitplanbegintime", paraRow.getDate("splitplanbegintime"));
            billEntry.set("splitplanendtime", paraRow.getDate("splitplanendtime"));
            billEntry.set("splittype", paraRow.getString("splittype"));
            DynamicObject workcenter = WorkcenterQueryHelper.getDataCacheByID(paraRow.getLong("splitworkcenter"));
            billEntry.set("splitworkcenter",workcenter);
            // Batch mode is always "B", and ordersrcbillid takes the row's newscheduleplanid.
            billEntry.set("splitbatchmode", "B");
            billEntry.set("ordersrcbillid", paraRow.getLong("newscheduleplanid"));
            billEntryList.add(billEntry);
            // Seeding "" per seq makes every row appear in the reply even when no message is
            // written for it; a repeated seq keeps a single key.
            res.put(billEntry.getInt("seq"),"");
        }
    }

    public static DynamicObject[] queryOmTechBillcol(Set<Long> mftorderEntryIds) {
        // Counterpart of queryTechBillcol for om_mftorder route bills. It uses the same invalid
        // and status filters, but its field list names the fields without the oprentryentity
        // prefix.
        QFilter techQf = new QFilter("mftentryseq", "in", mftorderEntryIds);
        techQf.and(new QFilter("oprentryentity.oprinvalid", "=", "0").and("oprentryentity.oprstatus", "not in", Arrays.asList("F", "G")));
        return BusinessDataServiceHelper.load(MftManftechIdentityEnum.getBillIdentityByEntityKey("om_mftorder"), "unit,baseunit,baseqty,oprtotalsplitqty,material,oprunit,headunit,pushreportqty,pushreportbaseqty,oprtotaloutbaseqty,mftentryseq,oprtotaloutbaseqty," + "entrustorderqty,oprstatus,oprinvalid,headqty,operationqty,oprtotalreportqty", techQf.toArray());
    }
}
