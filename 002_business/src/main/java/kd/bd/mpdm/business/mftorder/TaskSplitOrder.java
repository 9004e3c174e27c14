/*
 * Splits manufacturing or outsourcing work orders on a worker thread, driven by one SplitModel
 * that holds the inputs, the per-row results and the output lists. For each selected split row,
 * genSplitOrder finds the source bill and the pushed template bill and runs checkInfo. It then
 * builds the new order and, through updateSrcMftOrder, lowers the source entry quantities and
 * limits. dealData saves the new bills in one transaction, then updates the source bills and
 * generates stock, technics and split logs in a second. If that second step fails, the saved new
 * bills are deleted. It then fires the material and split-extension events and pushes the new
 * bills to the MRP service asynchronously.
 */
package kd.bd.mpdm.business.mftorder;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.helper.OrderSplitTechnicsHelper;
import kd.bd.mpdm.business.helper.split.OrderSplitHelper;
import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;
import kd.bd.mpdm.business.mftorder.validate.OrderSplitValidateService;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;

/**
 * A Runnable so the split can run off the request thread; progress, results and failures reach the
 * page only through the page cache and the shared SplitModel.
 */
public class TaskSplitOrder implements Runnable {

    private static final Log logger = LogFactory.getLog(TaskSplitOrder.class);

    /**
     * Shared state for the whole run. Most methods receive it as a parameter, but
     * matchOrderEntryInSplitBill reads this field directly, so the field must be the same model
     * passed to doTask.
     */
    private SplitModel splitModel;

    public TaskSplitOrder(SplitModel splitModel) {
        this.splitModel = splitModel;
    }

    @Override
    public void run() {
        logger.info("--kd.bd.mpdm.business.mftorder.TaskSplitOrder.run--");
        // The task runs on a pool thread, so the request context captured in the model is
        // installed here; the service, save and event calls below depend on it.
        RequestContext.copyAndSet(splitModel.getRequestContext());
        try {
            // Work orders of type pom_mftorder are handed to extension implementations registered
            // under the given key through PluginProxy. Every other order type, such as outsourcing
            // or schedule-plan orders, runs doTask here directly.
            if ("pom_mftorder".equalsIgnoreCase(splitModel.getMforder())) {
                logger.info("--kd.bd.mpdm.business.mftorder.TaskSplitOrder.run--pom_mftorder-");
                final PluginProxy<ITaskSplitOrderExt> pluginProxy =
                    PluginProxy.create(ITaskSplitOrderExt.class, "BD_MPDM_ITASKSPLITORDEREXT");
                pluginProxy.callReplaceIfPresent(
                    ext->{ext.doTask(splitModel);
                        return null;
                    }
                );
            } else {
                logger.info("--kd.bd.mpdm.business.mftorder.TaskSplitOrder.run--om_mftorder-");
                this.doTask(splitModel);
            }
        } catch (Exception e) {
            // Exceptions are not rethrown. The message is stored under "opexception" in the page
            // cache so the page can report it, and the stack trace is logged.
            PageCache pageCache = new PageCache(splitModel.getPageId());
            pageCache.put("opexception", e.toString());
            logger.error("TaskSplitOrder Exception" + ExceptionUtils.getExceptionStackTraceMessage(e));

        }
    }

    /**
     * Runs the whole split and then writes the final progress state. The caller sees the outcome
     * only through the model's result map and the page cache.
     */
    public void doTask(SplitModel splitModel) {
        logger.info("---kd.bd.mpdm.business.mftorder.TaskSplitOrder.doTask---");
        this.dealData(splitModel);
        OrderSplitHelper.setProgressBar(splitModel);

    }

