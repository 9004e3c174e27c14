/*
 * Builds push (convert) parameters that turn audited manufacturing stock bills into downstream
 * inventory bills, for a list view, a bill edit view or a report. buildParameter and
 * buildReportParameter each load the push targets of a source stock entity and attach each
 * target's enabled convert rules. They then narrow the targets by a push type string and fill the
 * selected rows with stock entries of audited stock bills found for each selected order entry. The
 * type string decides the source stock entity (pom or om) and which stock entries count, and
 * return types keep only entries with positive wipqty. getCurrencyAndExRateTable separately
 * resolves an organisation's company and returns its base accounting info.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.botp.runtime.ConvertOpRule;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static members; the logger is the sole shared field.
 */
public class MftOrderToProorderUtil {
    private static final Log logger = LogFactory.getLog(MftOrderToProorderUtil.class);

    /**
     * Resolves the company of orgId through OrgUnitServiceHelper and returns that company's base
     * accounting info map. Returns null when orgId is 0, when no company id comes back, or when
     * the map is null or empty.
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        if (orgId.longValue() != 0L) {
            Map<String, Object> mapOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
            if (mapOrg != null && mapOrg.get("id") != null) {
                logger.info("\u901a\u8fc7\u63a5\u53e3\u83b7\u53d6\u9700\u6c42\u7ec4\u7ec7\u7684\u6838\u7b97\u4e3b\u4f53\uff1a"+mapOrg);
                Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo((Long)mapOrg.get("id"));
                if (map != null && map.size() != 0) {
                    logger.info("\u901a\u8fc7\u63a5\u53e3\u83b7\u53d6\u6838\u7b97\u4e3b\u4f53\u7684\u672c\u4f4d\u5e01\u548c\u6c47\u7387\u8868\uff1a"+map);
                    return map;
                }
            }
        }
        return null;
    }

    /**
     * Collects the stock entry rows of an audited stock bill for the given order entry.
     * @param pkid order id
     * @param entryid order entry id
     */
    public static ListSelectedRowCollection getStockSelectedRows(String pkid, Object entryid, String type) {
        // pushpick and pushreturn look up the pom_mftstock bill; every other type uses om_mftstock
        // with om_mftorder as the order entity. Both branches replace the initial empty
        // DynamicObject.
        DynamicObject stock = new DynamicObject();
        // Loads only the bill id, status and each entry's id and wipqty, which is all the status
        // check and the quantity filter below need.
        String selectProperties = "id,billstatus,stockentry.id,stockentry.wipqty";
        if(StringUtils.equals("pushpick", type) || StringUtils.equals("pushreturn", type)){
            stock = MPDMMftGenStocksUtils.getOrderStockBySelectProperties(pkid, entryid, "pom_mftstock", selectProperties);
        }else{
            stock = MPDMMftGenStocksUtils.getOrderStockBySelectProperties(pkid, entryid, "om_mftstock", "om_mftorder", selectProperties);
        }
        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        BigDecimal wipQty;
        // Only stock bills with billstatus "C" yield rows; a null stock bill or any other status
        // gives an empty collection.
        if(null != stock && StringUtils.equals("C", stock.getString("billstatus"))) {
            DynamicObjectCollection stockentrys = stock.getDynamicObjectCollection("stockentry");
            for (int j = 0; j < stockentrys.size(); j++) {
                DynamicObject dynamicObject = stockentrys.get(j);
                wipQty = dynamicObject.getBigDecimal("wipqty");
                // Request, pick and transfer types take every entry whatever its quantity. A type
                // not named here or in the return branch adds nothing. For example, ompushreturn
                // skips an entry with wipqty 0 and adds one with wipqty 3.
                if(StringUtils.equals("ompushreq", type) || StringUtils.equals("pushpick", type) || StringUtils.equals("ompushpick", type) || StringUtils.equals("ompushtrans", type)){
                    // Each row pairs the stock bill's id with one stock entry id under the
                    // stockentry entity key, so selection is at entry level.
                    ListSelectedRow row = new ListSelectedRow(stock.getPkValue());
                    row.setEntryEntityKey("stockentry");
                    row.setEntryPrimaryKeyValue(dynamicObject.getPkValue());
                    selectedRows.add(row);
                } else if (StringUtils.equals("pushreturn", type) || StringUtils.equals("ompushreturn", type)){
                    // returns only take entries with a positive work-in-process quantity
                    if(wipQty.compareTo(BigDecimal.ZERO) > 0){
                        ListSelectedRow row = new ListSelectedRow(stock.getPkValue());
                        row.setEntryEntityKey("stockentry");
                        row.setEntryPrimaryKeyValue(dynamicObject.getPkValue());
                        selectedRows.add(row);
                    }
                }
            }
        }
        return selectedRows;
    }

