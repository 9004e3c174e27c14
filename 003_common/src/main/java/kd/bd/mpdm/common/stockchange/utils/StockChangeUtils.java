/*
 * Prepares data for auditing component-list change bills. From the change entries it collects
 * component list numbers, order entries and entry ids, then batch-loads the matching component
 * lists, process plans and change logs into String-keyed maps. The related entity names come from
 * EntityNameUtils, starting from the change bill's name in column 3. getStockF7Map keeps the
 * loaded component rows in a per-thread map that persists until removeStockThreadLocal is called.
 */
package kd.bd.mpdm.common.stockchange.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组件清单变更单审核的数据准备：变更分录对应的组件清单、工序计划、变更日志，以及实体标识对照
 */
public class StockChangeUtils {

    private static final String STOCKENTRY = "stockentry";

    /** 同一线程内已读取的组件清单分录，按分录ID */
    private static final ThreadLocal<Map<Object, DynamicObject>> STOCK_ENTRY_CACHE = ThreadLocal.withInitial(HashMap::new);

    public static String getEntityName(int fromIndex, int toIndex, String entityName) {
        return EntityNameUtils.getEntityName(fromIndex, toIndex, entityName);
    }

    /**
     * 找不到对应实体时返回缺省值
     */
    public static String getEntityName(int fromIndex, int toIndex, String entityName, String defaultName) {
        // Falls back to defaultName only when no row matches; a matching row with an empty cell
        // still returns "".
        String name = EntityNameUtils.getEntityName(fromIndex, toIndex, entityName);
        return name == null ? defaultName : name;
    }

    /**
     * 变更分录所指的组件清单：组件清单编号 - 组件清单
     */
    public static Map<String, DynamicObject> getStockNoDymMap(DynamicObject[] changeBills, String changeName) {
        // Keys are bill numbers, and an empty set returns an empty map without loading anything.
        // If two loaded lists share a number, the one loaded later wins.
        Set<String> stockNos = collect(changeBills, "stockno");
        Map<String, DynamicObject> stockMap = new HashMap<>(stockNos.size());
        if (stockNos.isEmpty()) {
            return stockMap;
        }
        String stockName = EntityNameUtils.getEntityName(3, 1, changeName);
        for (DynamicObject stock : BusinessDataServiceHelper.load(stockName, MPDMMftGenStocksUtils.selectStockProperties(stockName),
                new QFilter[] {new QFilter("billno", "in", stockNos)})) {
            stockMap.put(stock.getString("billno"), stock);
        }
        return stockMap;
    }

