/*
 * After a manufacturing order operation's transaction, this plugin releases or unreleases process
 * plans and registers distributed-transaction calls that create or delete process plans. The
 * option variable "operateKey" picks the path. "transmit" and "untransmit" call a release service
 * on the plans tied to the selected rows. "save", "submit", "audit" and "delete" go through
 * createManftechBill to registerCreateOrderTechnicsDtxService. That method stores a business id in
 * the option. afterExecuteOperationTransaction then reads that id, checks both branch codes for
 * failure, and throws if either failed.
 */
package kd.bd.mpdm.opplugin.manuftech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.mftorder.OrderMergeHelper;
import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bd.mpdm.common.mftorder.entity.OrderManuftechTypeInfo;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.opplugin.manutemplet.AtomServiceUtilsOp;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class CreateManftechBill extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CreateManftechBill.class);

    /**
     * Name of the option variable that carries the business id from registration to the
     * after-transaction failure check.
     */
    private static final String BUSINESSKEY = "orderTechnicsService_kdtx_bid";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds "asyncstatussfc" to the fields loaded with the data entities.
        e.getFieldKeys().add("asyncstatussfc");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String option = this.getOption().getVariableValue("operateKey");
        DynamicObject[] objs = e.getDataEntities();
        if (objs.length == 0) {
            return;
        }
        // Transaction type ids are collected only for "transmit" and "untransmit". For other keys
        // the set is empty, and the map built from it goes unused.
        Set<Object> transactionTypeIds = new HashSet<>(16);
        if (option.equals("transmit") || option.equals("untransmit")) {
            for (int i = 0; i < objs.length; i++) {
                DynamicObject obj = objs[i];
                if (obj.getDynamicObject("transactiontype") != null) {
                    transactionTypeIds.add(obj.getDynamicObject("transactiontype").getPkValue());
                }
            }
        }
        // Keyed by transaction type primary key. A missing entry yields null, and autoDoRelease
        // then does nothing for that bill.
        Map<Object, DynamicObject> transactionTypeMap = TransactionTypeQueryHelper.getDataCacheBySet(transactionTypeIds);
        Set<String> orderEntryids = new HashSet<>();
        // Without operateOption the selected-row set stays empty, so autoDoRelease matches no
        // order entries and releases nothing.
        if (getOption().containsVariable("operateOption")) {
            String selectRowStr = getOption().getVariableValue("operateOption");
            logger.info("selectRowStr:" + selectRowStr);
            orderEntryids = AtomServiceUtilsOp.getBillSelectRowInfoSet(selectRowStr);
        }
        for (int i = 0; i < objs.length; i++) {
            DynamicObject obj = objs[i];
            DynamicObject transaction = obj.getDynamicObject("transactiontype");
            if (transaction == null) {
                continue;
            }
            // The operate key doubles as the name of the sfc service method invoked in doRelease.
            switch (option) {
                case "transmit":
                    autoDoRelease(orderEntryids, obj, transactionTypeMap.get(transaction.getPkValue()), "autoDoRelease");
                    break;
                case "untransmit":
                    autoDoRelease(orderEntryids, obj, transactionTypeMap.get(transaction.getPkValue()), "autoDoUnRelease");
                    break;
                default:
                    break;
            }
        }
        // Runs for every operate key. "transmit" and "untransmit" fall through to its default
        // branch and register nothing.
        createManftechBill(objs, this.billEntityType.getName());
    }

    private void createManftechBill(DynamicObject[] objs, String billEntityType) {
        if (objs.length == 0) {
            return;
        }

        // One id is shared by every registration in this call, so the later failure check covers
        // both the inner and the regular branch.
        Long businessId = ID.genLongId();
        String option = this.getOption().getVariableValue("operateKey");
        switch (option) {
            case "save":
            case "submit":
            case "audit": {
                // For "pom_mftorder", a bill is dropped when any tree entry's source bill number
                // is among the existing merge orders returned by queryMergeOrder.
                if (StringUtils.equals("pom_mftorder", billEntityType)) {
                    Set<String> mergeOrderNos = new HashSet<>(16);
                    List<DynamicObject> passCheckObjs = new ArrayList<>(10);
                    for (DynamicObject manubill : objs) {
                        passCheckObjs.add(manubill);
                        DynamicObjectCollection orderEntrys = manubill.getDynamicObjectCollection("treeentryentity");
                        for (DynamicObject orderEntry : orderEntrys) {
                            if (orderEntry.get("sourcebillnumber") != null) {
                                mergeOrderNos.add(orderEntry.getString("sourcebillnumber"));
                            }
                        }
                    }
                    Set<String> existsMergeOrderids = OrderMergeHelper.queryMergeOrder(mergeOrderNos);
                    for (DynamicObject manubill : objs) {
                        DynamicObjectCollection orderEntrys = manubill.getDynamicObjectCollection("treeentryentity");
                        for (DynamicObject orderEntry : orderEntrys) {
                            if (orderEntry.get("sourcebillnumber") != null && existsMergeOrderids.contains(orderEntry.getString("sourcebillnumber"))) {
                                // Removes the bill from the pass list by equality. The break stops
                                // after the first matching entry, since one match is enough to
                                // drop the bill.
                                passCheckObjs.remove(manubill);
                                break;
                            }
                        }
                    }
                    objs = passCheckObjs.toArray(new DynamicObject[passCheckObjs.size()]);
                }
                List<DynamicObject> innerOrder = new ArrayList<>(10);
                List<DynamicObject> order = new ArrayList<>(10);
                // Ids of transaction types whose "isgentechnis" flag is '1'. A bill is registered
                // only if its type has "isprocedure" set and appears in this set.
                Set<Long> isGenTechnisIds = getIsGenTechnisIds();
                for (int i = 0; i < objs.length; i++) {
                    DynamicObject obj = objs[i];
                    //交易类型需启用工序且生成工序
                    if (obj.getDynamicObject("transactiontype") == null
                            || !obj.getDynamicObject("transactiontype").getBoolean("isprocedure")
                            || !isGenTechnisIds.contains(obj.getDynamicObject("transactiontype").getLong("id"))) {
                        continue;
                    }
                    // Entries with positive oprentryid and srcorderentryid mark the bill as inner.
                    // For example, an entry with oprentryid 7 and srcorderentryid 3 puts the bill
                    // in innerOrder, while oprentryid 0 leaves it in order. containsProperty
                    // guards entities that lack the field.
                    Set<DynamicObject> collect = obj.getDynamicObjectCollection("treeentryentity").stream()
                            .filter(x -> x.containsProperty("oprentryid") && x.getLong("oprentryid") > 0 && x.getLong("srcorderentryid") > 0).collect(Collectors.toSet());
                    if (CollectionUtils.isEmpty(collect)) {
                        order.add(obj);
                    } else {
                        innerOrder.add(obj);
                    }
                }
                if (CollectionUtils.isNotEmpty(order)) {
                    // Both lists are registered with the operation "audit", even when the operate
                    // key was "save" or "submit".
                    registerCreateOrderTechnicsDtxService(false, billEntityType, order, "audit", businessId);
                }
                if (CollectionUtils.isNotEmpty(innerOrder)) {
                    registerCreateOrderTechnicsDtxService(true, billEntityType, innerOrder, "audit", businessId);
                }
                break;
            }
            case "delete": {
                // Delete registers every bill, with no transaction-type or merge-order filtering.
                registerCreateOrderTechnicsDtxService(false, billEntityType, Arrays.asList(objs), "delete", businessId);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The variable exists only when registerCreateOrderTechnicsDtxService ran during this
        // operation.
        if (getOption().containsVariable(BUSINESSKEY)) {
            String businessKey = getOption().getVariableValue(BUSINESSKEY);
            List<String> targetBranchCode = new ArrayList<>(8);
            targetBranchCode.add("createInnerTechnicsBill");
            targetBranchCode.add("createMftOrderTechnicsBill");
            // A non-empty message from either branch aborts the operation with that message.
            String errorMsg = KDTXUtils.checkFailBranch(businessKey, targetBranchCode);
            if (StringUtils.isNotEmpty(errorMsg)) {
                throw new KDBizException(errorMsg);
            }
        }
    }

    /**
     * 获取交易类型生成工序标识
     */
    private Set<Long> getIsGenTechnisIds() {
        Set<Long> isGenTechnisIds = new HashSet<>(16);
        String algoKey = "kd.bd.mpdm.opplugin.manuftech.CreateManftechBill.getIsGenTechnisIds";
        // The try-with-resources block closes the DataSet once the ids are read.
        try(DataSet dataset = QueryServiceHelper.queryDataSet(algoKey, "mpdm_transactproduct",
                "id", new QFilter("isgentechnis", "=", '1').toArray(), null)){
            for (Row row : dataset) {
                isGenTechnisIds.add(row.getLong("id"));
            }
        }
        return isGenTechnisIds;
    }

    private void registerCreateOrderTechnicsDtxService(boolean inner, String entityName, List<DynamicObject> order, String operation, Long businessId) {
        // ids and billnos are built from the same list, so their positions correspond.
        List<Long> ids = order.stream().map(k -> k.getLong("id")).collect(Collectors.toList());
        List<String> billnos = order.stream().map(k -> k.getString("billno")).collect(Collectors.toList());

        CommonParam commonParam = new CommonParam();
        commonParam.put("ids", ids);
        commonParam.put("entityName", entityName);
        commonParam.put("operation", operation);
        // The inner flag selects both the branch code and the service implementation class. The
        // branch codes must match those checked in afterExecuteOperationTransaction.
        if (inner) {
            KDTXUtils.executeEC("orderTechnicsService", "createInnerTechnicsBill", "mmc", "sfc", "scm",
                    "kd.mmc.sfc.mservice.dtx.CreateInnerTechnicBillServiceImpl", entityName, billnos, commonParam, String.valueOf(businessId), false);
        } else {
            KDTXUtils.executeEC("orderTechnicsService", "createMftOrderTechnicsBill", "mmc", "sfc", "scm",
                    "kd.mmc.sfc.mservice.dtx.CreateMftTechnicBillServiceImpl", entityName, billnos, commonParam, String.valueOf(businessId), false);
        }
        // Both registrations in one call write the same businessId, so the stored value stays
        // consistent.
        this.getOption().setVariableValue(BUSINESSKEY, String.valueOf(businessId));
    }

    /**
     * Any Throwable from the sfc service is logged and rethrown as a KDBizException carrying its
     * message.
     */
    private ErrorCode createMftOrderTechnicsBill(DynamicObject[] object, String option) { // 调用工序计划生成服务
        logger.info("开始调用sfc生成工序计划服务 ");
        ErrorCode ec = null;
        try {
            ec =
                    (ErrorCode) DispatchServiceHelper.invokeBizService("mmc", "sfc", "MftOrderTechnicsService",
                            "createMftOrderTechnicsBill", new Object[] { object, option });
            logger.info("调用sfc生成工序计划服务结束 ");
            return ec;
        } catch (Throwable throwable) {
            logger.error("调用工序计划生成服务出现异常" + throwable.getMessage(), throwable);
            throw new KDBizException(throwable.getMessage());
        }
    }

    /**
     * Calls the same sfc method with "delete". Exceptions are logged, not rethrown, so the result
     * is null on failure.
     */
    private ErrorCode deleteMftOrderTechnicsBill(DynamicObject[] object, String option) { // 调用工序计划删除服务
        ErrorCode ec = null;
        try {
            logger.info("开始调用sfc判断是否存满足删除条件服务 ");
            ec =
                    (ErrorCode) DispatchServiceHelper.invokeBizService("mmc", "sfc", "MftOrderTechnicsService",
                            "createMftOrderTechnicsBill", new Object[] { object, "delete" });
            logger.info("调用sfc判断是否存满足删除条件服务结束 ");
        } catch (Exception ex) {
            logger.error("调用工序计划删除服务出现异常" + ex.getMessage(), ex);
        }
        return ec;
    }

    private void autoDoRelease(Set<String> orderEntryids, DynamicObject obj, DynamicObject transaction, String function) {
        String manuftechType = "sfc_manftech";
        // Only transaction types with "isreleasetechnis" trigger release. The process plan entity
        // name comes from OrderManuftechTypeInfo for the order's entity type.
        if (obj != null && transaction != null && transaction.getBoolean("isreleasetechnis")) {
            manuftechType = new OrderManuftechTypeInfo(obj.getDataEntityType().getName()).getTarname();
            List<Long> idList = new ArrayList<Long>();
            for (DynamicObject order : obj.getDynamicObjectCollection("treeentryentity")) {
                String entryid = order.getPkValue().toString();
                // Selected row ids are compared as text. For example, an entry with primary key
                // 1001 matches "1001" in the set.
                if (orderEntryids.contains(entryid)) {
                    idList.add((Long) order.getPkValue());
                }
            }
            QFilter qfilter = new QFilter("mftentryseq", "in", idList);
            // Loads plans linked to the selected entries that have at least one operation entry
            // whose "oprinvalid" is '0'.
            QFilter qfilter1 = new QFilter("oprentryentity.oprinvalid", "=", '0');
            String selectProperties = "id,oprentryentity,mftentryseq,billno,billstatus,modifier,modifytime,"
                    + "oprentryentity.id," + "oprentryentity.oprinvalid," + "oprentryentity.oprparent,"
                    + "oprentryentity.oprno," + "oprentryentity.oprstatus," + "oprentryentity.oprmodifytime,"
                    + "oprentryentity.oprmodifier";
            final DynamicObject[] count = BusinessDataServiceHelper.load(manuftechType, selectProperties,
                    new QFilter[] { qfilter, qfilter1 });
            // Plans are released one by one. The first failure throws, and the remaining plans are
            // not processed.
            for (DynamicObject manuftech : count) {
                doRelease(manuftech, function);
            }
        }
    }

    private void doRelease(DynamicObject object, String function) {
        // 调用工序计划自动下达服务
        logger.info("开始调用sfc自动下达工序计划服务 ");
        // The service returns a list of error messages. Null or empty means success.
        final List<String> returnList = (List<String>) DispatchServiceHelper.invokeBizService("mmc", "sfc",
                "MftOrderTechnicsService", function, new Object[] { object });
        if (returnList != null && returnList.size() > 0) {
            final StringBuilder builder = new StringBuilder();
            // Messages are joined with newlines and no trailing newline. For example, ["a","b"]
            // becomes "a\nb".
            for (int i = 0; i < returnList.size(); i++) {
                builder.append(returnList.get(i));
                if (i != returnList.size() - 1) {
                    builder.append("\n");
                }
            }
            throw new KDBizException(new ErrorCode("CreateManftechBill_doRelease",
                    String.format(ResManager.loadKDString("操作失败，对工序计划进行操作发生错误：%s", "CreateManftechBill_0",
                            "bd-mpdm-opplugin", new Object[0]), builder)));
        }
        logger.info("调用sfc自动下达工序计划服务结束 ");
    }
}