    /**
     * Starts from the pom app and pom_mftstock entity, and om push types switch both to om.
     * Targets come from loadTargetBills and are narrowed to one target entity per type; for
     * example, ompushpick keeps only im_mdc_omoutbill. A type matching no branch keeps every
     * loaded target. Rows come from the list view when iListView is non-null, otherwise from the
     * bill view's selected tree entries.
     */
    public static ConvertOpParameter buildParameter(IFormView iListView,IBillView iBillView, String type) {
        ConvertOpParameter opParameter = new ConvertOpParameter();
        opParameter.setOpType(ConvertOpType.Push);
        opParameter.setAppId("pom");
        opParameter.setEntityNumber("pom_mftstock");

        // loadTargetBills picks om_mftstock as the source for the same four om types, so its
        // targets match the entity number set in the branches below.
        List<ConvertBill> bills = loadTargetBills(iListView, iBillView, type);
        if (StringUtils.equals("pushreturn", type)) {
            bills = bills.stream().filter(bill -> "im_mdc_mftreturnorder".equals(bill.getEntityNumber())).collect(Collectors.toList());
        } else if (StringUtils.equals("pushpick", type)) {
            bills = bills.stream().filter(bill -> "im_mdc_mftproorder".equals(bill.getEntityNumber())).collect(Collectors.toList());
        } else if (StringUtils.equals("ompushreturn", type)) {
            bills = bills.stream().filter(bill -> "im_mdc_omreturnbill".equals(bill.getEntityNumber())).collect(Collectors.toList());
            opParameter.setAppId("om");
            opParameter.setEntityNumber("om_mftstock");
        } else if (StringUtils.equals("ompushpick", type)) {
            bills = bills.stream().filter(bill -> "im_mdc_omoutbill".equals(bill.getEntityNumber())).collect(Collectors.toList());
            opParameter.setAppId("om");
            opParameter.setEntityNumber("om_mftstock");
        } else if (StringUtils.equals("ompushtrans", type)) {
            bills = bills.stream().filter(bill -> "im_transdirbill".equals(bill.getEntityNumber())).collect(Collectors.toList());
            opParameter.setAppId("om");
            opParameter.setEntityNumber("om_mftstock");
        } else if (StringUtils.equals("ompushreq", type)) {
            bills = bills.stream().filter(bill -> "im_mdc_mftomreqapplybill".equals(bill.getEntityNumber())).collect(Collectors.toList());
            opParameter.setAppId("om");
            opParameter.setEntityNumber("om_mftstock");
        }
        if (bills != null) {
            opParameter.getBills().addAll(bills);
        }
        if(null != iListView) {
            // The cast requires the non-null form view to be an IListView.
            IListView listView = (IListView)iListView;
            opParameter.setSelectedRows(getListSelectRow(listView.getSelectedRows(), type));
        } else {
            IBillModel billModel = (IBillModel)iBillView.getModel();
            opParameter.setSelectedRows(getEditSelectRow(iBillView, billModel, type));
        }
        // No default target bill or rule is preset, and every parameter built here has hasRight
        // set to false.
        opParameter.setDefTargetBill("");
        opParameter.setDefRuleId("");
        opParameter.setHasRight(false);
        return opParameter;
    }

    /**
     * Treats each selected list row as an order entry and expands its order id and entry id into
     * stock entry rows, concatenated in selection order. An order entry without an audited stock
     * bill adds nothing.
     */
    private static ListSelectedRowCollection getListSelectRow(ListSelectedRowCollection selects,String type){
        ListSelectedRowCollection resultSelect = new ListSelectedRowCollection();
        for (int i = 0; i < selects.size(); i++) {
            ListSelectedRow row = selects.get(i);
            // order id
            String pkid = row.getPrimaryKeyValue().toString();
            // order entry id
            Object entryPk = row.getEntryPrimaryKeyValue();
            ListSelectedRowCollection resultsimple = getStockSelectedRows(pkid, entryPk, type);
            resultSelect.addAll(resultsimple);
        }
        return resultSelect;
    }

