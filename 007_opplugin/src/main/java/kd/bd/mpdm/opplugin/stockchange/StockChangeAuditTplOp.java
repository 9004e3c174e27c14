/*
 * Applies audited stock change bills to their stock bills in two transaction phases that share
 * three lookup maps held in instance fields. beginOperationTransaction fills the maps from the
 * batch, then handles each change entry by type: "A" appends a new stock entry and "B" overwrites
 * a matching one. It then regroups the new entries by stock number for parent and replacement ids
 * and saves every loaded stock bill. endOperationTransaction relies on those maps already being
 * filled. It points each change entry at its stock entry, writes entry-level links, closes the
 * change logs, saves, and publishes an "auditCalMaterial" event naming the affected orders.
 */
package kd.bd.mpdm.opplugin.stockchange;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.botp.BotpLink;
import kd.bd.mpdm.common.botp.BotpLinkRow;
import kd.bd.mpdm.common.botp.SimpleBotpLinkFixUtils;
import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.stockchange.utils.ChangeConfigUtils;
import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bd.mpdm.opplugin.stockchange.validator.StockChangeAuditValidator;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 组件清单变更单审核：回写组件清单，建立单据关联，更新变更记录
**/
public class StockChangeAuditTplOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(StockChangeAuditTplOp.class);
    /**
     * Stock bills keyed by stock number, loaded in beginOperationTransaction and changed in place
     * there. endOperationTransaction reads them again to find the stock entry each change entry
     * maps to.
     */
    Map<String, DynamicObject> stockNoDymMap = new HashMap<>(16);
    /**
     * Records keyed by an order entry id string, matched against a stock bill's orderentryid in
     * updateMftStockEntry; a missing key just skips that update.
     */
    Map<String, DynamicObject> manftechMap = new HashMap<>(16);
    /**
     * Change logs keyed by change entry id string. New entries get entryidf set during the begin
     * phase, every entry gets billstatus "C" in the end phase, and all of them are then written
     * with SaveServiceHelper.update.
     */
    Map<String, DynamicObject> stockChangeLogMap = new HashMap<>(16);

    /**
     * Adds the properties the transaction methods read to the loaded data, including the link
     * subentry fields and the stock number, sequence and order entry references of each change
     * entry.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        List<String> filds = e.getFieldKeys();
        filds.add("stockentry");
        filds.add("id");
        filds.add("reason");
        filds.add("createtime");
        filds.add("creator");
        filds.add("stockentry.entryidf");
        filds.add("stockentry.entryorderentryid");

        //单据关联字段
        filds.add("stockentry.stockentry_lk");
        filds.add("stockentry.stockentry_lk_stableid");
        filds.add("stockentry.stockentry_lk_sbillid");
        filds.add("stockentry.stockentry_lk_sid");

        filds.add("stockentry.stockno");
        filds.add("stockentry.stockid");
        filds.add("stockentry.productno");
        filds.add("stockentry.materielmasterid");
        filds.add("stockentry.entryorderentryid");
        filds.add("stockentry.stockentryid");
        filds.add("stockentry.stockentryseq");
        filds.add("stockentry.seq");
        filds.add("stockentry.sourcetype");
        filds.add("orderentryid.supplier");
        filds.add("stockentry.pid");
        filds.add("isinitbill");
    }

    /**
     * Audit rules live in StockChangeAuditValidator; bills it rejects do not reach the transaction
     * methods below.
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new StockChangeAuditValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        DynamicObject[] stockChangeBills = e.getDataEntities();
        logger.info("组件清单变更单审核beginOperationTransaction");
        // The first bill's entity name stands for the whole batch; every related entity name and
        // all three maps are derived from it, so the batch must be non-empty and of one entity
        // type.
        String stockChangeName = stockChangeBills[0].getDataEntityType().getName();

        stockNoDymMap = StockChangeUtils.getStockNoDymMap(stockChangeBills, stockChangeName);
        manftechMap = StockChangeUtils.getManftechMap(stockChangeBills, stockChangeName);
        stockChangeLogMap = StockChangeUtils.getStockChangeLogMap(stockChangeBills, stockChangeName);

        // Collects the stock entries created by "A" rows, grouped by stock number, so each stock
        // bill's new entries are post-processed together.
        Map<String, List<DynamicObject>> addStockMap = new HashMap<>(16);
        for(int i = 0; i < stockChangeBills.length; i++){
            DynamicObject stockChangeBill = stockChangeBills[i];
            DynamicObjectCollection entryCol = stockChangeBill.getDynamicObjectCollection("stockentry");
            for(int j = 0; j < entryCol.size(); j++){
                DynamicObject stockChangeEntry = entryCol.get(j);
                changeManuBillAfterAudit(stockChangeEntry, stockChangeName, addStockMap);
            }
        }

        // For each stock bill that gained entries, parent entry ids are set from its new entries.
        // updateRepPid then runs once over all those bills before they are saved.
        if(!addStockMap.isEmpty()){
            List<DynamicObject> saveBomStocks = new ArrayList<>(16);
            for(Map.Entry<String, List<DynamicObject>> stocks : addStockMap.entrySet()){
                DynamicObject stock = stockNoDymMap.get(stocks.getKey());
                List<DynamicObject> stockEntryList = stocks.getValue();
                CreateStockByBomUtils.setPStockEntryId(stock, stockEntryList);
                saveBomStocks.add(stock);
            }
            MPDMMftGenStocksUtils.updateRepPid(saveBomStocks);
        }

        // Saves every loaded stock bill, not only those changed above, so edits from "B" rows
        // written into stockNoDymMap are persisted here too.
        if(!stockNoDymMap.isEmpty()){
            Collection<DynamicObject> values = stockNoDymMap.values();
            DynamicObject[] array = values.toArray(new DynamicObject[values.size()]);
            SaveServiceHelper.save(array);
        }
    }

    /**
     * Runs after the begin phase, whose in-memory changes to stockNoDymMap (new entries with
     * assigned keys, updated stockentryseq values) it depends on.
     */
    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        DynamicObject[] stockChangeBills = e.getDataEntities();
        String stockChangeName = stockChangeBills[0].getDataEntityType().getName();
        // Two related entity names are derived from the change bill's name: the first is the link
        // target and stock F7 lookup entity, the second is queried below for order header ids.
        String stockName = StockChangeUtils.getEntityName(3, 1, stockChangeName);
        String orderName = StockChangeUtils.getEntityName(3, 0, stockChangeName);
        Set<String> billEntityIds = new HashSet<String>(20);
        Set<Object> billEntryIdSets = new HashSet<Object>(20);
        Set<String> billIds = new HashSet<String>(20);

        StockChangeUtils.removeStockThreadLocal();
        Map<Object, DynamicObject> stockF7Map = StockChangeUtils.getStockF7Map(stockChangeBills, stockName);

        BotpLink botpLink = new BotpLink(stockChangeName, "stockentry", stockName, "stockentry");
        List<BotpLinkRow> botpLinks = new ArrayList<>(stockChangeBills.length);
        for (int i = 0; i < stockChangeBills.length; i++) {
            DynamicObject stockChangeBill = stockChangeBills[i];
            DynamicObjectCollection entryCol = stockChangeBill.getDynamicObjectCollection("stockentry");
            for(int j = 0; j < entryCol.size(); j++){
                DynamicObject stockChangeEntry = entryCol.get(j);
                // The order entry id is kept twice: as a string for the event payload and as the
                // raw key for the order query filter.
                billEntityIds.add(stockChangeEntry.getDynamicObject("entryorderentryid").getPkValue().toString());
                billEntryIdSets.add(stockChangeEntry.getDynamicObject("entryorderentryid").getPkValue());

                String stockNo = stockChangeEntry.getString("stockno");
                String stockid = stockChangeEntry.getString("stockid");
                // An entry without a stock number is skipped. Later entries, link fixing, the
                // saves and the event below still run.
                if(StringUtils.isEmpty(stockNo)){
                    continue;
                }
                // The stock bill is expected to be present for any non-empty stock number; the
                // begin phase loaded it under the same key.
                DynamicObject stockBill = stockNoDymMap.get(stockNo);
                // stockentryseq is 1-based, so a value of 4 selects index 3. For "A" rows it was
                // set to the new entry's position just before that entry was appended, so the
                // index matches.
                int stockentryseq = Integer.parseInt(stockChangeEntry.getString("stockentryseq"));
                DynamicObject stockEntry = stockBill.getDynamicObjectCollection("stockentry").get(stockentryseq - 1);
                stockChangeEntry.set("stockentryid", stockEntry.getPkValue());

                // stockentryid is read back as a string and parsed because the F7 map is keyed by
                // Long.
                stockChangeEntry.set("entryidf", stockF7Map.get(Long.parseLong(stockChangeEntry.getString("stockentryid"))));
                BotpLinkRow linkRow = new BotpLinkRow();
                linkRow.setTid(stockChangeEntry.getLong("id"));
                linkRow.setTbillId(stockChangeBill.getLong("id"));
                linkRow.setSid(stockEntry.getLong("id"));
                linkRow.setSbillId(Long.parseLong(stockid));
                // The link sequence is the change entry's position in its bill, counted including
                // entries skipped above, so numbers can have gaps.
                linkRow.setSeq(j + 1);
                botpLinks.add(linkRow);
            }
            // Runs over every entry, including those without a stock number, so each change
            // entry's log is marked "C".
            for (DynamicObject stockChangeEntry : entryCol) {
                changeChangeLogStatus(stockChangeEntry);
            }
        }
        botpLink.setEntryLinkRows(botpLinks);
        SimpleBotpLinkFixUtils.fixBotpLink(Collections.singletonList(botpLink), true);
        // Persists the stockentryid and entryidf values just written on each change entry.
        SaveServiceHelper.save(stockChangeBills);
        if(!stockChangeLogMap.isEmpty()){
            Collection<DynamicObject> values = stockChangeLogMap.values();
            SaveServiceHelper.update(values.toArray(new DynamicObject[values.size()]));
        }

        if(CollectionUtils.isNotEmpty(billEntryIdSets)){
            // Finds the order headers whose tree entries include the collected order entry ids;
            // the data set is closed in finally even if reading fails.
            DataSet result = QueryServiceHelper.queryDataSet("QueryOrderIds",orderName,"id",
                    new QFilter[]{new QFilter("treeentryentity.id", "in",billEntryIdSets)}, "");
            try {
                while (result.hasNext()){
                    Row row = result.next();
                    billIds.add(row.get("id").toString());
                }
            } finally {
                if(result!=null) {
                    result.close();
                }
            }
        }
        // Default application and mode; entity names starting with "om" switch both values.
        String appId = "pom";
        String modetype = "1";
        if(stockChangeName.startsWith("om")){
            appId = "om";
            modetype = "2";
        }
        // The event fires only when both order entry ids and order ids were found. The payload is
        // the JSON of this map with the sets serialized as arrays.
        if(!billEntityIds.isEmpty() && !billIds.isEmpty()){
            Map<String, Object> calparam = new HashMap<>();
            calparam.put("orderentryids", billEntityIds);
            calparam.put("orderids", billIds);
            calparam.put("operate", "audit");
            calparam.put("iscloseorder", "1");
            calparam.put("modetype", modetype);
            calparam.put("isautocal", "0");
            calparam.put("isautoflag", "0");
            calparam.put("appId", appId);
            String jsonString = JSON.toJSONString(calparam);
            EventServiceHelper.triggerEventSubscribe("auditCalMaterial", jsonString);
        }
    }

    // 错误信息拼接
    public static String getErrDetail(OperationResult optResult){
        // The top-level message, when present, comes first, followed by each error or validation
        // message, all concatenated with no separator.
        StringBuilder errDetail = new StringBuilder();
        if(optResult.getMessage()!=null){
            errDetail.append(optResult.getMessage());
        }
        for (IOperateInfo errInfo: optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage());
        }
        return errDetail.toString();
    }

    /**
     * Looks up the log by the change entry's primary key as a string and marks it "C". The write
     * reaches the database through the update in endOperationTransaction.
     */
    private void changeChangeLogStatus(DynamicObject stockChangeEntry){
        String stockChangeEntryId = stockChangeEntry.getPkValue().toString();
        DynamicObject dynamicObject = stockChangeLogMap.get(stockChangeEntryId);
        dynamicObject.set("billstatus", "C");
    }

    /**
     * Only change types "A" (add an entry) and "B" (modify an entry) touch the stock bill; any
     * other value is left alone.
     */
    private void changeManuBillAfterAudit(DynamicObject stockChangeEntry, String stockChangeName, Map<String, List<DynamicObject>> addStockMap) {
        String changeType = stockChangeEntry.getString("entrychangetype");
        if(StringUtils.equals("A", changeType)){
            changeBillForNew(stockChangeEntry, stockChangeName, addStockMap);
        }
        else if(StringUtils.equals("B", changeType)){
            changeBillForChange(stockChangeEntry);
        }
    }

    /**
     * Needs both a stock number and an existing stock entry id. The entry is matched by comparing
     * primary keys as strings, then its fields and quantities are overwritten.
     */
    private void changeBillForChange(DynamicObject stockChangeEntry) {
        String stockNo = stockChangeEntry.getString("stockno");
        String stockEntryid = stockChangeEntry.getString("stockentryid");
        if (StringUtils.isEmpty(stockNo) || StringUtils.isEmpty(stockEntryid)){
            return;
        }
        DynamicObject stockBill = stockNoDymMap.get(stockNo);
        DynamicObjectCollection entryCol = stockBill.getDynamicObjectCollection("stockentry");
        // This name comes from the stock bill itself, not from the change bill, and is what
        // updateStockEntry uses to look up the configured fields.
        String stockChangeName = stockBill.getDataEntityType().getName();
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject stockBillEntry = entryCol.get(i);
            if(StringUtils.equals(stockBillEntry.getPkValue().toString(), stockEntryid)){
                updateStockEntry(stockBillEntry, stockChangeEntry, stockChangeName);
                updateMftStockEntry(stockBill, stockBillEntry);
            }
        }
    }

    /**
     * Copies fields only when both entries reference the same material. The field list is the "b"
     * entry config for the derived entity, so a change of material leaves the entry untouched.
     */
    private void updateStockEntry(DynamicObject stockBillEntry, DynamicObject stockChangeEntry, String stockChangeName) {
        DynamicObject materialOld = stockBillEntry.getDynamicObject("materialid");
        DynamicObject materialNew = stockChangeEntry.getDynamicObject("materialid");
        if(materialOld == null || materialNew == null || !materialOld.getPkValue().equals(materialNew.getPkValue())){
            return;
        }
        String[] stock = ChangeConfigUtils.getEntryFields(StockChangeUtils.getEntityName(1, 3, stockChangeName), "b");
        for (int i = 0; i < stock.length; i++) {
            String propertyName = stock[i];
            stockBillEntry.set(propertyName, stockChangeEntry.get(propertyName));
        }
        reCalQty(stockBillEntry, stockChangeEntry);
    }

    /**
     * Recomputes open quantities from the stock entry's issue figures and the change entry's
     * demand. The issued quantity is first taken from the change entry when either side allows
     * negatives.
     */
    private void reCalQty(DynamicObject stockBillEntry, DynamicObject stockChangeEntry) {
        if(stockBillEntry.getBoolean("iscannegative") || stockChangeEntry.getBoolean("iscannegative")){
            stockBillEntry.set("actissueqty",stockChangeEntry.get("actissueqty"));
        }
        BigDecimal actissueqty = stockBillEntry.getBigDecimal("actissueqty");
        BigDecimal rejectedqty = stockBillEntry.getBigDecimal("rejectedqty");
        BigDecimal feedingqty = stockBillEntry.getBigDecimal("feedingqty");
        BigDecimal demandqty = stockChangeEntry.getBigDecimal("demandqty");
        BigDecimal extraratioqty = stockChangeEntry.getBigDecimal("extraratioqty");
        // Net issued = issued - rejected + fed; for example 10 - 2 + 1 = 9.
        BigDecimal calQty = actissueqty.subtract(rejectedqty).add(feedingqty);

        // Not clamped: with demand 15 and net issued 9 this gives 6, and with demand 5 it gives
        // -4.
        stockBillEntry.set("unissueqty", demandqty.subtract(calQty));
        // Clamped at zero: extra-ratio 12 and net issued 9 give 3, while extra-ratio 8 gives 0
        // instead of -1.
        stockBillEntry.set("cansendqty", extraratioqty.subtract(calQty).compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : extraratioqty.subtract(calQty));
    }

    /**
     * Builds a new stock entry from the change entry's fields and appends it to the stock bill
     * held in stockNoDymMap. Nothing is saved here; the begin phase saves the bill afterwards.
     */
    private void changeBillForNew(DynamicObject stockChangeEntry, String stockChangeName, Map<String, List<DynamicObject>> addStockMap) {
        String stockNo = stockChangeEntry.getString("stockno");
        if(StringUtils.isEmpty(stockNo)){
            return;
        }
        DynamicObject stock = stockNoDymMap.get(stockNo);
        if (stock == null){
            return;
        }
        DynamicObjectCollection stockEntryCol = stock.getDynamicObjectCollection("stockentry");
        DynamicObjectType dynamicObjectType = stockEntryCol.getDynamicObjectType();
        DynamicObject stockEntry = (DynamicObject)dynamicObjectType.createInstance();
        Set<String> stockFields = StockChangeUtils.getAllStockEentryFields(stockChangeName);
        for (String stockField : stockFields) {
            stockEntry.set(stockField, stockChangeEntry.get(stockField));
        }
        stockEntry.set("pid",stockChangeEntry.get("pid"));

        // The new sequence follows the existing count, e.g. three entries give seq 4, placing the
        // entry at index 3 once it is appended.
        int seq = stockEntryCol.size() + 1;
        IDataEntityType type = stockEntry.getDataEntityType();
        DBRoute rt = new DBRoute(type.getDBRouteKey());
        SequenceReader seqReader = new SequenceReader(rt);
        // The primary key is assigned now, before any save, so it can be copied into the change
        // entry and its change log below.
        seqReader.autoSetPrimaryKey(new DynamicObject[]{stockEntry}, type);
        stockEntry.set("seq", seq);
        stockEntry.set("sourcetype", stockChangeEntry.get("sourcetype"));
        updateMftStockEntry(stock, stockEntry);
        stockEntryCol.add(stockEntry);

        // Only change entries with a positive seq are pointed at the new stock entry, receive its
        // sequence and are updated from the same order-entry data.
        int changeSeq = (Integer)stockChangeEntry.get("seq");
        if(changeSeq >= 1){
            stockChangeEntry.set("stockentryid", stockEntry.getPkValue());
            stockChangeEntry.set("stockentryseq", seq);
            updateMftStockEntry(stock, stockChangeEntry);
            updateChangeLog(stockEntry.getPkValue(), stockChangeEntry.getPkValue());
        }

        // Appends to this stock number's list, creating it on first use.
        List<DynamicObject> addstockEntryList = addStockMap.get(stockNo);
        if(addstockEntryList == null){
            addstockEntryList = new ArrayList<>(16);
        }
        addstockEntryList.add(stockEntry);
        addStockMap.put(stockNo, addstockEntryList);
    }

    /**
     * Records the new stock entry id on the change log keyed by the change entry id; a missing log
     * is skipped.
     */
    private void updateChangeLog(Object stockEntryId, Object xstockEntryId){
        DynamicObject stockLog = stockChangeLogMap.get(xstockEntryId.toString());
        if (stockLog != null) {
            stockLog.set("entryidf", stockEntryId);
        }
    }

    /**
     * Uses the stock bill's order entry to pick the matching record and applies it to the given
     * entry, which can be a stock entry or a change entry; no record means no change.
     */
    private void updateMftStockEntry(DynamicObject stock, DynamicObject stockEntry) {
        DynamicObject load = manftechMap.get(stock.getDynamicObject("orderentryid").getPkValue().toString());
        if(load != null){
            MPDMMftGenStocksUtils.updateMftStockEntry(stockEntry, load);
        }
    }

    /**
     * True when any link row has stockentry_lk_stableid equal to sTableId; false for null or empty
     * rows.
     */
    private boolean checkHasStockBotpLink(DynamicObjectCollection linkRows, Long sTableId) {
        if(linkRows == null || linkRows.isEmpty()){
            return false;
        }
        for (DynamicObject linkRow : linkRows) {
            Long existSTableId = linkRow.getLong("stockentry_lk_stableid");
            if(existSTableId != null && existSTableId.equals(sTableId)){
                return true;
            }
        }
        return false;
    }

}
