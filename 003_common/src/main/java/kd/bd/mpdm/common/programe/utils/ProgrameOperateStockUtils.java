/*
 * Expands recipe-based component lists: for each stock bill that references a recipe, it adds one
 * component row per qualifying recipe component entry, fills it from the recipe row, the order
 * entry and the material's manufacturing info, and reports the materials it had to skip.
 * expandStocks first gathers material master ids from every loaded recipe and loads their per-org
 * manufacturing info into the shared OrderBaseData. Only after that does it call
 * createAndSetStockEntry per component row, because that method reads the info back from baseData.
 * Skipped materials are joined into one message per stock and stored with CreateStockUtils.setErr.
 * Warehouses and replacement parent ids are then set across all stocks.
 */
package kd.bd.mpdm.common.programe.utils;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderBaseData;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 按配方展开组件清单
 */
public class ProgrameOperateStockUtils {

    /**
     * Holds only static helpers, so no instance is ever created.
     */
    private  ProgrameOperateStockUtils() { }

    private static final Log logger = LogFactory.getLog(ProgrameOperateStockUtils.class);

    /**
     * Property key of the recipe reference on a stock bill; it is also used to read the recipe
     * number for error text.
     */
    private static final String PROGRAMMME = "programme";
    /**
     * 按配方展开时，展开组件清单
     * @param saveProgrameStocks
     * @param baseData
     */
    public static void expandStocks(final List<DynamicObject> saveProgrameStocks, final OrderBaseData baseData) {
        // Mutates the given stock bills in place by appending rows to each bill's "stockentry"
        // collection; stocks without a recipe are left untouched apart from the final warehouse
        // and replacement passes.
        logger.info("--按配方展开开始--");
        //  配方信息
        Set<Object> programmeIdSet = saveProgrameStocks.stream().filter(x->null != x.getDynamicObject(PROGRAMMME))
                .map(x -> x.getDynamicObject(PROGRAMMME).getPkValue())
                .collect(Collectors.toSet());
        // The id set is deduplicated, so stocks that share a recipe cause only one cache load for
        // it.
        logger.info("--配方id--" + JSON.toJSONString(programmeIdSet));

        // 获取配方信息
        Map<Object, DynamicObject> programeCacheMap = BusinessDataServiceHelper.loadFromCache(
                programmeIdSet.toArray(), "fmm_programe");
        // The values are used only to gather material ids; the same map is read again per stock to
        // fetch that stock's recipe.
        Collection<DynamicObject> programeCacheSet = programeCacheMap.values();
        // Collects material ids from all recipes up front, so one manufacturing-info lookup per
        // org covers every stock in the batch.
        Set<Long> materialIdSet = new HashSet<>(16);
        for (DynamicObject programmeObj : programeCacheSet) {
            //  组件节点下数据
            Set<DynamicObject> effectiveGroupRowSet = programmeObj.getDynamicObjectCollection("groupentity")
                    .stream().filter(x->null != x.get("entrymaterial")
                            && "D".equals(x.getString("prodtype")))
                    .collect(Collectors.toSet());
            // Only component rows with type code "D" and a material are considered; their material
            // master ids are added.
            materialIdSet.addAll(effectiveGroupRowSet.stream()
                    .map(x -> x.getDynamicObject("entrymaterial").getLong("masterid"))
                    .collect(Collectors.toSet()));
            // Parent material ids are taken from the "id" field, not "masterid", and go into the
            // same set; they are later looked up with getOrgMaterialMftInfo when the parent
            // material is set.
            materialIdSet.addAll(effectiveGroupRowSet.stream()
                    .filter(x -> null != x.getDynamicObject("parentmat"))
                    .map(x -> x.getDynamicObject("parentmat").getLong("id"))
                    .collect(Collectors.toSet()));
        }

        //   物料生产信息缓存
        Map<Long, Object> orgMaterialMftInfoMap = new HashMap<>(16);

        Set<Long> supplyOrgIdSet = new HashSet<>(16);
        // Distinct production orgs across all stocks; stocks without an org contribute nothing
        // here and fail later in createAndSetStockEntry.
        Set<Long> orgIdSet = saveProgrameStocks.stream().filter(x->null != x.getDynamicObject("org"))
                .map(x -> x.getDynamicObject("org").getLong("id"))
                .collect(Collectors.toSet());
        // The same orgMaterialMftInfoMap instance is filled for each org, so it accumulates
        // entries for every org, and re-setting it on baseData each pass stores that one shared
        // map.
        for (Long orgId : orgIdSet) {
            Map<Long, Set<Long>> orgMasterMap = new HashMap<>(16);
            orgMasterMap.put(orgId, materialIdSet);
            CreateStockUtils.getMaterialMftInfoByMaster(orgId, orgMaterialMftInfoMap, orgMasterMap, supplyOrgIdSet);
            baseData.setOrgMaterialMftInfoMap(orgMaterialMftInfoMap);
        }

        // Second pass, per stock: rows are created and errors recorded for that stock only.
        for (DynamicObject saveProgramStock : saveProgrameStocks) {
            //  配方信息
            DynamicObject programme = saveProgramStock.getDynamicObject(PROGRAMMME);
            if (null == programme) {
                continue;
            }
            // Yields 0 when the stock has no order entry reference; the order and entry are then
            // resolved from baseData with that id.
            Long orderEntryId = getOrderEntryIdByStock(saveProgramStock);
            DynamicObject order = baseData.getOrderByEntryId(orderEntryId);
            // The order's transaction type decides whether jump-level component rows are expanded.
            boolean showJump = order.getDynamicObject("transactiontype").getBoolean("showjump");
            DynamicObject orderEntry = baseData.getOrderEntry(orderEntryId);
            // The order entry's BOM expansion time is the date checked against each component
            // row's validity window.
            Date expendTime = orderEntry.getDate("expendbomtime");
            StringBuilder errInfo = new StringBuilder(200);
            List<String> materialNameList = new ArrayList<>(16);
            StringBuilder materialName = new StringBuilder();

            DynamicObject programeQueryObj = programeCacheMap.get(programme.getPkValue());
            DynamicObjectCollection entryEntity = programeQueryObj.getDynamicObjectCollection("entryentity");
            //  组件节点下数据
            Set<DynamicObject> groupEntitySet = programeQueryObj.getDynamicObjectCollection("groupentity")
                    .stream().filter(x->"D".equals(x.getString("prodtype"))).collect(Collectors.toSet());
            logger.info("--groupEntitySet size--" + groupEntitySet.size());
            // A row is skipped if it is jump-level while showJump is false, or if expendTime falls
            // outside [entryvaliddate, entryinvaliddate]; because before/after are strict, both
            // bounds are inclusive, e.g. a window from the 1st to the 10th keeps a time on the
            // 10th but drops one on the 11th.
            for (DynamicObject groupRow : groupEntitySet) {
                logger.info("--groupRow.getPkValue() 跳层和有效期校验--" + groupRow.getPkValue());
                //  跳层逻辑
                if (!showJump && groupRow.getBoolean("entryisjumplevel")) {
                    continue;
                }
                // 有效期校验
                if (expendTime.before(groupRow.getDate("entryvaliddate"))
                        || expendTime.after(groupRow.getDate("entryinvaliddate"))) {
                    continue;
                }
                logger.info("--groupRow.getPkValue() 跳层和有效期校验通过--" + groupRow.getPkValue());
                // A result of "0" means a row was added; any other value except "1" is a
                // "number,name" label of a material with no usable manufacturing info and is kept
                // for the error message.
                String res = createAndSetStockEntry(order, orderEntry, saveProgramStock, baseData, groupRow, entryEntity);
                if (!"0".equals(res) && !"1".equals(res)) {
                    materialNameList.add(res);
                }

                // 设置组件清单序号
                DynamicObjectCollection stockEntrys = saveProgramStock.getDynamicObjectCollection("stockentry");
                // Renumbers every entry of the stock, existing ones included, after each row is
                // processed, so seq always runs 1..n in collection order.
                int size = stockEntrys.size();
                for (int i = 0; i < size; i++) {
                    stockEntrys.get(i).set("seq", i + 1);
                }
            }
            // materialName stays empty when no material was skipped, and then no message is built.
            appendErrInfo(materialNameList, materialName);
            if (materialName.length() > 0) {
                appendErrInfoOrder(materialName, orderEntry, order, errInfo);
            }
            // setErr is reached only when at least one component material was skipped for this
            // stock.
            if (!"".equals(errInfo.toString())) {
                CreateStockUtils.setErr(orderEntryId, baseData, errInfo.toString(), saveProgramStock);
            }
        }

        // Runs once over all stocks after every row exists, so warehouse defaults and replacement
        // parent ids see the complete entry lists.
        CreateStockUtils.setStockWareHouse(saveProgrameStocks, baseData);
        MPDMMftGenStocksUtils.updateRepPid(saveProgrameStocks);

        logger.info("--按配方展开结束--");
    }