    /**
     * Uses the open bill's id as the order id and the selected row indices of the treeentryentity
     * grid. Only entries whose producttype is "C" are expanded; other selected entries are
     * ignored.
     */
    private static ListSelectedRowCollection getEditSelectRow(IBillView iBillView,IBillModel billModel,String type){
        ListSelectedRowCollection resultSelect = new ListSelectedRowCollection();
        EntryGrid entryGrid = iBillView.getControl("treeentryentity");
        DynamicObject dataEntity = billModel.getDataEntity();
        // order id
        String pkid = dataEntity.getPkValue().toString();
        for (int i=0; i<entryGrid.getSelectRows().length; i++){
            DynamicObject entry = billModel.getEntryRowEntity("treeentryentity", entryGrid.getSelectRows()[i]);
            Object pkValue = entry.getPkValue();
            String producttype = entry.getString("producttype");
            if("C".equals(producttype)) {
                ListSelectedRowCollection resultsimple = getStockSelectedRows(pkid, pkValue, type);
                resultSelect.addAll(resultsimple);
            }
        }
        return resultSelect;
    }



    /**
     * Loads every push target of the source stock entity and keeps only targets with at least one
     * enabled rule. It adds those rules to the ConvertBill's own rule list before returning it.
     */
    private static List<ConvertBill> loadTargetBills(IFormView iListView,IBillView iBillView,String type) {
        List<ConvertBill> list = new ArrayList<>(10);
        String sourceEntityNumber = "pom_mftstock";
        if (StringUtils.equals("ompushreq", type) || StringUtils.equals("ompushreturn", type) || StringUtils.equals("ompushpick", type) || StringUtils.equals("ompushtrans", type)) {
            sourceEntityNumber = "om_mftstock";
        }
        List<ConvertBill> bills = ConvertMetaServiceHelper.loadConvertBills(sourceEntityNumber, ConvertOpType.Push);
        Set<Long> srcBillTypeIds = getSrcBillTypeIds(iListView, iBillView);
        for (ConvertBill bill : bills) {
            List<ConvertOpRule> opRules = filterRules(bill, srcBillTypeIds,sourceEntityNumber);
            if (!opRules.isEmpty()) {
                bill.getRules().addAll(opRules);
                list.add(bill);
            }
        }
        return list;
    }

    /**
     * In a list view, this collects the bill type ids of the selected rows, skipping null and 0,
     * and the set collapses duplicates. In a bill view, it reads the value of the entity type's
     * bill type field and adds that value's id if the field key is set and the value is not null.
     */
    private static Set<Long> getSrcBillTypeIds(IFormView iListView,IBillView iBillView) {
        Set<Long> billTypeIds = new HashSet<>();
        if(null != iListView){
            IListView listView = (IListView)iListView;
            for (ListSelectedRow row : listView.getSelectedRows()) {
                if (row.getBillTypeID() != null && Long.compare(0L, row.getBillTypeID()) != 0) {
                    billTypeIds.add(row.getBillTypeID());
                }
            }
        }else {
            String billTypeKey = ((BillEntityType)iBillView.getModel().getDataEntityType()).getBillType();
            if (StringUtils.isNotBlank(billTypeKey)) {
                DynamicObject billTypeObj = (DynamicObject)iBillView.getModel().getValue(billTypeKey);
                if (billTypeObj != null) {
                    billTypeIds.add((Long) billTypeObj.getPkValue());
                }
            }
        }
        return billTypeIds;
    }

    /**
     * Turns each rule from loadRules into a ConvertOpRule carrying its id, name and visibility. An
     * empty rule list returns an empty list, and the enabled check repeats loadRules' filter, so
     * the result has one entry per enabled rule.
     */
    private static List<ConvertOpRule> filterRules(ConvertBill bill, Set<Long> srcBillTypeIds,String sourceEntityNumber) {
        List<ConvertOpRule> opRules = new ArrayList<>(10);
        List<ConvertRuleElement> rules = loadRules(sourceEntityNumber, bill.getEntityNumber());
        if (rules.isEmpty()) {
            return opRules;
        } else {
            for (ConvertRuleElement rule : rules) {
                if (rule.isEnabled()) {
                    ConvertOpRule opRule = new ConvertOpRule(rule.getId(), rule.getName().toString());
                    opRule.setVisibled(rule.isVisibled());
                    opRules.add(opRule);
                }
            }
            return opRules;
        }
    }