    //生成并保存拆分工单，再处理库存、工艺及后续事件
    public void dealData(SplitModel splitModel) {
        // Each split row is processed in order. The rows fill the new-bill lists and update maps
        // that every later step reads, so all rows must be handled before anything is saved.
        logger.info("---kd.bd.mpdm.business.mftorder.TaskSplitOrder.dealData---");
        // genSplitOrder returns false only when a stop was requested for the page. The return then
        // leaves dealData at once, so nothing is saved and no event is fired for any row.
        for (DynamicObject splitEntry : splitModel.getSelectDynamicObjs()) {//遍历传入的拆分分录
            Boolean genSplitOrder = this.genSplitOrder(splitEntry, splitModel);
            if (genSplitOrder == false) {
                return;
            }
        }
        logger.info("---kd.bd.mpdm.business.mftorder.TaskSplitOrder.dealData-setManuVersion---");
        // Sets the manufacturing version on the new orders before they are saved, so the version
        // is part of the persisted bills.
        OrderSplitHelper.setManuVersion(splitModel.getNewPomBillList(),splitModel.getNewOrderList(),splitModel.getOrderChangeWorkCenter());
        // The new bills are saved in a transaction of their own. They are committed when this
        // block ends, independent of the stock and technics transaction that follows.
        try (TXHandle tx = TX.requiresNew("splitOrder-save")) {
            logger.info("TaskSplitOrder：newBillList size:" + splitModel.getNewPomBillList().size());
            logger.info("TaskSplitOrder：newOmBillList size:" + splitModel.getNewOmBillList().size());
            if (splitModel.getNewPomBillList().size() > 0) {

                for (DynamicObject newOrder : splitModel.getNewPomBillList()) {
                    DynamicObjectCollection entrys = newOrder.getDynamicObjectCollection("treeentryentity");
                    // Entry sequence numbers are rewritten as 1, 2, 3 in collection order, because
                    // the cloned template may carry the pushed bill's numbering. Only production
                    // orders also get their unreported quantity recalculated.
                    for (int i = 0; i < entrys.size(); i++) {
                        DynamicObject entry = entrys.get(i);
                        entry.set("seq", i + 1);
                        OrderSplitHelper.updateUnReportQty(entry);
                    }
                }
                SaveServiceHelper.save(splitModel.getNewPomBillList().toArray(new DynamicObject[splitModel.getNewPomBillList().size()]));
                logger.info("TaskSplitOrder：工单保存");

            }
            // Outsourcing orders are renumbered the same way but skip the unreported-quantity
            // update.
            if (splitModel.getNewOmBillList().size() > 0) {
                for (DynamicObject newOrder : splitModel.getNewOmBillList()) {
                    DynamicObjectCollection entrys = newOrder.getDynamicObjectCollection("treeentryentity");
                    for (int i = 0; i < entrys.size(); i++) {
                        DynamicObject entry = entrys.get(i);
                        entry.set("seq", i + 1);
                    }
                }
                SaveServiceHelper.save(splitModel.getNewOmBillList().toArray(new DynamicObject[splitModel.getNewOmBillList().size()]));
                logger.info("TaskSplitOrder：委外工单保存");
            }
        }
        // The follow-up steps run only if at least one row produced a new order entry. When every
        // row failed, no source update, stock, technics or event step runs.
        if (splitModel.getNewOrderEntryMap().size() > 0) {
            boolean issucess = true;
            // This transaction is handled by hand because the catch must mark it for rollback and
            // the finally block must still run compensation after closing it.
            TXHandle tx = TX.requiresNew("splitOrder-genstock-technics");
            try {
                // The update map is keyed by source bill primary key, so a source bill split by
                // several rows is updated once.
                Collection<DynamicObject> valueCollection = splitModel.getUpdateMap().values();
                List<DynamicObject> updateBillList = new ArrayList<>(valueCollection);
                if (updateBillList.size() > 0) {
                    splitModel.updateOrderBills(updateBillList,splitModel.getOrderEntryIdsForUpdateEndWorkTime());
                }
                if (splitModel.getOrderEntryIds().size() > 0) {
                    // The data entity cache for the tree entry type is cleared, using the first
                    // source order's entries to get the type. The stock and technics steps then
                    // read the entries just written rather than cached copies.
                    DynamicObjectCollection entryEntity = splitModel.getSrcMftOrderArr()[0].getDynamicObjectCollection("treeentryentity");
                    if (!entryEntity.isEmpty()) {
                        IDataEntityType dataEntityType = entryEntity.get(0).getDataEntityType();
                        DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
                        cacheManager.removeByDt();
                    }
                    //这里根据mps和mfg进行分支处理
                    if (StringUtils.equals("mps_scheduleplan", splitModel.getMforder())) {
                        //这里新建方法，兼容mps和mfg的情况
                        StockCulUtils.generateStockByOrderMps(splitModel.getOrderEntryIds(),
                            splitModel.getNewOrderEntryMap(), splitModel.getNewOrderMap(),
                            splitModel.getOldOrderMap(), splitModel.getManftechInfos(),splitModel);
                        // Schedule-plan sources use the MPS variants of the stock and technics
                        // generation; every other source uses the plain variants below. Both get
                        // the same maps built by packageArgsForNextStep.
                        OrderSplitTechnicsHelper.orderSpiltTechnicsBillMps(splitModel.getOrderEntryIds(),
                            splitModel.getNewOrderEntryMap(), splitModel.getNewOrderMap(),
                            splitModel.getOrderEntryMap(), splitModel.getOldOrderMap(),splitModel);
                    } else {
                        // Generates stock data for the new entries from the old and new order maps
                        // and the technics info collected during the row loop.
                        StockCulUtils.generateStockByOrder(splitModel.getOrderEntryIds(),
                            splitModel.getNewOrderEntryMap(), splitModel.getNewOrderMap(),
                            splitModel.getOldOrderMap(), splitModel.getManftechInfos(),splitModel);
                        // Splits the technics bills to match the new orders.
                        OrderSplitTechnicsHelper.orderSpiltTechnicsBill(splitModel.getOrderEntryIds(),
                            splitModel.getNewOrderEntryMap(), splitModel.getNewOrderMap(),
                            splitModel.getOrderEntryMap(), splitModel.getOldOrderMap(),splitModel);
                    }

                    // Writes the split log for both source types once stock and technics are done.
                    StockCulUtils.splitLog(splitModel.getOrderEntryIds(),
                        splitModel.getNewOrderEntryMap(), splitModel.getNewOrderMap(),
                        splitModel.getOldOrderMap(), splitModel.getSplitMap(),splitModel);
                }

            } catch (Exception e) {
                // The failure is logged, the transaction is marked for rollback and the exception
                // is rethrown. The code after the finally block is skipped, and run catches the
                // exception.
                logger.info("dealData Exception" + ExceptionUtils.getExceptionStackTraceMessage(e));
                tx.markRollback();
                issucess = false;
                throw e;
            } finally {
                logger.info("dealData finally");
                // Closing after markRollback undoes only this second transaction. The new bills
                // were already committed by the first, so they are removed below through the
                // delete operation.
                tx.close();
                if (!issucess) {
                    logger.error("TaskSplitOrder：工单回滚");
                    // The delete skips the permission check, warnings and user interaction,
                    // because no user is present on this thread to answer them.
                    OperateOption create = OperateOption.create();
                    create.setVariableValue("ishasright", "false");
                    create.setVariableValue("ignorewarn", "true");
                    create.setVariableValue("ignoreinteraction", "true");

                    if (splitModel.getNewPomBillList().size() > 0) {
                        // A failed delete is only logged with its error detail. The orphaned
                        // production orders then remain and the original exception still
                        // propagates.
                        OperationResult executeOperate = OperationServiceHelper.executeOperate("delete", "pom_mftorder", splitModel.getNewPomBillList().toArray(new DynamicObject[splitModel.getNewPomBillList().size()]), create);
                        logger.info("TaskSplitOrder：executeOperate:" + OrderOpUtils.getErrDetail(executeOperate));
                        if (!executeOperate.isSuccess()) {
                            logger.error(String.format(ResManager.loadKDString("回滚工单异常，异常原因：%1$s", "TaskSplitOrder_15", "bd-mpdm-business", new Object[0]), OrderOpUtils.getErrDetail(executeOperate)));
                        }
                    }
                    if (splitModel.getNewOmBillList().size() > 0) {
                        logger.info("TaskSplitOrder：newOmBillList size: newOmBillList.size()");

                        // Deletes the saved outsourcing orders the same way, with the same
                        // options.
                        OperationResult executeOperate = OperationServiceHelper.executeOperate("delete", "om_mftorder", splitModel.getNewOmBillList().toArray(new DynamicObject[splitModel.getNewOmBillList().size()]), create);
                        logger.info("TaskSplitOrder：executeOperate:" + OrderOpUtils.getErrDetail(executeOperate));
                        if (!executeOperate.isSuccess()) {
                            logger.error(String.format(ResManager.loadKDString("回滚工单异常，异常原因：%1$s", "TaskSplitOrder_15", "bd-mpdm-business", new Object[0]), OrderOpUtils.getErrDetail(executeOperate)));
                        }
                    }
                }
            }
            // Reached only when the second transaction succeeded, since any exception is rethrown
            // above.
            logger.info("after dealData finally");
            // The audit material event fires only when both the entry id set and the order id set
            // are non-empty. updateSrcMftOrder fills the two sets together, one pair per matched
            // source entry.
            if (!splitModel.getOrderEntryIdsForUpdate().isEmpty() && !splitModel.getOrderIdsForUpdate().isEmpty()) {
                // The event payload is a JSON object. Flags such as iscloseorder and isautocal are
                // passed as the strings "0", not as booleans.
                Map<String, Object> calparam = new HashMap<>(16);
                calparam.put("orderentryids", splitModel.getOrderEntryIdsForUpdate());
                calparam.put("orderids", splitModel.getOrderIdsForUpdate());
                calparam.put("operate", "audit");
                calparam.put("iscloseorder", "0");
                calparam.put("modetype", splitModel.getModetype());
                calparam.put("isautocal", "0");
                calparam.put("isautoflag", "0");
                String jsonString = JSON.toJSONString(calparam);
                //审核工序物料事件订阅
                EventServiceHelper.triggerEventSubscribe("auditCalMaterial", jsonString);
            }
            logger.info("after auditCalMaterial");

            // The split extension event carries only the updated source entry ids.
            if (!splitModel.getOrderEntryIdsForUpdate().isEmpty()) {
                Map<String, Object> calparam = new HashMap<>(16);
                calparam.put("orderentryids", splitModel.getOrderEntryIdsForUpdate());
                String jsonString = JSON.toJSONString(calparam);
                // 拆分拓展事件订阅
                EventServiceHelper.triggerEventSubscribe("orderSplitExpand", jsonString);
            }
            logger.info("after orderSplitExpand");

            //推送拆分数据
            ThreadPools.executeOnce("TaskSplitOrder_Operate", () -> {
                try {
                    // The new production orders are sent to the MRP net-change service on a
                    // separate thread, after both transactions. Outsourcing orders are not sent,
                    // and a failure here is only logged and does not affect the split result.
                    DispatchServiceHelper.invokeBizService("mmc", "mrp",
                            "INetChangeSynService", "synSplitManuFactureOrderRecords",
                            new Object[]{splitModel.getNewPomBillList().toArray(new DynamicObject[] {})});
                } catch (Exception ex) {
                    logger.error("synSplitManuFactureOrderRecords err" + ExceptionUtils.getExceptionStackTraceMessage(ex));
                }

            });
            logger.info("after synSplitManuFactureOrderRecords");
        }
    }

