/*
 * Builds, pushes, saves, updates and deletes stock lists (component or material lists) derived
 * from manufacturing orders, for order operation plugins and for an event-driven batch path. In
 * the operation path, beforeExeData fills caller-owned save, update and delete collections from
 * CreateStockUtils.getStocks and drops orders that have errors. updateStock then copies order bill
 * numbers onto those lists at the end of the transaction, and handleStock deletes, creates (by
 * push conversion or by direct save) and updates them in that order. genStockByEvent runs the same
 * stages in one call for orders loaded by bill number, and sendEventGenStock splits bill numbers
 * into batches of event messages that lead to it. The other methods are validation, lock lookup,
 * query and id-string helpers.
 */
package kd.bd.mpdm.common.mftorder.utils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.business.ReplaceByQtyClient;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class OrderOpUtils {
    /**
     * Static logger used by compareStock; the other methods log through a logger passed in by the
     * caller or one they create themselves.
     */
    private static Log log = LogFactory.getLog(OrderOpUtils.class);

    /**
     * Private constructor so the class is never instantiated; every member is static.
     */
    private OrderOpUtils() {
    }

    //e.getDataEntities():需要处理的数据的集合(包含校验失败的数据)
    //e.getValidExtDataEntities():需要处理的有效数据的集合
    public static void beforeExeData(BeforeOperationArgs e, List<DynamicObject> savedataEntities, List<DynamicObject> updatedataEntities, Set<Long> deleteStockIds, Log logger, String stockname, OperationResult op) {
        // The entity type and DB route come from the first data entity, so the call expects at
        // least one entity in the operation.
        DynamicObject[] objs = e.getDataEntities();
        IDataEntityType type = e.getDataEntities()[0].getDataEntityType();
        DBRoute rt = new DBRoute(type.getDBRouteKey());
        SequenceReader seqReader = new SequenceReader(rt);
        // Assigns primary keys from the route's sequence to all entities, including ones that
        // failed validation, so each order has an id before save; the generated stock lists refer
        // to orders by this id in "orderid", and the error map below is keyed by it.
        seqReader.autoSetPrimaryKey(objs, type);
        List<ExtendedDataEntity> dataEntities = e.getValidExtDataEntities();
        // Collects the entities that pass the stock-generation check; it replaces the operation's
        // valid entity list at the end.
        List<ExtendedDataEntity> passedDataEntitys = new ArrayList<>(dataEntities.size());
        List<DynamicObject> orderList = new ArrayList<>(dataEntities.size());
        for (ExtendedDataEntity dataEntity : e.getValidExtDataEntities()) {
            orderList.add(dataEntity.getDataEntity());
        }
        // In "save" mode, getStocks yields the lists to insert, the lists to update, the ids to
        // delete and a map of error text per order pk, all computed from the valid orders only.
        OrderBaseData baseData = CreateStockUtils.getStocks(orderList, "save", stockname);
        savedataEntities.addAll(baseData.getSaveStocks());
        updatedataEntities.addAll(baseData.getUpdateStocks());
        //根据工单分录ID获取删除的组件清单ID
        deleteStockIds.addAll(baseData.getDeleteOrderEntryIds());
        Map<Long, String> orderErrInfoMap = baseData.getOrderErrInfoMap();
        for (ExtendedDataEntity dataEntity : e.getValidExtDataEntities()) {
            DynamicObject obj = dataEntity.getDataEntity();
            // The cast assumes order primary keys are Long values, matching the map's key type.
            String err = orderErrInfoMap.get((Long) obj.getPkValue());
            if (err != null) {
                OperateErrorInfo errorInfo = new OperateErrorInfo("genOneStock", ErrorLevel.FatalError, obj.getPkValue());
                // The message is the bill number, a colon, then the error text with any leading or
                // trailing brackets removed; for example, error "[No BOM]" on order "MO-001"
                // becomes "MO-001:No BOM".
                errorInfo.setMessage(obj.getString("billno") + ":" + StringUtils.strip(err, "[]"));
                errorInfo.setTitle(ResManager.loadKDString("生成组件清单","OrderOpUtils_0","bd-mpdm-common",new Object[0]));
                op.getAllErrorInfo().add(errorInfo);
                //获取组件清单
                List<DynamicObject> removeStocks = new ArrayList<>(16);
                // Stock lists that belong to a failed order are found by comparing their "orderid"
                // string with the order pk as a string, so nothing is created for an order that
                // will not be processed.
                for (DynamicObject stock : savedataEntities) {
                    String orderId = stock.getString("orderid");
                    if (orderId.equals(obj.getPkValue().toString())) {
                        removeStocks.add(stock);
                    }
                }
                //移除
                if (!removeStocks.isEmpty()) {
                    savedataEntities.removeAll(removeStocks);
                }
            } else {
                // Orders without an entry in the error map pass on to the rest of the operation.
                passedDataEntitys.add(dataEntity);
            }
        }
        // If every valid order failed, the whole operation is cancelled with a validation-failed
        // message; otherwise the valid list is cleared and refilled so later plugin stages only
        // see the passing orders.
        if (passedDataEntitys.isEmpty()) {
            //流程终止
            e.cancel = true;
            e.setCancelMessage(ResManager.loadKDString("校验失败","OrderOpUtils_1","bd-mpdm-common",new Object[0]));
        } else {
            e.getValidExtDataEntities().clear();
            e.getValidExtDataEntities().addAll(passedDataEntitys);
        }
    }

    /**
     * Runs at the end of the operation transaction and stamps each pending save and update list
     * with its order's bill number as the order objects hold it at that point.
     */
    public static void updateStock(EndOperationTransactionArgs e, List<DynamicObject> savedataEntities, List<DynamicObject> updatedataEntities) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (!savedataEntities.isEmpty()) {
            setOrderNo(savedataEntities, dataEntities);
        }
        if (!updatedataEntities.isEmpty()) {
            setOrderNo(updatedataEntities, dataEntities);
        }
    }

    /**
     * Builds a map from order pk string to bill number, then sets "orderno" on every stock whose
     * "orderid" string has a match; stocks without a match are left unchanged, and if two orders
     * shared a pk the later one would win.
     */
    private static void setOrderNo(List<DynamicObject> savedataEntities, DynamicObject[] dataEntities) {
        Map<String, Object> cacheMap = new HashMap<>(dataEntities.length);
        for (DynamicObject order : dataEntities) {
            cacheMap.put(order.getPkValue().toString(), order.get("billno"));
        }
        for (DynamicObject saveData : savedataEntities) {
            String orderid = saveData.getString("orderid");
            if (cacheMap.containsKey(orderid)) {
                saveData.set("orderno", cacheMap.get(orderid));
            }
        }
        cacheMap.clear();
        cacheMap = null;
    }

    public static void handleStock(String stockname, List<DynamicObject> savedataEntities, List<DynamicObject> updatedataEntities, Set<Long> deleteStockIds, Log logger) {
        // Collects the ids of stock lists saved in this call, by either path, for the
        // callOrderToStock step at the end.
        Set<Long> stockIdSet = new HashSet<>(16);
        if (!deleteStockIds.isEmpty()) {
            // Deletion runs before any creation, so the ids of old lists are removed before new
            // lists for the same order entries are saved.
            MPDMMftGenStocksUtils.deleteOrderStock(deleteStockIds, stockname);
        }
        if (!savedataEntities.isEmpty()) {
            List<DynamicObject> innerStocks = new ArrayList<>(16);
            List<DynamicObject> otherStocks = new ArrayList<>(16);
            // Only for pom_mftstock and prop_mftstock are lists split by the transaction type's
            // isinnerprocess flag: inner-process lists are saved directly with link rows built
            // here, all others go through push conversion.
            if ("pom_mftstock".equals(stockname) || "prop_mftstock".equals(stockname)) {
                for (DynamicObject saveStock : savedataEntities) {
                    DynamicObject tran = saveStock.getDynamicObject("transactiontypeid");
                    if (tran != null) {
                        boolean isinnerprocess = tran.getBoolean("isinnerprocess");
                        if (isinnerprocess) {
                            innerStocks.add(saveStock);
                        } else {
                            otherStocks.add(saveStock);
                        }
                    } else {
                        otherStocks.add(saveStock);
                    }
                }
            } else {
                otherStocks.addAll(savedataEntities);
            }
            if (!otherStocks.isEmpty()) {
                toStockByBotp(otherStocks, stockname, logger, stockIdSet);
            }
            if (!innerStocks.isEmpty()) {
                // The source order entity name is resolved from the stock entity name, and its
                // tree entry table id becomes the source table of every link row built below.
                String orderName = EntityNameUtils.getEntityName(1, 0, stockname);
                TableDefine targetTableDefine = EntityMetadataCache.loadTableDefine(stockname, "stockentry");
                TableDefine srcTableDefine = EntityMetadataCache.loadTableDefine(orderName, "treeentryentity");
                // Entry-level link rows live in the collection named after the stockentry entity
                // key plus "_lk"; header-level ones live in "billhead_lk". Each row records source
                // table id, source bill id (orderid) and source row id (orderentryid).
                String lkEntryKey = targetTableDefine.getEntityKey() + "_lk";
                String lkHeadKey = "billhead_lk";
                for (DynamicObject innerStock : innerStocks) {
                    DynamicObjectCollection stockEntrys = innerStock.getDynamicObjectCollection("stockentry");
                    if (stockEntrys.size() < 1) {
                        //清单没有分录时，在单据头建立与工单分录的关联
                        DynamicObjectCollection linkRows = innerStock.getDynamicObjectCollection(lkHeadKey);
                        // The header link collection is cleared first so that the list ends up
                        // with exactly one header link to its order entry.
                        linkRows.clear();
                        DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
                        linkRows.add(linkRow);
                        linkRow.set(lkHeadKey + "_stableid", srcTableDefine.getTableId());
                        linkRow.set(lkHeadKey + "_sbillid", innerStock.get("orderid"));
                        linkRow.set(lkHeadKey + "_sid", innerStock.get("orderentryid"));
                    } else {
                        for (DynamicObject targetRow : stockEntrys) {
                            DynamicObjectCollection linkRows = targetRow.getDynamicObjectCollection(lkEntryKey);
                            // Entries that already carry link rows are kept as they are; a row is
                            // added only where the collection is empty and its type is known.
                            if (linkRows.isEmpty() && linkRows.getDynamicObjectType() != null) {
                                DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
                                linkRows.add(linkRow);
                                linkRow.set(lkEntryKey + "_stableid", srcTableDefine.getTableId());
                                linkRow.set(lkEntryKey + "_sbillid", innerStock.get("orderid"));
                                linkRow.set(lkEntryKey + "_sid", innerStock.get("orderentryid"));
                            }
                        }
                    }
                }
                OperateOption create = OperateOption.create();
                //忽略权限校验
                create.setVariableValue("ishasright", "true");
                create.setVariableValue("ignorewarn", "true");//批量保存忽略警告
                // Together these options save the batch without the permission check, without
                // stopping on warnings and without interactive prompts.
                create.setVariableValue("ignoreinteraction", "true");
                OperationResult saveOperate = SaveServiceHelper.saveOperate(stockname, innerStocks.toArray(new DynamicObject[innerStocks.size()]), create);
                // A failed save throws, which stops the remaining steps (updates and
                // callOrderToStock); the message uses material-list wording for prop_mftstock and
                // component-list wording otherwise, filled with getErrDetail's text.
                if (!saveOperate.isSuccess()) {
                    String errormsg = ResManager.loadKDString("操作失败，保存组件清单异常：%1$s","OrderOpUtils_8","bd-mpdm-common",new Object[0]);
                    if ("prop_mftstock".equals(stockname)) {
                        errormsg = ResManager.loadKDString("操作失败，保存用料清单异常：%1$s","OrderOpUtils_18","bd-mpdm-common",new Object[0]);
                    }
                    throw new KDBizException(new ErrorCode("AutoGenerateStock3", String.format(errormsg,getErrDetail(saveOperate))),new Object[0]);
                }
                // Adds the ids of the lists just saved to the shared id set.
                StockOpUtils.addStockIdToSet(stockIdSet, saveOperate);
            }
        }
        if (!updatedataEntities.isEmpty()) {
            long start = System.currentTimeMillis();
            // The elapsed milliseconds of the update are logged as a bare number.
            updateBill(updatedataEntities);
            long end = System.currentTimeMillis() - start;
            logger.info("" + end);
        }
        // Called even when no list was saved or updated, with whatever the update list and id set
        // hold.
        StockOpUtils.callOrderToStock(stockname, updatedataEntities, stockIdSet);
    }

    /**
     * Writes changed stock lists, but first throws if any of them in status "A" has a record in
     * bos_datalock, naming their bill numbers; in that case nothing is written. Lists in other
     * statuses, or without a billstatus property, are not lock-checked.
     */
    public static void updateBill(List<DynamicObject> updatedataEntities) {
        //判断当前数据是否正在被其他人编辑
        Map<String, DynamicObject> stockMap = new HashMap<>(16);
        List<String> stockId = new ArrayList<>(16);
        for (DynamicObject updatedataEntitie : updatedataEntities) {
            if (updatedataEntitie.containsProperty("billstatus")) {
                if ("A".equals(updatedataEntitie.getString("billstatus"))) {
                    stockId.add(updatedataEntitie.getPkValue().toString());
                    stockMap.put(updatedataEntitie.getPkValue().toString(), updatedataEntitie);
                }
            }
        }

        List<String> stockLockIdList = getStockLock(stockId);
        if (!stockLockIdList.isEmpty()) {
            List<String> errno = new ArrayList<>(stockLockIdList.size());
            for (String stockLockId : stockLockIdList) {
                DynamicObject stock = stockMap.get(stockLockId);
                errno.add(stock.getString("billno"));
            }
            throw new KDBizException(new ErrorCode("AutoGenerateStock4", String.format(ResManager.loadKDString(
                    "下游单据：%1$s正在被编辑或操作。","OrderOpUtils_10","bd-mpdm-common",new Object[0]),errno.toString())),new Object[0]);
        }
        // Quantities are adjusted through ReplaceByQtyClient before the write, so the adjusted
        // values are what the direct update stores.
        ReplaceByQtyClient.replaceQtyByDiff(updatedataEntities);
        // This is a direct data update, not a save operation, so save validators and plugins of
        // the stock entity do not run for these lists.
        SaveServiceHelper.update(updatedataEntities.toArray(new DynamicObject[updatedataEntities.size()]));
    }

    /**
     * Generates target stock lists by push conversion from the order entries behind the given
     * precomputed lists, overwrites each target with its precomputed list in compareStock, saves
     * them and records the saved ids.
     */
    private static void toStockByBotp(List<DynamicObject> saveEntities, String stockname, Log logger, Set<Long> stockIdSet) {
        // Maps order entry id string to its precomputed list so each pushed target can be matched
        // back; a second list with the same entry id replaces the first.
        Map<String, DynamicObject> stockMap = new HashMap<>(16);
        String orderName = EntityNameUtils.getEntityName(1, 0, stockname);
        PushArgs pushArgs = new PushArgs();
        pushArgs.setTargetEntityNumber(stockname);
        pushArgs.setHasRight(true);
        // The conversion rule id is resolved from the stock entity name in the same way as the
        // source order entity name.
        String ruleid = EntityNameUtils.getEntityName(1, 6, stockname);
        pushArgs.setRuleId(ruleid);
        logger.info("下推组件清单单ruleid:" + ruleid);
        // A conversion report is built so that a failure can be turned into message text by
        // getErrByRes.
        pushArgs.setBuildConvReport(true);
        pushArgs.setSourceEntityNumber(orderName);
        List<ListSelectedRow> needPushRows = new ArrayList<>(16);
        for (DynamicObject obj : saveEntities) {
            // Each selected row points at one order entry: bill pk from "orderid", entry pk from
            // "orderentryid"; both must be numeric strings or parsing throws. The entry key is
            // "treeentryentity", except "billentry" for om_componentlist.
            ListSelectedRow srcBill1 = new ListSelectedRow(Long.parseLong(obj.getString("orderid")));
            srcBill1.setEntryEntityKey("treeentryentity");
            if (stockname.equals("om_componentlist")) {
                srcBill1.setEntryEntityKey("billentry");
            }
            srcBill1.setEntryPrimaryKeyValue(Long.parseLong(obj.getString("orderentryid")));
            needPushRows.add(srcBill1);
            stockMap.put(obj.getString("orderentryid"), obj);
        }
        pushArgs.setSelectedRows(needPushRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(stockname);
        // A failed push is logged and rethrown as a business exception with the same error text.
        if (!pushResult.isSuccess()) {
            logger.info("下推组件清单单失败:" + MPDMMftGenStocksUtils.getErrByRes(pushResult));
            throw new KDBizException(new ErrorCode("AutoGenerateStock", MPDMMftGenStocksUtils.getErrByRes(pushResult)), new Object[0]);
        }
        // Target objects are loaded with their referenced data filled in for the stock entity
        // type.
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        // No targets means the conversion rule produced nothing, which is treated as an error with
        // list-type specific wording.
        if (targetBillObjs.isEmpty()) {
            String errormsg = ResManager.loadKDString("组件清单未生成，请检查工单生成组件清单的转换规则。","OrderOpUtils_3","bd-mpdm-common",new Object[0]);
            if ("prop_mftstock".equals(stockname)) {
                errormsg = ResManager.loadKDString("用料清单未生成，请检查工单生成用料清单的转换规则。","OrderOpUtils_13","bd-mpdm-common",new Object[0]);
            }

            throw new KDBizException(new ErrorCode("AutoGenerateStock1", errormsg), new Object[0]);
        }
        for (DynamicObject targetBillObj : targetBillObjs) {
            // Every target must carry the order entry reference, since its pk string is the key
            // into the precomputed map; a target without it aborts the whole batch.
            DynamicObject orderEntryDym = targetBillObj.getDynamicObject("orderentryid");
            if (orderEntryDym == null) {
                String errormsg = ResManager.loadKDString("组件清单上的工单分录ID信息为空，请检查工单生成组件清单的转换规则。","OrderOpUtils_4","bd-mpdm-common",new Object[0]);
                if ("prop_mftstock".equals(stockname)) {
                    errormsg = ResManager.loadKDString("用料清单上的工单分录ID信息为空，请检查工单生成用料清单的转换规则。","OrderOpUtils_14","bd-mpdm-common",new Object[0]);
                }

                throw new KDBizException(new ErrorCode("AutoGenerateStock2", errormsg), new Object[0]);
            }
            // A target whose entry id has no precomputed list is passed with null and left as
            // conversion produced it.
            compareStock(stockMap.get(orderEntryDym.getPkValue().toString()), targetBillObj, stockname);
            // For material lists the programme pk chosen by conversion is only logged.
            if ("prop_mftstock".equals(stockname)) {
                DynamicObject programme = targetBillObj.getDynamicObject("programme");
                if (programme != null) {
                    logger.info("programme---" + programme.getPkValue());
                }
            }
        }
        OperateOption create = OperateOption.create();
        //忽略权限校验
        create.setVariableValue("ishasright", "true");
        create.setVariableValue("ignorewarn", "true");//批量保存忽略警告
        create.setVariableValue("ignoreinteraction", "true");
        // Unlike the inner-process save in handleStock, this save also sets "ordersave" to "1".
        create.setVariableValue("ordersave", "1");
        OperationResult saveOperate = SaveServiceHelper.saveOperate(stockname, targetBillObjs.toArray(new DynamicObject[targetBillObjs.size()]), create);
        // Same failure handling as the inner-process save: throw with the combined operation
        // messages.
        if (!saveOperate.isSuccess()) {
            String errormsg = ResManager.loadKDString("操作失败，保存组件清单异常：%1$s","OrderOpUtils_8","bd-mpdm-common",new Object[0]);
            if ("prop_mftstock".equals(stockname)) {
                errormsg = ResManager.loadKDString("操作失败，保存用料清单异常：%1$s","OrderOpUtils_18","bd-mpdm-common",new Object[0]);
            }

            throw new KDBizException(new ErrorCode("AutoGenerateStock3", String.format(errormsg,getErrDetail(saveOperate))),new Object[0]);
        }
        StockOpUtils.addStockIdToSet(stockIdSet, saveOperate);
    }

    /**
     * 用已生成的清单数据（分录及表头字段）覆盖下推得到的目标清单。
     */
    private static void compareStock(DynamicObject stock, DynamicObject targetBillObj, String stockname) {
        // Without a precomputed list there is nothing to copy, so the target keeps its converted
        // data.
        if (stock == null) {
            return;
        }
        String orderName = EntityNameUtils.getEntityName(1, 0, stockname);
        // Here the source table id is the order's header table (entity name used as both entity
        // and table key), not its tree entry table used for links in handleStock.
        TableDefine srcTableDefine = EntityMetadataCache.loadTableDefine(orderName, orderName);
        DynamicObjectCollection collection = targetBillObj.getDynamicObjectCollection("stockentry");
        DynamicObjectCollection stockCol = (stock.getDynamicObjectCollection("stockentry"));
        // The converted entries are discarded and replaced by the precomputed entry rows, so the
        // saved list has exactly the precomputed entries.
        collection.clear();
        for (int i = 0; i < stockCol.size(); i++) {
            DynamicObjectCollection linkRows = ((DynamicObject) stockCol.get(i)).getDynamicObjectCollection("stockentry_lk");
            // A precomputed entry without a link gets one pointing at its order and order entry;
            // entries that already have links keep them unchanged.
            if (linkRows.isEmpty()) {
                DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
                linkRow.set("stockentry_lk_stableid", srcTableDefine.getTableId());
                linkRow.set("stockentry_lk_sbillid", stock.get("orderid"));
                linkRow.set("stockentry_lk_sid", stock.get("orderentryid"));
                log.info("---_stableid--" + srcTableDefine.getTableId() + "--_sid分录id---" + stock.get("orderentryid") + "----_sbillid--" + stock.get("orderid"));
                linkRows.add(linkRow);
            }
            collection.add(stockCol.get(i));
        }
        // Header fields are copied from the precomputed list so the saved list shows the values it
        // was planned with rather than those set by the conversion rule.
        targetBillObj.set("orderid", stock.get("orderid"));
        targetBillObj.set("billno", stock.get("billno"));
        targetBillObj.set("productmasterid", stock.get("productmasterid"));
        targetBillObj.set("org", stock.get("org"));
        targetBillObj.set("transactiontypeid", stock.get("transactiontypeid"));
        targetBillObj.set("orderno", stock.get("orderno"));
        targetBillObj.set("productid", stock.get("productid"));
        targetBillObj.set("unitid", stock.get("unitid"));
        targetBillObj.set("mftdeptorgid", stock.get("mftdeptorgid"));
        targetBillObj.set("bomid", stock.get("bomid"));
        if (stockname.equals("om_componentlist")) {
            // For om_componentlist the BOM is replaced by the object MsBomQueryHelper returns for
            // the precomputed bomid value, overwriting the plain copy just above.
            targetBillObj.set("bomid", MsBomQueryHelper.getDataCacheByID(stock.get("bomid")));
        }
        if (stockname.equals("prop_mftstock")) {
            log.info("compareStock----programme----" + stock.get("programme"));
            // Programme and production line are copied only for material lists.
            targetBillObj.set("programme", stock.get("programme"));
            targetBillObj.set("productline", stock.get("productline"));
        }
        targetBillObj.set("replaceno", stock.get("replaceno"));
        targetBillObj.set("auxproperty", stock.get("auxproperty"));
        targetBillObj.set("qty", stock.get("qty"));
        targetBillObj.set("baseqty", stock.get("baseqty"));
        targetBillObj.set("baseunitid", stock.get("baseunitid"));
        targetBillObj.set("billauxqty", stock.get("billauxqty"));
        targetBillObj.set("sourcebillid", stock.get("sourcebillid"));

    }

    /**
     * Joins the result's top message, if any, with every error or validation message, in order and
     * with no separator; message "Save failed" with infos "A" and "B" gives "Save failedAB".
     */
    public static String getErrDetail(OperationResult optResult) {
        StringBuilder errDetail = new StringBuilder();
        if (optResult.getMessage() != null) {
            errDetail.append(optResult.getMessage());
        }
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage());
        }
        return errDetail.toString();
    }

    /**
     * Returns the objectid of each bos_datalock record whose objectid is in the given list; an
     * object with several lock records appears several times, and an empty result means no locks
     * were found.
     */
    public static List<String> getStockLock(List<String> stockId) {
        List<String> stockLockId = new ArrayList<>(16);
        DynamicObject[] loads = BusinessDataServiceHelper.load("bos_datalock",
                "objectid,entitykey.id",
                new QFilter[]{
                        new QFilter("objectid", "in", stockId)});
        for (DynamicObject load : loads) {
            stockLockId.add(load.getString("objectid"));
        }
        return stockLockId;
    }

    /**
     * Loads orders of the given entity by id with the standard order field list and maps them by
     * pk; an empty id set returns an empty map without querying, and only the first object per pk
     * is kept.
     */
    public static Map<Long, DynamicObject> getMftOrderDataMap(Set<Long> ids, String entityid) {
        Map<Long, DynamicObject> orderMap  = new HashMap<>(20);
        if (!ids.isEmpty()) {
            DynamicObjectType entityType = EntityMetadataCache.getDataEntityType(entityid);
            String selectFields = getOrderSelectFields();
            DynamicObject[] load = BusinessDataServiceHelper.load(entityType.getName(), selectFields, new QFilter[]{new QFilter("id", "in", ids)});
            for (DynamicObject dym : load) {
                Long pkValue = (Long) (dym.getPkValue());
                if (!orderMap.containsKey(pkValue)) {
                    orderMap.put(pkValue,dym);
                }
            }
        }
        return orderMap;
    }

    /**
     * Returns null when the order passes, or the first error message found. Checks that each entry
     * BOM's type is one of the transaction type's BOM types and that a main-product entry's
     * material master matches the master of its BOM's material; bomMap must hold a loaded BOM,
     * with type and material, for each entry BOM pk.
     */
    public static String validateBOMType(ExtendedDataEntity extendedDataEntity, Map<Object, DynamicObject> bomMap){
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObject transactiontype = dataEntity.getDynamicObject("transactiontype");
        // Orders without a transaction type are not checked.
        if(transactiontype == null) {
            return null;
        }
        DynamicObjectCollection transbomtypes = transactiontype.getDynamicObjectCollection("bomtypes");
        //事务类型中没有设置BOM类型不校验
        if(CollectionUtils.isEmpty(transbomtypes)){
            return null;
        }
        List<Long> transBomTypePkValues = MulBaseDataUtils.getPkValuesByMulData(transbomtypes);
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("treeentryentity");
        for(DynamicObject dynamicObject : dynamicObjectCollection){
            DynamicObject bom = dynamicObject.getDynamicObject("bomid");
            if(bom == null){
                continue;
            }
            // The entry's BOM reference is looked up in the preloaded map, so type and material
            // come from the fully loaded BOM rather than the entry's reference.
            DynamicObject loadBOM = bomMap.get(bom.getPkValue());
            DynamicObject loadBOMType = loadBOM.getDynamicObject("type");
            // A BOM without a type passes the type check and also skips the main-product check for
            // that entry.
            if(loadBOMType == null){
                continue;
            }
            //分录BOM的类型须包含在事务类型的BOM类型中
            if(!transBomTypePkValues.contains(loadBOMType.getPkValue())){
                return String.format(ResManager.loadKDString("生产事务类型（%1$s）中的BOM类型与分录BOM（%2$s）的类型不一致，请修改。","OrderOpUtils_6","bd-mpdm-common",new Object[0]),transactiontype.getString("name"),bom.getString("number"));
            }
            // Only entries with product type "C" get the material check; entries missing material
            // or master data on either side are skipped.
            String producttype = dynamicObject.getString("producttype");
            //C主产品
            if(StringUtils.equals("C",producttype)){
                DynamicObject mftmaterial = dynamicObject.getDynamicObject("material");
                if(mftmaterial == null){
                    continue;
                }
                DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
                if(bdmaterial == null){
                    continue;
                }
                String materialName = bdmaterial.getString("number");
                String bomName = bom.getString("number");
                DynamicObject mftMaterialBom = loadBOM.getDynamicObject("material");
                if(mftMaterialBom == null){
                    continue;
                }
                DynamicObject bdmaterialbom = mftMaterialBom.getDynamicObject("masterid");
                // When the BOM's material reference lacks its master, the material manufacturing
                // info is fetched from MaterialMftQueryHelper's cache by the material pk to obtain
                // it.
                if(bdmaterialbom == null){
                    DynamicObject mftInfo = MaterialMftQueryHelper.getDataCacheByID(mftMaterialBom.getPkValue());
                    bdmaterialbom = mftInfo.getDynamicObject("masterid");
                }
                // Masters are compared by pk; a BOM made for a different master material yields
                // the relation error for that BOM and material number.
                if(!bdmaterialbom.getPkValue().equals(bdmaterial.getPkValue())){
                    return String.format(ResManager.loadKDString("主物料BOM“%1$s”与物料“%2$s”无关联关系。","OrderOpUtils_11","bd-mpdm-common",new Object[0]),bomName,materialName);
                }
            }
        }
        return null;
    }

    /**
     * 根据工单分录查询工单分录关联的组件清单标识
     * @param orderEntryIDList 工单分录id集合
     * @param keyEntity 组件清单表单标识
     */
    public static List<Long> queryStockIdByOrderEntrys(List<Object> orderEntryIDList, String keyEntity) {
        // Returns the "id" of every record of the given entity whose "orderentryid" is in the
        // list, in the order the data set yields them.
        List<Long> stockIDList = new ArrayList<>(16);
        QFilter qfilter = new QFilter("orderentryid", "in", orderEntryIDList);
        // Try-with-resources closes the data set even if reading a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-OrderOpUtils-queryStockIdByOrderEntrys",
                keyEntity, "id", new QFilter[]{qfilter}, "")) {
            while (ds.hasNext()) {
                Row dsRow = ds.next();
                stockIDList.add(dsRow.getLong("id"));
            }
        }
        return stockIDList;
    }

    /**
     * 根据工单分录查询对应工序的标识
     * @param orderEntryIDList 工单分录id集合
     * @param keyEntity 查询的表单标识
     */
    public static List<Long> queryManuTechIdByOrderEntrys(List<Object> orderEntryIDList, String keyEntity) {
        List<Long> technicsIDList = new ArrayList<>(16);
        // Matches the given order entry ids against the "mftentryseq" field of the queried entity.
        QFilter qfilter = new QFilter("mftentryseq", "in", orderEntryIDList);
        try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-OrderOpUtils-queryManuTechIdByOrderEntrys",
                keyEntity, "id", new QFilter[]{qfilter}, "")) {
            while (ds.hasNext()) {
                Row dsRow = ds.next();
                technicsIDList.add(dsRow.getLong("id"));
            }
        }
        return technicsIDList;
    }

    /**
     * List<Long> 转换为分号分隔的String
     *
     * @param lists id集合
     * @return String的id集合
     */
    public static String listToString(List<Long> lists) {
        // For [1, 2, 3] the result is "1;2;3"; an empty list gives an empty string and a single id
        // gets no separator.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lists.size(); i++) {
            sb.append(lists.get(i));
            if (i != lists.size() - 1) {
                sb.append(CHAR_S);
            }
        }
        return sb.toString();
    }

    /**
     * 分号分隔的String转换为List
     *
     * @param ids String的id集合
     * @return List<Long> id集合
     */
    public static List<Long> stringToList(String ids) {
        // Null or empty input gives Collections.emptyList, which is immutable, so callers must not
        // add to the result.
        if (kd.bos.util.StringUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }
        // "1;2;3" gives [1, 2, 3]; split drops trailing empty parts, so "1;2;" gives [1, 2], while
        // an empty part elsewhere or a non-numeric part makes parseLong throw.
        String[] idArray = ids.split(CHAR_S);
        List<Long> lists = new ArrayList<>(idArray.length);
        for (String idString : idArray) {
            lists.add(Long.parseLong(idString));
        }
        return lists;
    }

    /***
     * 判断生成组件清单是否异步执行
     */
    public static boolean isGenStockByEvent(String stockname,int billCount) {
        // True only for pom_mftstock and only when the order count exceeds the configured
        // threshold; every other stock entity is always generated synchronously.
        boolean flag = false;
        if(stockname.equals("pom_mftstock") && isEvtGenStock(billCount))
            flag = true;
        return flag;
    }

    private static boolean isEvtGenStock(int billCount) {
        boolean flag = false;
        // The threshold is a bill parameter of pom_mftorder; zero or less turns event generation
        // off, and with a threshold of 100, 150 orders give true while exactly 100 give false.
        int evtgenstockmax = (int)SystemParamServiceHelper.getBillParameter("pom_mftorder", "evtgenstockmax");
        if(evtgenstockmax > 0 && billCount > evtgenstockmax)
            flag = true;
        return  flag;
    }

    private static int getEvtGenStockBatch() {
       // Batch size per event message, read from the same pom_mftorder bill parameters.
       return (int)SystemParamServiceHelper.getBillParameter("pom_mftorder", "evtgenstockbatch");
    }

    /**
     * Sends the bill numbers as genStockEvent messages of at most evtGenStockBatch numbers each;
     * with batch 50 and 120 numbers, three messages carry 50, 50 and 20.
     */
    public static void sendEventGenStock(Set<String> orderNos) {
        int evtGenStockBatch = getEvtGenStockBatch();
        int count = 0;
        Set<String> billNos = new HashSet<>(16);
        Map<String,Object> calparam = new HashMap<>(16);
        for (String order : orderNos) {
            billNos.add(order);
            count ++;
            // The count is raised before the check, so a batch size of zero or less never matches
            // and all numbers go out in the single message after the loop.
            if(count == evtGenStockBatch) {
                calparam.put("billNos",billNos);
                calparam.put("appId","pom");
                // The JSON text is built before billNos is cleared, so clearing the shared set
                // does not change a message already sent; the payload holds the keys "billNos" and
                // "appId".
                String jsonString = JSON.toJSONString(calparam);
                EventServiceHelper.triggerEventSubscribe("pom_mftorder.genStockEvent", jsonString);
                count = 0 ;
                billNos.clear();
            }
        }
        // Sends the remainder smaller than one batch; nothing is sent for an empty input.
        if(!billNos.isEmpty()) {
            calparam.put("billNos",billNos);
            calparam.put("appId","pom");
            String jsonString = JSON.toJSONString(calparam);
            EventServiceHelper.triggerEventSubscribe("pom_mftorder.genStockEvent", jsonString);
        }
    }

    /**
     * 根据生产工单生成组件清单或用料清单
     */
    public static void genStockByEvent(Set<String> billNos,String stockname) {
        // Builds stock lists for the orders with the given bill numbers outside any operation,
        // running in one call the steps that beforeExeData, updateStock and handleStock split
        // across an operation, under a logger of its own name.
        Log log = LogFactory.getLog("kd.mmc.pom.mftoder.genStockByEvnet");
        QFilter filter = new QFilter("billno", "in",billNos);
        DynamicObject[] orders = BusinessDataServiceHelper.load("pom_mftorder",
                getOrderSelectFields(),
                filter.toArray());
        List<DynamicObject> orderList = new ArrayList<>(16);
        // A null or empty load leaves the order list empty, which is passed on to getStocks.
        if(orders != null && orders.length > 0  ) {
            for(DynamicObject bill:orders) {
                orderList.add(bill);
            }
        }
        List<DynamicObject> savedataEntities = new ArrayList<>();
        List<DynamicObject> updatedataEntities = new ArrayList<>();
        Set<Long> deleteStockIds = new HashSet<>();
        OrderBaseData baseData = CreateStockUtils.getStocks(orderList, "save", stockname);
        savedataEntities.addAll(baseData.getSaveStocks());
        updatedataEntities.addAll(baseData.getUpdateStocks());
        //根据工单分录ID获取删除的组件清单ID
        deleteStockIds.addAll(baseData.getDeleteOrderEntryIds());

        Set<Long> stockIdSet = new HashSet<>(16);
        if (!savedataEntities.isEmpty()) {
            // Bill numbers are stamped from the loaded orders before anything is written.
            setOrderNo(savedataEntities, orders);
        }
        if (!updatedataEntities.isEmpty()) {
            setOrderNo(updatedataEntities, orders);
        }
        if (!deleteStockIds.isEmpty()) {
            MPDMMftGenStocksUtils.deleteOrderStock(deleteStockIds, stockname);
        }
        if (!savedataEntities.isEmpty()) {
            List<DynamicObject> innerStocks = new ArrayList<>(16);
            List<DynamicObject> otherStocks = new ArrayList<>(16);
            // Here only pom_mftstock lists are split by the inner-process flag; every other entity
            // goes through conversion.
            if ("pom_mftstock".equals(stockname) ) {
                for (DynamicObject saveStock : savedataEntities) {
                    DynamicObject tran = saveStock.getDynamicObject("transactiontypeid");
                    if (tran != null) {
                        boolean isinnerprocess = tran.getBoolean("isinnerprocess");
                        if (isinnerprocess) {
                            innerStocks.add(saveStock);
                        } else {
                            otherStocks.add(saveStock);
                        }
                    } else {
                        otherStocks.add(saveStock);
                    }
                }
            } else {
                otherStocks.addAll(savedataEntities);
            }
            if (!otherStocks.isEmpty()) {
                toStockByBotp(otherStocks, stockname, log, stockIdSet);
            }
            if (!innerStocks.isEmpty()) {
                // Inner-process lists are saved as they are, with the same options as in
                // handleStock.
                OperateOption create = OperateOption.create();
                //忽略权限校验
                create.setVariableValue("ishasright", "true");
                create.setVariableValue("ignorewarn", "true");//批量保存忽略警告
                create.setVariableValue("ignoreinteraction", "true");
                OperationResult saveOperate = SaveServiceHelper.saveOperate(stockname, innerStocks.toArray(new DynamicObject[innerStocks.size()]), create);
                if (!saveOperate.isSuccess()) {
                    // The failure message always uses component-list wording.
                    throw new KDBizException(new ErrorCode("AutoGenerateStock3", String.format(ResManager.loadKDString("操作失败，保存组件清单异常：%1$s","OrderOpUtils_8","bd-mpdm-common",new Object[0]),getErrDetail(saveOperate))),new Object[0]);
                }
                StockOpUtils.addStockIdToSet(stockIdSet, saveOperate);
            }
        }
        if (!updatedataEntities.isEmpty()) {
            long start = System.currentTimeMillis();
            // Same lock check and timed update as in handleStock.
            updateBill(updatedataEntities);
            long end = System.currentTimeMillis() - start;
            log.info("" + end);
        }
        StockOpUtils.callOrderToStock(stockname, updatedataEntities, stockIdSet);
    }

    private static String getOrderSelectFields() {
        // The order field list loaded by getMftOrderDataMap and genStockByEvent: header fields
        // plus treeentryentity fields; a field added here is loaded by both.
        String selectFields = "isinitbill,entrustdept,billtype,id,billno,transactiontype,org,number,billstatus,treeentryentity,"
                + "treeentryentity.id,treeentryentity.planstatus,treeentryentity.taskstatus,treeentryentity.pid,treeentryentity.beginbookdate,treeentryentity.closebookdate,"
                + "treeentryentity.startworktime,treeentryentity.transmittime,treeentryentity.endworktime,treeentryentity.closetime,treeentryentity.closer,"
                + "treeentryentity.endcasetime,treeentryentity.inwardept,treeentryentity.bizstatus,treeentryentity.producttype,treeentryentity.quainwaqty,"
                + "treeentryentity.unquainwaqty,treeentryentity.scrinwaqty,treeentryentity.material,treeentryentity.unit,treeentryentity.producedept,"
                + "treeentryentity.bomid,treeentryentity.replaceno,treeentryentity.auxproperty,treeentryentity.qty,treeentryentity.baseqty,"
                + "treeentryentity.baseunit,treeentryentity.auxptyqty,treeentryentity.auxptyunit,treeentryentity.processroute,treeentryentity.materielmasterid,"
                + "treeentryentity.srcorderentryid,treeentryentity.oprentryid,treeentryentity.sourcebilltype,treeentryentity.materialspread,treeentryentity.manuversion,"
                + "treeentryentity.planbegintime,treeentryentity.planendtime,treeentryentity.lot,treeentryentity.batchno,treeentryentity.configuredcode,"
                + "treeentryentity.workcenter,treeentryentity.expendbomtime,treeentryentity.tracknumber,treeentryentity.sourceentryseq";
        return selectFields;
    }
    /**
     * Separator used by listToString and stringToList; as a split pattern ";" matches literally.
     */
    private static final String CHAR_S = ";";
}
