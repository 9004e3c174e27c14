/*
 * Handles mutex locks for batch maintenance of bills. buildMutexInfo turns bills into per-entry or
 * whole-bill lock requests. tryLockBill acquires each request and records every success as a JSON
 * entry (entity, opKey, id) under one page-cache key. releasePageMutex later releases exactly the
 * locks recorded under that key and clears it, so both calls must use the same page cache.
 * checkLockedByBatchOp probes the batchMaintain lock by taking it and releasing it at once.
 */
package kd.bd.mpdm.business.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.business.helper.bean.BillMutexInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mvc.cache.PageCache;

/**
 * 批量维护的单据互斥辅助类：构建单据/分录的互斥信息，按页面加锁、解锁，并判断单据是否被批量维护锁定。
 */
public class BatchMaintainHelper {

    /** 页面缓存中记录已加锁对象的键 */
    private static final String PAGE_MUTEX_KEY = "batchmaintain_mutex";

    /** 批量维护操作的互斥操作 */
    private static final String BATCH_OPKEY = "batchMaintain";

    /**
     * 为单据构建互斥信息：单据有分录在 entryIds 中时按分录加锁，否则按整单加锁。
     */
    public static Set<BillMutexInfo> buildMutexInfo(Set<DynamicObject> bills, Set<Long> entryIds, String entityName,
                                                    String entryEntityName, String opKey) {
        Set<BillMutexInfo> mutexInfos = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            // Null bills are skipped without producing a request.
            if (bill == null) {
                continue;
            }
            String billId = String.valueOf(bill.getPkValue());
            String billNo = bill.getString("billno");
            boolean hasEntry = false;
            // A null or empty entryIds set makes every bill a whole-bill lock.
            if (entryIds != null && !entryIds.isEmpty()) {
                for (DynamicObject entry : bill.getDynamicObjectCollection(entryEntityName)) {
                    // Example: bill 1001 has entries 11 and 12, and only 12 is in entryIds. That
                    // yields one entry request with id 12, parentId 1001 and that row's seq. A
                    // bill with no selected entry yields one request with id and parentId both
                    // 1001.
                    if (entryIds.contains(entry.getLong("id"))) {
                        hasEntry = true;
                        mutexInfos.add(newInfo(String.valueOf(entry.getPkValue()), billId, billNo,
                                entry.getString("seq"), true, entityName, opKey));
                    }
                }
            }
            // Falls back to a whole-bill request when none of the bill's entries were selected.
            // seq is left empty for it.
            if (!hasEntry) {
                mutexInfos.add(newInfo(billId, billId, billNo, "", false, entityName, opKey));
            }
        }
        return mutexInfos;
    }

    private static BillMutexInfo newInfo(String id, String parentId, String billNo, String seq, boolean isEntry,
                                         String entityName, String opKey) {
        BillMutexInfo info = new BillMutexInfo();
        info.setId(id);
        info.setParentId(parentId);
        info.setBillNo(billNo);
        info.setSeq(seq);
        info.setEntryId(isEntry);
        info.setEntityName(entityName);
        info.setOpKey(opKey);
        return info;
    }

    /**
     * 逐个申请互斥锁，成功的记入页面缓存，返回加锁失败的信息（带失败原因）。
     */
    public static List<BillMutexInfo> tryLockBill(PageCache pageCache, Set<BillMutexInfo> mutexInfos) {
        // New successes are appended to locks already recorded, so repeated calls on one page
        // accumulate.
        List<BillMutexInfo> fails = new ArrayList<>(16);
        String cached = pageCache.get(PAGE_MUTEX_KEY);
        JSONArray locked = cached == null ? new JSONArray() : JSON.parseArray(cached);
        for (BillMutexInfo info : mutexInfos) {
            StringBuilder lockMsg = new StringBuilder();
            // On failure lockMsg receives the reason, which is appended to the error text.
            if (MutexHelper.require(info.getEntityName(), info.getId(), info.getOpKey(), true, lockMsg)) {
                JSONObject lock = new JSONObject();
                lock.put("entity", info.getEntityName());
                lock.put("opKey", info.getOpKey());
                lock.put("id", info.getId());
                locked.add(lock);
            } else {
                // An entry request's message names the bill number and the row seq; a whole-bill
                // message names only the bill number.
                String msg = info.isEntryId()
                        ? String.format(ResManager.loadKDString("单据%1$s第%2$s行已被锁定：%3$s", "BatchMaintainHelper_0", "bd-mpdm-business", new Object[0]), info.getBillNo(), info.getSeq(), lockMsg)
                        : String.format(ResManager.loadKDString("单据%1$s已被锁定：%2$s", "BatchMaintainHelper_1", "bd-mpdm-business", new Object[0]), info.getBillNo(), lockMsg);
                info.setErrMsg(msg);
                fails.add(info);
            }
        }
        // The list is written back even when every request failed, so earlier entries are kept.
        pageCache.put(PAGE_MUTEX_KEY, locked.toJSONString());
        return fails;
    }

    /**
     * 释放页面缓存中记录的全部互斥锁。
     */
    public static void releasePageMutex(PageCache pageCache) {
        // Nothing recorded means there is nothing to release.
        String cached = pageCache.get(PAGE_MUTEX_KEY);
        if (cached == null) {
            return;
        }
        JSONArray locked = JSON.parseArray(cached);
        for (int i = 0; i < locked.size(); i++) {
            JSONObject lock = locked.getJSONObject(i);
            MutexHelper.release(lock.getString("entity"), lock.getString("opKey"), lock.getString("id"));
        }
        // The recorded list is cleared after every lock in it has been released.
        pageCache.put(PAGE_MUTEX_KEY, null);
    }

    /**
     * 刷新分录并把焦点定位到指定行。
     */
    public static void updateViewAndReFocus(IFormView view, String entryKey, int row) {
        // The current row is set before updateView so that the refreshed entry grid shows that row
        // as current.
        view.getModel().setEntryCurrentRowIndex(entryKey, row);
        view.updateView(entryKey);
    }

    /**
     * 判断单据是否被批量维护占用：申请批量维护锁失败即被占用，成功则立即释放。
     */
    public static boolean checkLockedByBatchOp(String entityName, String billId, StringBuilder lockMsg) {
        // Success means the batchMaintain lock was free. It is released at once, so the check
        // leaves no lock behind.
        if (MutexHelper.require(entityName, billId, BATCH_OPKEY, true, lockMsg)) {
            MutexHelper.release(entityName, BATCH_OPKEY, billId);
            return false;
        }
        return true;
    }
}