    /**
     * Merges an error into the result map under the split row's seq. An existing message has its
     * last character removed before ";" and the new text are appended. For example, "A。" plus "B"
     * becomes "A;B". A null row records nothing.
     */
    private void dealErrorResult(DynamicObject billEntryDym, Map<Integer, String> res, String errroInfo) {
        if (null != billEntryDym) {
            Integer seq = billEntryDym.getInt("seq");
            String errorInfos = res.get(seq);
            if (StringUtils.isNotBlank(errorInfos)) {
                errroInfo = errorInfos.substring(0, errorInfos.length() - 1) + ";" + errroInfo;
            }
            res.put(seq, errroInfo);
        }
    }

    //按拆分分录生成拆分工单
    private Boolean genSplitOrder(DynamicObject splitEntry, SplitModel splitModel) {

        // A stop request returns false, which ends dealData. This is the only false result.
        if (OrderSpliteService.isStop(splitModel.getPageId())) {
            return Boolean.FALSE;
        }
        long srcEntryId = splitEntry.getLong("splitmftorderentryid");
        String splitType = splitEntry.getString("splittype");
        // Finds the source bill that owns the split row's entry. If none matches, the row is
        // skipped without a result message and without advancing the progress counter.
        DynamicObject mftorderBill = OrderSplitHelper.matchOrderBill(splitModel.getSrcMftorderList(), srcEntryId, true,splitModel);
        if (null == mftorderBill) {
            return Boolean.TRUE;
        }
        // The default display name is the production work order name. It is replaced below only
        // for "O" rows and is used in the success message.
        String orderEntityName = ResManager.loadKDString("生产工单", "TaskSplitOrder_12", "bd-mpdm-business", new Object[0]);
        DynamicObject pushmftorderBill = null;
        // The pushed template bill comes from the production push list for "P" rows and from the
        // outsourcing push list for "O" rows. Any other type leaves it null.
        if ("P".equals(splitType)) {
            pushmftorderBill = OrderSplitHelper.matchOrderBill(splitModel.getPushPomBills(), srcEntryId, false,splitModel);
        } else if ("O".equals(splitType)) {
            pushmftorderBill = OrderSplitHelper.matchOrderBill(splitModel.getPushOmBills(), srcEntryId, false,splitModel);
            orderEntityName = ResManager.loadKDString("委外工单", "TaskSplitOrder_13", "bd-mpdm-business", new Object[0]);
        }

        // A missing template records a failure for this row. checkInfo returns false when any
        // message already exists for the row's seq, as long as it finds the entry, so such a row
        // normally does not go on to build a new order.
        if (null == pushmftorderBill) {
            OrderSplitHelper.setDealResult(splitEntry, splitModel.getRes(), String.format(ResManager.loadKDString("拆分分录第%1$s行执行下推时不符合条件，拆分失败。", "TaskSplitOrder_5", "bd-mpdm-business", new Object[0]), splitEntry.get("seq")));
        }

        if (null != mftorderBill && checkInfo(mftorderBill, splitModel, splitEntry)) {
            DynamicObject newMftOrderBill;
            // The template is deep-cloned so each new order gets its own copy, and the pushed bill
            // can serve later rows that match the same bill.
            DynamicObject mftorderBillForNew = (DynamicObject) OrmUtils.clone(pushmftorderBill, true, true);
            newMftOrderBill = OrderSplitHelper.createNewMftOrder(mftorderBillForNew, srcEntryId, splitEntry,splitModel,mftorderBill);
            //更新源工单数据
            updateSrcMftOrder(mftorderBill, splitModel.getRes(), splitEntry, newMftOrderBill, splitModel.getSrcEntryActSplitQtyMap());
            // A blank result for the seq means neither checkInfo nor updateSrcMftOrder recorded a
            // failure. Only then is the new order collected for saving and the source bill queued
            // for update.
            if (StringUtils.isBlank(splitModel.getRes().get(splitEntry.getInt("seq")))) {//拆分失败时跳过后续处理

                splitModel.getNewOrderList().add(newMftOrderBill);
                // The source bill is keyed by primary key, so several rows splitting the same bill
                // put one instance into the update map.
                splitModel.getUpdateMap().put(mftorderBill.getPkValue(), mftorderBill);

                // The new order is routed by its entity name. Both lists are saved and, on
                // failure, deleted under their matching entity in dealData.
                if (newMftOrderBill.getDataEntityType().getName().equals("pom_mftorder")) {
                    splitModel.getNewPomBillList().add(newMftOrderBill);
                } else if (newMftOrderBill.getDataEntityType().getName().equals("om_mftorder")) {
                    splitModel.getNewOmBillList().add(newMftOrderBill);
                }

                //准备后续步骤所需要的数据
                OrderSplitHelper.packageArgsForNextStep(srcEntryId, newMftOrderBill, mftorderBill, splitModel);
                // The success message and the picking pair check run only when a page id is
                // present.
                if (StringUtils.isNotBlank(splitModel.getPageId())) {
                    OrderSplitHelper.setDealResult(splitEntry, splitModel.getRes(), String.format(ResManager.loadKDString("单据编号为%1$s的%2$s，生成成功。", "TaskSplitOrder_14", "bd-mpdm-business", new Object[0]), newMftOrderBill.getString("billno"), orderEntityName));
                    //拆分结束后，校验配对关系
                    OrderSplitHelper.validPickingPaires(splitModel.getRes(), splitEntry, mftorderBill, splitModel.getMforderName());
                }
            }
            // The progress value uses the count before this row. For example, after the increment
            // to 5 of 8 rows, (4 * 100) / 8 stores 50.
            splitModel.dealedDataIndex++;
            if (StringUtils.isNotBlank(splitModel.getPageId())) {
                PageCache pageCache = new PageCache(splitModel.getPageId());
                pageCache.put("opProgressPro", String.valueOf(((splitModel.dealedDataIndex - 1) * 100) / splitModel.getDataCount()));
            }
            return Boolean.TRUE;
        }
        // Rows that fail checkInfo still advance the progress counter.
        splitModel.dealedDataIndex++;
        if (StringUtils.isNotBlank(splitModel.getPageId())) {
            PageCache pageCache = new PageCache(splitModel.getPageId());
            // Progress is written on this path as well. Example: after the increment to 3 of 10 rows,
            // integer division stores 20.
            pageCache.put("opProgressPro", String.valueOf(((splitModel.dealedDataIndex - 1) * 100) / splitModel.getDataCount()));
        }
        return Boolean.TRUE;
    }