    /**
     * 创建并设置组件清单子表字段值
     * @param order 工单数据包
     * @param orderEntry 工单分录数据包
     * @param saveProgrammeStock 组件清单数据包
     * @param baseData 基础数据对象
     * @param groupRow 配方组件分录
     * @param entryEntity 配方工序分录
     * @return 成功时为"0"，找不到可用物料生产信息时为物料"编码,名称"
     */
    private static String createAndSetStockEntry(final DynamicObject order, final DynamicObject orderEntry,
                                                 final DynamicObject saveProgrammeStock, final OrderBaseData baseData,
                                                 final DynamicObject groupRow,
                                                 final DynamicObjectCollection entryEntity) {
        // Appends one component row to the stock when the row's material has enabled manufacturing
        // info with status code "C" for the stock's org and returns "0"; otherwise it adds nothing
        // and returns the material's "number,name". A missing org, or a missing material while no
        // manufacturing info was found, raises KDBizException.
        logger.info("--createAndSetStockEntry in--");
        //字段赋值
        String stockName = saveProgrammeStock.getDataEntityType().getName();
        DynamicObject org = saveProgrammeStock.getDynamicObject("org");
        // A stock without a production org aborts the whole expansion with the order's bill number
        // in the message.
        if (org == null) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("工单“%1$s”生成组件清单的“生产组织”为空。",
                            "ProgrameOperateStockUtils_0", "bd-mpdm-common", new Object[0]),
                    order.getString("billno")));
        }
        logger.info("--createAndSetStockEntry pass orgcheck--");
        // Assumes the org's primary key is a Long; the id keys all manufacturing-info lookups
        // below.
        Long orgId = (Long) org.getPkValue();
        // Null either when the row has no material or when baseData holds no info for that org and
        // master.
        DynamicObject entrymaterial = getMaterialMftFromProgramme(groupRow, baseData, orgId);
        // This branch only throws or logs diagnostics; when a material id exists it falls through,
        // and the check further down decides between adding a row and returning the material
        // label.
        if (entrymaterial == null) {
            logger.info("找不到物料生产信息：可能是配方未配置物料生产信息,配方分录的ID=" + groupRow.getPkValue().toString());
            String programeNumber = saveProgrammeStock.getDynamicObject(PROGRAMMME).getString("number");
            Long masterId = getMaterialId(groupRow);
            // A recipe row without a material yields 0 here, so the error names the recipe number
            // and stops the run.
            if (masterId == null || masterId.equals(0L)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("配方“%1$s”的分录存在物料生产信息为空的数据，请核查。",
                                "ProgrameOperateStockUtils_1", "bd-mpdm-common", new Object[0]),
                        programeNumber));
            }

            // Logged as "0" when no info is cached, "1" when it has no primary key, otherwise its
            // primary key.
            DynamicObject materialmftInfo = baseData.getOrgMaterialMftInfo(orgId, masterId);
            String materialmftInfoStr = "";
            if (materialmftInfo == null) {
                materialmftInfoStr = "0";
            } else {
                if (materialmftInfo.getPkValue() == null) {
                    materialmftInfoStr = "1";
                } else {
                    materialmftInfoStr = materialmftInfo.getPkValue().toString();
                }
            }
            logger.info("找不到物料生产信息：可能是配方组件信息未配置物料生产信息," + materialmftInfoStr);
            DynamicObject dataCacheByMaterialID =
                MaterialMftQueryHelper.getDataCacheByMaterialID(masterId, orgId, null);
            String dataCacheByMaterialIDStr = "";
            if (dataCacheByMaterialID == null) {
                dataCacheByMaterialIDStr = "0";
            } else {
                if (dataCacheByMaterialID.getPkValue() == null) {
                    dataCacheByMaterialIDStr = "1";
                } else {
                    dataCacheByMaterialIDStr = dataCacheByMaterialID.getPkValue().toString();
                }
            }
            logger.info("找不到物料生产信息：可能是配方组件明细未配置物料生产信息,重新查询结果" + dataCacheByMaterialIDStr);
        }
        logger.info("--createAndSetStockEntry entrymaterial != null--");
        // Looked up again, so the outcome does not depend on the diagnostic branch above.
        Long masterid = getMaterialId(groupRow);
        DynamicObject materialmftInfo = baseData.getOrgMaterialMftInfo(orgId, masterid);
        // Info that exists but is disabled or has another status code is treated like missing info
        // and reported by name.
        if (materialmftInfo != null && materialmftInfo.getBoolean("enable")
                && "C".equalsIgnoreCase(materialmftInfo.getString("status"))) {
            DynamicObjectCollection stockEntrys = saveProgrammeStock.getDynamicObjectCollection("stockentry");
            // The row is appended before any field is set, so a failure in a later step leaves a
            // partly filled row in the collection.
            DynamicObject stockEntry = stockEntrys.addNew();
            logger.info("--createAndSetStockEntry addNew--");
            // Transaction product settings may be null; the defaults below then apply: material
            // source "A", no loss, no backflush time.
            DynamicObject transactproduct = CreateStockUtils.getTran(saveProgrammeStock, stockName, baseData);

            //  计划日期默认值
            Date planbegintime = orderEntry.getDate("planbegintime");
            Date planendtime = orderEntry.getDate("planendtime");
            // The demand date is the planned start plus the row's lead time, capped at the planned
            // end.
            stockEntry.set("demanddate", getDemandDate(planbegintime, stockEntry, planendtime));

            //  物料来源
            String materialsource = "A";

            //  考虑损耗
            boolean isconsiderloss = false;
            Object backflushtime = null;
            if (transactproduct != null) {
                isconsiderloss = transactproduct.getBoolean("isconsiderloss");
                materialsource = transactproduct.getString("materialsource");
                backflushtime = transactproduct.get("backflushtime");
            }
            //   行分录id
            long groupRowid = groupRow.getLong("id");
            // Registers the recipe row by id in baseData so later steps can find the source row of
            // this component entry.
            baseData.getProgEntryMap().put(groupRowid, groupRow);
            stockEntry.set("progentryid", groupRowid);
            // 配方展开
            stockEntry.set("isbomextend", false);
            //  单位
            DynamicObject entryunit = MPDMMftGenStocksUtils.getEntryUnit(groupRow, materialmftInfo);
            stockEntry.set("materialunitid", entryunit);
            //  组件
            stockEntry.set("materialid", materialmftInfo);
            //   主数据物料
            stockEntry.set("materielmasterid", masterid);
            // 使用比例 主物料：100，替代物料：0
            stockEntry.set("useratio", 100);
            stockEntry.set("pid", 0L);
            // 相关配方组件分录字段赋值
            stockEntry.set("qtytype", groupRow.getString("entryqtytype"));
            stockEntry.set("fixscrap", groupRow.get("assignrate"));
            stockEntry.set("scraprate", groupRow.get("scraprate"));
            stockEntry.set("qtynumerator", groupRow.get("qtynumerator"));
            stockEntry.set("qtydenominator", groupRow.get("qtydenominator"));
            stockEntry.set("isjumplevel", groupRow.get("entryisjumplevel"));

            //  计算标准用量
            stockEntry.set("standqty", MPDMMftGenStocksUtils.getStandQty(groupRow, orderEntry, stockEntry));
            //  计算耗损率公式
            String wastagerateformula = "B";
            // Formula precedence: the org/material wastage setting if present, else "B" when loss
            // is considered, else an empty string.
            String orgMasterWast = baseData.getOrgMasterWast(orgId, masterid);
            if (orgMasterWast != null) {
                wastagerateformula = orgMasterWast;
            } else if (!isconsiderloss) {
                wastagerateformula = "";
            }
            stockEntry.set("wastagerateformula", wastagerateformula);
            //  需求数量
            stockEntry.set("demandqty", MPDMMftGenStocksUtils.getDemandQty(groupRow,
                    isconsiderloss, stockEntry, wastagerateformula));
            stockEntry.set("bomreversion", groupRow.getDynamicObject("entryversion"));
            stockEntry.set("childauxpropertyid", groupRow.get("entryauxproperty"));
            stockEntry.set("considerminbatch", materialmftInfo.get("considerminbatch"));

            DynamicObject parentMatObj = groupRow.getDynamicObject("parentmat");
            if (null != parentMatObj) {
                // The parent material is looked up with the parentmat id as the master key, the
                // same id gathered into materialIdSet.
                stockEntry.set("parentmaterial", baseData.getOrgMaterialMftInfo(orgId,
                        parentMatObj.getLong("id")));
            }

            // A missing quota-control value counts as false.
            Boolean isquotacontrol = materialmftInfo.get("isquotacontrol") == null
                    ? false : materialmftInfo.getBoolean("isquotacontrol");
            if (isquotacontrol) {
                stockEntry.set("overissuecontrl", "B");
                stockEntry.set("issinhighlimit", materialmftInfo.get("issinhighlimit"));
                // Upper issue quantity = demandqty × (1 + high limit / 100); the division keeps 4
                // decimals with rounding mode 4 (HALF_UP), e.g. demand 50 with a 10 limit gives 50
                // × 1.1000 = 55.0000.
                stockEntry.set("extraratioqty",
                        stockEntry.getBigDecimal("demandqty").multiply(
                                (BigDecimal.ONE.add(materialmftInfo.getBigDecimal("issinhighlimit")
                                        .divide(BigDecimal.valueOf(100), 4, 4)))));
                stockEntry.set("issinlowlimit", materialmftInfo.get("issinlowlimit"));
                // Lower quantity = demandqty × (1 − low limit / 100), e.g. demand 50 with a 5
                // limit gives 47.5000.
                stockEntry.set("lackraitioqty", stockEntry.getBigDecimal("demandqty").multiply(
                        BigDecimal.ONE.subtract(materialmftInfo.getBigDecimal("issinlowlimit")
                                .divide(BigDecimal.valueOf(100), 4, 4))));
            } else {
                // Without quota control both issue limits equal the demand quantity.
                stockEntry.set("overissuecontrl", "A");
                stockEntry.set("extraratioqty", stockEntry.get("demandqty"));
                stockEntry.set("lackraitioqty", stockEntry.get("demandqty"));
            }

            stockEntry.set("bomentryid", 0L);

            // Sendable and unissued quantities are derived only after demand and issue limits are
            // on the entry.
            stockEntry.set("cansendqty",MPDMMftGenStocksUtils.aculCanSendQty(stockEntry));
            stockEntry.set("unissueqty",MPDMMftGenStocksUtils.aculUnSendQty(stockEntry));
            stockEntry.set("sourcetype", "F");

            // Recipe-row warehouse and owner values are applied first; when the transaction
            // product's material source is "B", the manufacturing-info values then overwrite them.
            setStockEntryByProgrameInfoExPandWarehouse(stockEntry, groupRow, orderEntry, baseData, orgId);
            if ("B".equals(materialsource)) {
                CreateStockUtils.setStockEntryByMftInfoExPandWarehouse(stockEntry, materialmftInfo, orderEntry, baseData, orgId);
            }

            // 跳层逻辑处理
            if (hasProperties(stockEntry, "isjumplevel")) {
                logger.info("--createAndSetStockEntry 跳层逻辑处理--");
                stockEntry.set("isjumplevel", groupRow.get("entryisjumplevel"));
                if (stockEntry.getBoolean("isjumplevel")) {
                    stockEntry.set("issuemode", "C");
                }
            }

            // 相关不取值字段处理
            if (hasProperties(stockEntry, "pstockentryid")) {
                stockEntry.set("pstockentryid", 0L);
            }

            // isbackflush was set from the recipe row, possibly adjusted; the backflush time is
            // kept only when it equals "B".
            if ("B".equals(stockEntry.get("isbackflush"))) {
                stockEntry.set("backflushtime", backflushtime);
            } else {
                stockEntry.set("backflushtime", null);
            }

            // 替代料标志
            stockEntry.set("useratio", 0);
            stockEntry.set("pid", 1L);
            if (!groupRow.getBoolean("entryisreplace")) {
                stockEntry.set("useratio", 100);
                stockEntry.set("pid", 0L);
            }
            stockEntry.set("entryisreplace", groupRow.get("entryisreplace"));
            stockEntry.set("priority", groupRow.get("reppriority"));
            stockEntry.set("ismainreplace", groupRow.get("entryisreplaceplanmm"));
            stockEntry.set("replaceplan", groupRow.get("entryreplaceplan"));
            stockEntry.set("replacestra", groupRow.get("entryreplacestra"));
            stockEntry.set("newreplacegroupid", groupRow.get("entryreplacegroup"));
            stockEntry.set("entrybyratio", groupRow.get("entrybyratio"));
            stockEntry.set("replaceratio", groupRow.get("entryreplaceratio"));
            stockEntry.set("repbynum", groupRow.get("entryrepbynum"));
            stockEntry.set("grouprepclass", groupRow.getString("entrygrouprepclass"));
            stockEntry.set("kittingrepclass", groupRow.getString("entrykittingrepclass"));
            stockEntry.set("replacemethod",groupRow.getString("entryreplacemethod"));

            // 补充工序字段的赋值
            String proentryIdStr = groupRow.getString("proentryid");
            if (StringUtils.isNotEmpty(proentryIdStr) && CollectionUtils.isNotEmpty(entryEntity)) {
                Optional<DynamicObject> optional = entryEntity.stream().filter(x -> proentryIdStr.equals(String.valueOf(x.getPkValue()))).findFirst();
                if (optional.isPresent()) {
                    DynamicObject entryRow = optional.get();
                    stockEntry.set("oprno", entryRow.get("processno"));
                    stockEntry.set("workprocedureid", entryRow.get("prostatge"));
                    stockEntry.set("operationdesc", entryRow.get("prostatgedesc"));
                }
            }
            logger.info("--createAndSetStockEntry out--");
            return "0";
        } else {
            // Returns the master material's "number,name"; the caller gathers these into the error
            // message.
            DynamicObject material = MaterialQueryHelper.getDataCacheByID(masterid);
            logger.info("找不到物料生产信息：:" + material.getPkValue().toString());
            return material.getString("number") + "," + material.getString("name");
        }
    }

    /**
     * Accepts the order entry reference as a DynamicObject or a raw id; returns 0 when it is
     * absent, and NumberUtils.toLong also gives 0 for a non-numeric id.
     */
    private static Long getOrderEntryIdByStock(final DynamicObject saveBomStock) {
        Object orderEntryObj = saveBomStock.get("orderentryid");
        if (orderEntryObj != null) {
            Object newObj = orderEntryObj instanceof DynamicObject ? ((DynamicObject) orderEntryObj).getPkValue() : orderEntryObj;
            return NumberUtils.toLong(newObj.toString());
        }
        return 0L;
    }
    
    /**
     * 按配方组件分录设置组件清单的发料、倒冲、仓库及货主等信息
     * @param stockEntry
     * @param programmeRow
     * @param orderEntry
     * @param baseData
     * @param orgId
     */
    public static void setStockEntryByProgrameInfoExPandWarehouse(final DynamicObject stockEntry, final DynamicObject programmeRow,
                                                            final DynamicObject orderEntry, final OrderBaseData baseData, final Long orgId) {
        // A null recipe row only logs and leaves the entry as it is; otherwise issue mode, stock
        // allocation, backflush, return org, warehouse and location, owner, supplier, warehouse,
        // location and auxiliary property are copied from the row, replacing the auxiliary
        // property set earlier.
        if (programmeRow == null) {
            logger.info("组件清单分录id对应的配方组件分录为空，" + stockEntry.getLong("id"));
            return;
        }

        // 发料模式
        String issuemodestr = MPDMMftGenStocksUtils.getIssuemode(programmeRow.get("entryissuemode"));
        stockEntry.set("issuemode", issuemodestr);
        //  是否库存分配类物料
        stockEntry.set("isstockallot", programmeRow.get("entryisstockalloc"));
        // 是否倒冲
        Object isbackflush = programmeRow.get("entryisbackflush");
        // The recipe row's backflush flag is recomputed through CreateStockUtils only when that
        // helper reports the entry needs it for this org.
        Boolean needIsbackflushChange = CreateStockUtils.isNeedIsbackflushChange(stockEntry, orgId);
        if (needIsbackflushChange) {
            isbackflush = CreateStockUtils.getIsbackflush(isbackflush, stockEntry, baseData, orderEntry, orgId);
        }
        stockEntry.set("isbackflush", isbackflush);

        //  子物料退料组织
        stockEntry.set("outorgunitid", programmeRow.get("entryoutorg"));
        //  子物料退料仓库
        stockEntry.set("outwarehouseid", programmeRow.get("entryoutwarehouse"));
        //   退料货位
        stockEntry.set("outlocation", programmeRow.get("entryoutlocation"));
        // 货主类型
        stockEntry.set("supplymode", programmeRow.get("entryownertype"));
        //   供应商
        stockEntry.set("supplierid", programmeRow.get("entryowner"));
        //   货主组织
        stockEntry.set("supplyorgid", programmeRow.get("entrysupplyorg"));
        //   子物料领料仓
        stockEntry.set("warehouseid", programmeRow.get("entrywarehouse"));
        //   字表货位
        stockEntry.set("location", programmeRow.get("entrylocation"));
        //   辅助属性
        stockEntry.set("childauxpropertyid", programmeRow.get("entryauxproperty"));
    }


    /**
     * Returns null when the recipe row has no material (id 0), else whatever baseData holds for
     * the org and master id, which may also be null.
     */
    private static DynamicObject getMaterialMftFromProgramme(final DynamicObject programmeEntry,
                                                             final OrderBaseData baseData,
                                                             final Long orgId) {
        Long masterid = getMaterialId(programmeEntry);
        if (masterid == null || masterid.equals(0L)) {
            return null;
        }
        return baseData.getOrgMaterialMftInfo(orgId, masterid);
    }

    /**
     * Adds the entry's lead time in whole days, truncated by intValue, to the planned start and
     * caps the result at the planned end, e.g. start on the 1st with lead time 3.7 gives the 4th,
     * or the 3rd if the planned end is the 3rd.
     */
    private static Object getDemandDate(final Date planbegintime, final DynamicObject stockEntry, final Date planendtime) {
        BigDecimal leadtime = stockEntry.getBigDecimal("leadtime");
        Calendar c = Calendar.getInstance();
        c.setTime(planbegintime);
        if (leadtime != null) {
            c.add(Calendar.DATE, leadtime.intValue()); // 通过日历类，将计划投入时间加上提前期，得到需求日期
        }
        Date replanbegintime = c.getTime();
        if (replanbegintime == null) {
            replanbegintime = planbegintime;
        } else if (replanbegintime.after(planendtime)) {
            replanbegintime = planendtime;
        }
        return replanbegintime;
    }

    /**
     * Returns 0 rather than null when the row has no material, so callers check for both.
     */
    private static Long getMaterialId(final DynamicObject programmeEntry) {
        DynamicObject entrymaterial = programmeEntry.getDynamicObject("entrymaterial");
        if (entrymaterial == null) {
            return 0L;
        }
        return entrymaterial.getLong("masterid");
    }

    /**
     * Tests whether the entry's entity type defines the property, so set calls are skipped on
     * entities that lack it.
     */
    private static boolean hasProperties(final DynamicObject data, final String propertiesNumber) {
        return data.getDataEntityType().getProperties().containsKey(propertiesNumber);
    }

    /**
     * Wraps each label in 【】 and joins them with commas, e.g. ["01,X", "02,Y"] becomes
     * 【01,X】,【02,Y】; an empty list leaves the builder empty.
     */
    private static void appendErrInfo(List<String> materialNameList, StringBuilder materialName) {
        if (!materialNameList.isEmpty()) {
            if (materialNameList.size() == 1) {
                materialName.append("【");
                materialName.append(materialNameList.get(0));
                materialName.append("】");
            } else if (materialNameList.size() > 1) {
                for (int i = 0; i < materialNameList.size(); i++) {
                    if (i == materialNameList.size() - 1) {
                        materialName.append("【");
                        materialName.append(materialNameList.get(i));
                        materialName.append("】");
                    } else {
                        materialName.append("【");
                        materialName.append(materialNameList.get(i));
                        materialName.append("】");
                        materialName.append(",");
                    }
                }
            }
        }
    }

    /**
     * For "pm_om_purorderbill" orders the org name comes from the entry's request org; for other
     * orders it comes from the order's org.
     */
    private static void appendErrInfoOrder(StringBuilder materialName, DynamicObject orderEntry, DynamicObject order, StringBuilder errInfo) {
        String orderName = order.getDataEntityType().getName();
        String mtfOrgName = "";
        if ("pm_om_purorderbill".equals(orderName)) {
            mtfOrgName = orderEntry.getDynamicObject("entryreqorg").getString("name");
        } else {
            mtfOrgName = order.getDynamicObject("org").getString("name");
        }
        errInfo.append(String.format(ResManager.loadKDString(
                "组织“%1$s”上不存在配方组件分录中“组件”为%2$s可用的物料生产信息。",
                "ProgrameOperateStockUtils_2",
                "bd-mpdm-common", new Object[0]),
                mtfOrgName, materialName));

    }

    /**
     * Returns false for null; otherwise true only when showjump is set and the feed code is "A".
     * For "mpdm_transactout" types that code is read from feedtype, for others from
     * stockmaterials, and the type is reloaded from cache when either needed property is not
     * loaded.
     */
    public static boolean isShowJump(DynamicObject transactionType) {
        if (transactionType == null) {
            return false;
        }

        String stockmaterials = "";
        if (isWWTransactionType(transactionType)) {
            if (!transactionType.containsProperty("feedtype") || !transactionType.containsProperty("showjump")) {
                transactionType = BusinessDataServiceHelper.loadSingleFromCache(transactionType.getPkValue(), transactionType.getDataEntityType().getName());
            }
            stockmaterials = transactionType.getString("feedtype");
        } else {
            if (!transactionType.containsProperty("stockmaterials") || !transactionType.containsProperty("showjump")) {
                transactionType = TransactionTypeQueryHelper.getDataCacheByID(transactionType.getPkValue());
            }
            stockmaterials = transactionType.getString("stockmaterials");
        }
        return transactionType.getBoolean("showjump")
                && "A".equals(stockmaterials);
    }

    /**
     * Matches the entity type name case-insensitively.
     */
    private static boolean isWWTransactionType(DynamicObject transactionType) {
        return "mpdm_transactout".equalsIgnoreCase(transactionType.getDataEntityType().getName());
    }

}