    /**
     * Reads the cached convert rules from source to target and keeps the enabled ones in cache
     * order.
     */
    private static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> rules = ConvertRuleCache.loadRules(sourceEntityNumber, targetEntityNumber);
        List<ConvertRuleElement> enableRules = new ArrayList<>();
        for (ConvertRuleElement rule : rules) {
            if (rule.isEnabled()) {
                enableRules.add(rule);
            }
        }
        return enableRules;
    }

    /**
     * Builds the push parameter used by the report.
     * @param entryIds order entry ids
     * @param type push type
     * @param billType order entity number
     * @param entryIdAndId order id per entry id
     */
    public static ConvertOpParameter buildReportParameter(Set<Long> entryIds,String type, String billType,Map<Long,Long> entryIdAndId) {
        ConvertOpParameter opParameter = new ConvertOpParameter();
        opParameter.setOpType(ConvertOpType.Push);
        String appId = "pom";
        String entityName = "pom_mftstock";
        if("om_mftorder".equalsIgnoreCase(billType)){
            appId = "om";
            entityName = "om_mftstock";
        }else if("prop_mftorder".equalsIgnoreCase(billType)){
            appId = "prop";
            entityName = "prop_mftstock";
        }
        opParameter.setAppId(appId);
        opParameter.setEntityNumber(entityName);
        List<ConvertBill> bills = loadTargetBillsForReport(type, entityName);
        if (StringUtils.equals("pickapply", type)) {
            bills = bills.stream().filter(bill -> "im_mdc_mftomreqapplybill".equals(bill.getEntityNumber())).collect(Collectors.toList());
        } else if (StringUtils.equals("picking", type)) {
            if("om_mftorder".equalsIgnoreCase(billType)){
                bills = bills.stream().filter(bill -> "im_mdc_omoutbill".equals(bill.getEntityNumber())).collect(Collectors.toList());
                // These are the same app and entity already set for om_mftorder above.
                opParameter.setAppId("om");
                opParameter.setEntityNumber("om_mftstock");
            }else {
                bills = bills.stream().filter(bill -> "im_mdc_mftproorder".equals(bill.getEntityNumber())).collect(Collectors.toList());
            }

        }
        if (bills != null) {
            opParameter.getBills().addAll(bills);
        }
        opParameter.setSelectedRows(getListSelectRowForReport(entryIds, type, billType, entityName, entryIdAndId));
        opParameter.setDefTargetBill("");
        opParameter.setDefRuleId("");
        opParameter.setHasRight(false);
        return opParameter;
    }

    /**
     * Expands each entry id in the set's iteration order into stock entry rows and concatenates
     * them.
     */
    private static ListSelectedRowCollection getListSelectRowForReport(Set<Long> entryIds, String type, String billType, String entityName, Map<Long,Long> entryIdAndId) {
        ListSelectedRowCollection resultSelect = new ListSelectedRowCollection();
        for(Long entryId : entryIds){
            ListSelectedRowCollection resultsimple = getStockSelectedRowsForReport(entryId, type, billType, entityName, entryIdAndId);
            resultSelect.addAll(resultsimple);
        }
        return resultSelect;
    }

    private static ListSelectedRowCollection getStockSelectedRowsForReport(Long entryId, String type, String billType, String entityName, Map<Long,Long> entryIdAndId) {
        String selectProperties = "id,billstatus,stockentry.id,stockentry.wipqty";
        // The order id is looked up in entryIdAndId, so an entry id missing from the map passes a
        // null order id.
        DynamicObject stock = MPDMMftGenStocksUtils.getOrderStockBySelectProperties(entryIdAndId.get(entryId),entryId,entityName, selectProperties);
        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        // Unlike getStockSelectedRows, this takes every entry of an audited stock bill with no
        // type or wipqty filter.
        if(null != stock && StringUtils.equals("C", stock.getString("billstatus"))) {
            DynamicObjectCollection stockentrys = stock.getDynamicObjectCollection("stockentry");
            for (int j = 0; j < stockentrys.size(); j++) {
                DynamicObject dynamicObject = stockentrys.get(j);
                ListSelectedRow row = new ListSelectedRow(stock.getPkValue());
                row.setEntryEntityKey("stockentry");
                row.setEntryPrimaryKeyValue(dynamicObject.getPkValue());
                selectedRows.add(row);
            }
        }
        return selectedRows;
    }

    /**
     * Works like loadTargetBills, but the source entity comes from the caller instead of the push
     * type.
     */
    private static List<ConvertBill> loadTargetBillsForReport(String type, String sourceEntityNumber) {
        List<ConvertBill> list = new ArrayList<>(10);
        List<ConvertBill> bills = ConvertMetaServiceHelper.loadConvertBills(sourceEntityNumber, ConvertOpType.Push);
        // An empty bill type set is passed, and filterRules selects rules by source and target
        // entity alone.
        Set<Long> srcBillTypeIds = new HashSet<>();
        for (ConvertBill bill : bills) {
            List<ConvertOpRule> opRules = filterRules(bill, srcBillTypeIds, sourceEntityNumber);
            if (!opRules.isEmpty()) {
                bill.getRules().addAll(opRules);
                list.add(bill);
            }
        }
        return list;
    }
}