    //更新源工单,下推值更新
    private void updateSrcMftOrder(DynamicObject mftOrderBill, Map<Integer, String> res, DynamicObject splitEntry, DynamicObject newMftOrderBill, Map<Long, BigDecimal> actSplitQtyMap) {
        // Lowers the quantities of the split source entry and of every entry whose pid equals it.
        // Its child entries are therefore reduced along with their parent. Each entry subtracts
        // its own matching entry from the new bill.
        if (null != mftOrderBill && null != splitEntry) {
            String billStatus = mftOrderBill.getString("billstatus");
            Long srcEntryId = splitEntry.getLong("splitmftorderentryid");
            DynamicObject org = mftOrderBill.getDynamicObject("org");
            DynamicObjectCollection mftOrderEntrys = mftOrderBill.getDynamicObjectCollection("treeentryentity");
            long orderId = mftOrderBill.getLong("id");
            for (DynamicObject mftOrderEntry : mftOrderEntrys) {
                Long orderEntryId = mftOrderEntry.getLong("id");
                Long orderEntryPId = mftOrderEntry.getLong("pid");
                if (srcEntryId.equals(orderEntryId) || srcEntryId.equals(orderEntryPId)) {
                    // An entry with no counterpart in the new bill keeps its quantity, because the
                    // separated quantities stay zero.
                    DynamicObject orderEntryInNewOrderBill = matchOrderEntryInSplitBill(orderEntryId, newMftOrderBill);
                    BigDecimal qtyOld = mftOrderEntry.getBigDecimal("qty");
                    BigDecimal separatedqty = BigDecimal.ZERO;
                    BigDecimal separatedbaseqty = BigDecimal.ZERO;
                    if (null != orderEntryInNewOrderBill) {
                        separatedqty = orderEntryInNewOrderBill.getBigDecimal("qty");
                        separatedbaseqty = orderEntryInNewOrderBill.getBigDecimal("baseqty");
                    }
                    // The remaining quantity is the old quantity minus the split-off quantity. For
                    // example, 100 minus 30 leaves 70.
                    BigDecimal qty = qtyOld.subtract(separatedqty);
                    if (srcEntryId.equals(orderEntryId)) {
                        // Only the split entry itself, not its children, reduces its actual-split
                        // quantity. The map must already hold an amount for this entry id.
                        BigDecimal actSplitQty = actSplitQtyMap.get(orderEntryId).subtract(separatedqty);
                        actSplitQtyMap.put(orderEntryId, actSplitQty);
                    }

                    // New cumulative split totals are computed for every matched entry, but they
                    // are written back only when the bill status is C.
                    BigDecimal totalsplitqtyOld = mftOrderEntry.getBigDecimal("totalsplitqty");
                    BigDecimal totalsplitbaseqtyOld = mftOrderEntry.getBigDecimal("totalsplitbaseqty");
                    totalsplitqtyOld = totalsplitqtyOld.add(separatedqty);
                    totalsplitbaseqtyOld = totalsplitbaseqtyOld.add(separatedbaseqty);
                    DynamicObject unit = mftOrderEntry.getDynamicObject("unit");
                    DynamicObject baseUnit = mftOrderEntry.getDynamicObject("baseunit");
                    DynamicObject material = mftOrderEntry.getDynamicObject("material");
                    if (null != material) {
                        // Unit conversion to the base quantity uses the material's master record.
                        material = material.getDynamicObject("masterid");
                        BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv(material, unit, qty, baseUnit);
                        BigDecimal estscrapqty = OrderSpliteService.calEstscrapqty(mftOrderEntry, org);
                        BigDecimal highlimit = mftOrderEntry.getBigDecimal("rcvinhighlimit");//计算入库上限 = 基本数量 * (100% + 入库上下浮动比例)
                        // The rate is divided by 100 at scale 4 and the limit is rounded to the
                        // base unit precision. Example: base quantity 80 with an upper rate of 5
                        // gives a limit of 84.
                        BigDecimal inwarmax = baseQty.multiply(BigDecimal.ONE.add(highlimit.divide(BigDecimal.valueOf(100), 4, 4))).setScale(baseUnit.getInt("precision"), UnitPrecisionUtils.getPrecisionDeal(baseUnit.getString("precisionaccount")));
                        boolean iscontrolqty = mftOrderEntry.getBoolean("iscontrolqty");

                        if (iscontrolqty) {
                            BigDecimal stockqty = mftOrderEntry.getBigDecimal("stockqty");
                            // When inbound quantity is controlled and the new upper limit falls
                            // below the inbound quantity already stocked, the error is recorded
                            // and the method returns. This entry and any later matched entries
                            // keep their old values.
                            if (inwarmax.compareTo(stockqty) < 0) {
                                String errorInfo = String.format(ResManager.loadKDString("第%1$s行分录拆分工单处理失败，失败原因：控制入库数量时，入库上限基本数量须大于等于下推入库基本数量。", "TaskSplitOrder_8", "bd-mpdm-business", new Object[0]), splitEntry.getString("seq"));
                                dealErrorResult(splitEntry, res, errorInfo);
                                return;
                            }
                        }
                        BigDecimal rcvinlowlimit = mftOrderEntry.getBigDecimal("rcvinlowlimit");//计算入库下限 = 基本数量 * (100% - 入库上下浮动比例)
                        // Lower limit example: base quantity 80 with a lower rate of 5 gives 80 ×
                        // 0.95 = 76.
                        BigDecimal inwarmin = baseQty.multiply(BigDecimal.ONE.subtract(rcvinlowlimit.divide(BigDecimal.valueOf(100), 4, 4))).setScale(baseUnit.getInt("precision"), UnitPrecisionUtils.getPrecisionDeal(baseUnit.getString("precisionaccount")));

                        BigDecimal repmaxrate = mftOrderEntry.getBigDecimal("repmaxrate");//计算汇报上限
                        // Report upper limit example: quantity 70 with a rate of 10 gives 77,
                        // rounded to the order unit precision.
                        BigDecimal repmaxqty = qty.multiply(BigDecimal.ONE.add(repmaxrate.divide(BigDecimal.valueOf(100), 4, 4))).setScale(unit.getInt("precision"), UnitPrecisionUtils.getPrecisionDeal(unit.getString("precisionaccount")));
                        BigDecimal repminrate = mftOrderEntry.getBigDecimal("repminrate");//计算汇报下限
                        BigDecimal repminqty = qty.multiply(BigDecimal.ONE.subtract(repminrate.divide(BigDecimal.valueOf(100), 4, 4))).setScale(unit.getInt("precision"), UnitPrecisionUtils.getPrecisionDeal(unit.getString("precisionaccount")));

                        boolean isconreportqty = mftOrderEntry.getBoolean("isconreportqty");
                        if (isconreportqty) {
                            BigDecimal rptqty = mftOrderEntry.getBigDecimal("rptqty");
                            // When report quantity is controlled, a new report ceiling below the
                            // quantity already reported fails the row in the same way as the
                            // inbound check.
                            if (repmaxqty.compareTo(rptqty) < 0) {
                                String errorInfo = String.format(ResManager.loadKDString("第%1$s行分录拆分工单处理失败，失败原因：控制汇报数量时，拆分后汇报上限数量须大于等于下推汇报数量。", "TaskSplitOrder_9", "bd-mpdm-business", new Object[0]), splitEntry.getString("seq"));
                                dealErrorResult(splitEntry, res, errorInfo);
                                return;
                            }
                        }
                        // Runs after both checks have passed, so a failed row never changes the
                        // cumulative split totals.
                        if (StringUtils.equals("C", billStatus)) {
                            //单据状态为C时更新累计拆分数量
                            mftOrderEntry.set("totalsplitqty", totalsplitqtyOld);
                            mftOrderEntry.set("totalsplitbaseqty", totalsplitbaseqtyOld);
                        }
                        mftOrderEntry.set("baseqty", baseQty);
                        mftOrderEntry.set("estscrapqty", estscrapqty);
                        mftOrderEntry.set("inwarmax", inwarmax);
                        mftOrderEntry.set("inwarmin", inwarmin);
                        mftOrderEntry.set("repmaxqty", repmaxqty);
                        mftOrderEntry.set("repminqty", repminqty);


                        // Planned quantities are recalculated only for statuses A and B, so
                        // planned quantities on bills in other statuses are left unchanged.
                        if (StringUtils.equals("A", billStatus) || StringUtils.equals("B", billStatus)) {
                            //回算计划数量和计划基本数量
                            mftOrderEntry.set("planqty", qty);
                            mftOrderEntry.set("planbaseqty", baseQty);
                        }

                        BigDecimal auxptyqtyInNewOrderEntry = BigDecimal.ZERO;
                        if (null != orderEntryInNewOrderBill) {
                            auxptyqtyInNewOrderEntry = orderEntryInNewOrderBill.getBigDecimal("auxptyqty");
                        }
                        // The auxiliary quantity is reduced by the new entry's amount but never
                        // below zero. For example, 5 minus 8 stores 0.
                        BigDecimal auxptyqty = mftOrderEntry.getBigDecimal("auxptyqty").subtract(auxptyqtyInNewOrderEntry).compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : mftOrderEntry.getBigDecimal("auxptyqty").subtract(auxptyqtyInNewOrderEntry);
                        mftOrderEntry.set("auxptyqty", auxptyqty);
                    }
                    // The order quantity is written even when the entry has no material. In that
                    // case the base quantity, limits and report quantities are left as they were.
                    mftOrderEntry.set("qty", qty);
                    //获取入库相关数量
                    BigDecimal quainwaQty = mftOrderEntry.getBigDecimal("quainwaqty");
                    BigDecimal unQuainwaQty = mftOrderEntry.getBigDecimal("unquainwaqty");
                    BigDecimal waitcheckQty= mftOrderEntry.getBigDecimal("waitcheckqty");
                    BigDecimal scrinwaqtyQty= mftOrderEntry.getBigDecimal("scrinwaqty");
                    BigDecimal inwarminQty= mftOrderEntry.getBigDecimal("inwarmin");
                    // The entry's stored lower limit is compared with the sum of qualified,
                    // unqualified, waiting-inspection and scrap inbound quantities. For example, a
                    // limit of 76 against 50 + 10 + 10 + 6 = 76 gives 0, so the entry is queued to
                    // end its work time.
                    int compareResult = inwarminQty.compareTo(quainwaQty.add(unQuainwaQty).add(waitcheckQty).add(scrinwaqtyQty));
                    //最终数量判断是否结束工时
                    if(compareResult<=0){
                        splitModel.getOrderEntryIdsForUpdateEndWorkTime().add(Long.parseLong(mftOrderEntry.getPkValue().toString()));
                    }
                    //记录需要触发审核工序物料事件订阅的生产订单ID
                    splitModel.getOrderEntryIdsForUpdate().add(orderEntryId);
                    // The order id is added alongside the entry id, so the audit material event in
                    // dealData gets both sets.
                    splitModel.getOrderIdsForUpdate().add(orderId);
                }
            }
        }
    }