    /**
     * 变更分录的工单分录对应的工序计划：工单分录ID - 工序计划
     */
    public static Map<String, DynamicObject> getManftechMap(DynamicObject[] changeBills, String changeName) {
        Set<Object> orderEntryIds = new HashSet<>(16);
        for (DynamicObject bill : changeBills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(STOCKENTRY)) {
                DynamicObject orderEntry = entry.getDynamicObject("entryorderentryid");
                if (orderEntry != null) {
                    orderEntryIds.add(orderEntry.getPkValue());
                }
            }
        }
        Map<String, DynamicObject> manftechMap = new HashMap<>(orderEntryIds.size());
        if (orderEntryIds.isEmpty()) {
            return manftechMap;
        }
        String manftechName = EntityNameUtils.getEntityName(3, 2, changeName);
        for (DynamicObject manftech : BusinessDataServiceHelper.load(manftechName,
                MPDMMftGenStocksUtils.manftechSelectProperties().toString(),
                new QFilter[] {new QFilter("orderentryid", "in", orderEntryIds)})) {
            Object orderEntryId = manftech.get("orderentryid");
            // orderentryid may load as a reference or as a plain value; both reduce to the id, and
            // the map key is its string form, so callers must look up with String.valueOf of the
            // order entry id.
            orderEntryId = orderEntryId instanceof DynamicObject ? ((DynamicObject) orderEntryId).getPkValue() : orderEntryId;
            manftechMap.put(String.valueOf(orderEntryId), manftech);
        }
        return manftechMap;
    }

    /**
     * 变更分录的变更日志（实体为变更单标识加 log）：变更分录ID - 日志
     */
    public static Map<String, DynamicObject> getStockChangeLogMap(DynamicObject[] changeBills, String changeName) {
        Set<Object> entryIds = new HashSet<>(16);
        for (DynamicObject bill : changeBills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(STOCKENTRY)) {
                entryIds.add(entry.getPkValue());
            }
        }
        Map<String, DynamicObject> logMap = new HashMap<>(entryIds.size());
        if (entryIds.isEmpty()) {
            return logMap;
        }
        // The log entity's name is the change bill's name plus "log"; when one entry has several
        // logs, the last one loaded replaces the earlier ones in the map.
        for (DynamicObject log : BusinessDataServiceHelper.load(changeName + "log", "id,billstatus,xstockentryid,entryidf",
                new QFilter[] {new QFilter("xstockentryid", "in", entryIds)})) {
            logMap.put(log.getString("xstockentryid"), log);
        }
        return logMap;
    }

    /**
     * Discards this thread's row cache; without this call, rows loaded by getStockF7Map stay
     * attached to the thread and are returned to its later callers.
     */
    public static void removeStockThreadLocal() {
        STOCK_ENTRY_CACHE.remove();
    }

    /**
     * 变更单所指组件清单的分录：分录ID - 分录（同一线程内缓存）
     */
    public static Map<Object, DynamicObject> getStockF7Map(DynamicObject[] changeBills, String stockName) {
        // Returns the live cached map, not a copy. Rows from earlier calls on the same thread stay
        // in it, and the keys are Long ids parsed from the row keys. With no stock numbers nothing
        // is loaded, but the cache is still returned.
        Map<Object, DynamicObject> cache = STOCK_ENTRY_CACHE.get();
        Set<String> stockNos = collect(changeBills, "stockno");
        if (!stockNos.isEmpty()) {
            for (DynamicObject stock : BusinessDataServiceHelper.load(stockName, MPDMMftGenStocksUtils.selectStockProperties(stockName),
                    new QFilter[] {new QFilter("billno", "in", stockNos)})) {
                for (DynamicObject stockEntry : stock.getDynamicObjectCollection(STOCKENTRY)) {
                    cache.put(Long.valueOf(stockEntry.getPkValue().toString()), stockEntry);
                }
            }
        }
        return cache;
    }

    /**
     * 变更单分录与组件清单分录共有的字段（不含id、seq）
     */
    public static Set<String> getAllStockEentryFields(String changeName) {
        // retainAll on a LinkedHashSet keeps the change bill's field order while dropping fields
        // that the component-list row lacks.
        Set<String> changeFields = entryFields(changeName);
        changeFields.retainAll(entryFields(EntityNameUtils.getEntityName(3, 1, changeName)));
        return changeFields;
    }

    private static Set<String> entryFields(String entityName) {
        Set<String> fields = new LinkedHashSet<>(32);
        // An entity with no stockentry collection yields an empty set, which also empties the
        // intersection.
        IDataEntityProperty entry = EntityMetadataCache.getDataEntityType(entityName).getProperties().get(STOCKENTRY);
        if (entry instanceof ICollectionProperty) {
            for (IDataEntityProperty prop : ((ICollectionProperty) entry).getItemType().getProperties()) {
                if (!(prop instanceof ICollectionProperty) && !"id".equals(prop.getName()) && !"seq".equals(prop.getName())) {
                    fields.add(prop.getName());
                }
            }
        }
        return fields;
    }

    private static Set<String> collect(DynamicObject[] changeBills, String field) {
        Set<String> values = new HashSet<>(16);
        for (DynamicObject bill : changeBills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(STOCKENTRY)) {
                String value = entry.getString(field);
                // Null and empty values are skipped and repeats collapse, so each number is
                // queried once.
                if (value != null && !value.isEmpty()) {
                    values.add(value);
                }
            }
        }
        return values;
    }
}