    /**
     * Finds the entry in the new bill whose source-entry reference, read under the model's
     * configured key, points at the given source entry id. It returns the first match, or null
     * when the bill is null, the id is 0 or nothing matches.
     */
    private DynamicObject matchOrderEntryInSplitBill(Long orderEntryId, DynamicObject newMftOrderBill) {
        DynamicObject orderEntry = null;
        if (null != newMftOrderBill && 0 != orderEntryId) {
            DynamicObjectCollection newMftOrderBillEntrys = newMftOrderBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : newMftOrderBillEntrys) {
                if (null != entry) {
                    // Each new entry is expected to carry this reference. The id it holds is the
                    // source entry id that updateSrcMftOrder matches on.
                    DynamicObject seq = entry.getDynamicObject(splitModel.getSrcsplitbillseqKey());
                    Long seqId = seq.getLong("id");
                    if (orderEntryId.equals(seqId)) {
                        orderEntry = entry;
                        break;
                    }
                }
            }
        }
        return orderEntry;
    }

    /**
     * Runs every validation for the split row's source entry without stopping at the first
     * failure, appending each message to the row's result. It returns false when any message
     * exists for the row's seq, including ones recorded before this call. If no entry matches, it
     * returns true.
     */
    private boolean checkInfo(DynamicObject mftorderBill, SplitModel splitModel, DynamicObject splitEntry) {
        boolean result = Boolean.TRUE;
        Set<Long> mftentryPkvalus = splitModel.getTechRejectPomEntryPks();
        Set<Long> mftentryOmPkvalus = splitModel.getTechRejectOmEntryPks();
        Set<Long> orderEntryIdsInUnAuditXmftorderBill = splitModel.getOrderEntryIdsInUnAuditXmftorderBill();
        Set<Long> orderEntryIdsInUnAuditXmftstockBill = splitModel.getOrderEntryIdsInUnAuditXmftstockBill();
        Map<Integer, String> res = splitModel.getRes();

        Map<Object, BigDecimal> srcEntryfIdAndSeparableqtyMap = splitModel.getSrcEntrySeparableQtyMap();
        //拆分数量
        Map<Long, BigDecimal> actSplitQtyMap = splitModel.getSrcEntryActSplitQtyMap();
        Map<Long, BigDecimal> transferMap = splitModel.getTransferMap();//传递业务数量
        DynamicObject[] techBillcol = splitModel.getSrcTechBillcol();
        if (null != mftorderBill && null != splitEntry) {
            Long orderEntryId = splitEntry.getLong("splitmftorderentryid");
            String splitType = splitEntry.getString("splittype");
            String entityName = mftorderBill.getDynamicObjectType().getName();
            DynamicObjectCollection mftorderEntrys = mftorderBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject mftorderEntry : mftorderEntrys) {
                if (null != mftorderEntry) {
                    Long entryId = mftorderEntry.getLong("id");
                    if (orderEntryId.equals(entryId)) {
                        //校验全部拆分信息
                        String allSplitInfo = OrderSplitValidateService.checkAllSplitInfo(mftorderEntry, actSplitQtyMap, mftorderBill.getDynamicObjectType().getDisplayName().getLocaleValue());
                        if (StringUtils.isNotBlank(allSplitInfo)) {
                            OrderSplitHelper.setDealResult(splitEntry, res, allSplitInfo);
                        }

                        //mps计划下达的单据需校验计划状态
                        String dispatchSource = splitModel.getMforder();
                        // The plan status check applies only to orders dispatched from a schedule
                        // plan.
                        if (StringUtils.equals("mps_scheduleplan",dispatchSource)) {
                            String planStatusInfo = OrderSplitValidateService.checkOrderPlanStatus(mftorderBill, mftorderEntry, splitEntry);
                            if (StringUtils.isNotBlank(planStatusInfo)) {
                                OrderSplitHelper.setDealResult(splitEntry, res, planStatusInfo);
                            }
                        }
                        //校验未审核委外工单 、 未审核委外入库单等
                        String unAuditXmftorderInfo = OrderSplitValidateService.checkUnAuditXmftorderInfo(mftorderEntry, orderEntryIdsInUnAuditXmftorderBill);
                        if (StringUtils.isNotBlank(unAuditXmftorderInfo)) {
                            OrderSplitHelper.setDealResult(splitEntry, res, unAuditXmftorderInfo);
                        }
                        String unAuditXmftstockInfo = OrderSplitValidateService.checkUnAuditXmftstockInfo(mftorderEntry, orderEntryIdsInUnAuditXmftstockBill);
                        if (StringUtils.isNotBlank(unAuditXmftstockInfo)) {
                            OrderSplitHelper.setDealResult(splitEntry, res, unAuditXmftstockInfo);
                        }
                        String checkSfcMaInfo = "";
                        // The shop-floor check uses the production reject set for "P" rows and the
                        // outsourcing set for "O" rows. Other types skip it.
                        if ("P".equals(splitType)) {
                            checkSfcMaInfo = OrderSplitValidateService.checkSfcMaInfo(mftorderEntry, mftentryPkvalus);
                        } else if ("O".equals(splitType)) {
                            checkSfcMaInfo = OrderSplitValidateService.checkSfcOmMaInfo(mftorderEntry, mftentryOmPkvalus);
                        }
                        if (StringUtils.isNotBlank(checkSfcMaInfo)) {
                            OrderSplitHelper.setDealResult(splitEntry, res, checkSfcMaInfo);
                        }

                        String checkOrderEntrysStatus = OrderSplitValidateService.checkOrderEntrysStatus(mftorderEntry);
                        if (StringUtils.isNotBlank(checkOrderEntrysStatus)) {
                            OrderSplitHelper.setDealResult(splitEntry, res, checkOrderEntrysStatus);
                        }

                        //匹配源工单分录对应的工艺单据
                        DynamicObject techBill = OrderSpliteService.matchTechBill(techBillcol, orderEntryId);
                        //根据工单类型和工单分录进行业务数量校验
                        String opName = ResManager.loadKDString("拆分工单", "TaskSplitOrder_10", "bd-mpdm-business", new Object[0]);
                        // The business quantity check depends on the source bill's entity, not the
                        // split type. It uses the transfer quantities and the matched technics
                        // bill.
                        String checkOrderEntryQty = "";
                        if("pom_mftorder".equals(entityName)) {
                            checkOrderEntryQty = OrderSplitValidateService.checkOrderEntryQtyNew(mftorderEntry, mftorderBill, transferMap, techBill, opName);
                        }else if("om_mftorder".equals(entityName)) {
                            checkOrderEntryQty = OrderSplitValidateService.omCheckOrderEntryQtyNew(mftorderEntry, mftorderBill, transferMap, techBill);
                        }
                        if (StringUtils.isNotBlank(checkOrderEntryQty)) {
                            String info = String.format(ResManager.loadKDString("拆分%1$s的第%2$s行分录", "TaskSplitOrder_11", "bd-mpdm-business", new Object[0]), splitModel.getMforderName(),  checkOrderEntryQty);
                            OrderSplitHelper.setDealResult(splitEntry, res, info);
                        }

                        //校验可拆分数量和拆分数量
                        BigDecimal splitQty = splitEntry.getBigDecimal("splitqty");
                        // The separable quantity is consumed as rows pass. For example, with 100
                        // separable, a 30 split leaves 70, and a later 80 split on the same entry
                        // then fails. The subtraction happens even if an earlier check on this row
                        // failed.
                        BigDecimal separableqty = srcEntryfIdAndSeparableqtyMap.get(mftorderEntry.getPkValue());
                        if (separableqty.compareTo(splitQty) < 0) {
                            logger.info(String.format("PkValue:%s,separableqty:%s,splitQty:%s", mftorderEntry.getPkValue().toString(), separableqty, splitQty));
                            OrderSplitHelper.setDealResult(splitEntry, res, String.format(ResManager.loadKDString("拆分分录第%1$s行拆分数量不满足可拆分数量，拆分失败。", "TaskSplitOrder_7", "bd-mpdm-business", new Object[0]), splitEntry.get("seq")));
                        } else {
                            srcEntryfIdAndSeparableqtyMap.put(mftorderEntry.getPkValue(), separableqty.subtract(splitQty));
                        }

                        // Reading the result after all checks catches messages from this call and
                        // any recorded earlier for the same seq.
                        if (StringUtils.isNotBlank(res.get(splitEntry.getInt("seq")))) {
                            result = Boolean.FALSE;
                        }
                        return result;
                    }
                }
            }
        }
        // Reached only when the row has no matching entry in the bill, or when the bill or row is
        // null.
        return result;
    }

}
