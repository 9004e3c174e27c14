/*
 * Locking step of the split flow. forward locks the source order headers and the selected entry
 * rows under one operation key and stores the page cache in bizData so that backward can release
 * those locks later. Rows whose lock fails are removed from bizData's shared entry id set and
 * entry map, so later steps never see them, and each one gets an error message in the response. A
 * restructure request (type "A") skips locking and gets null back. backward only unlocks through
 * the cache that forward stored.
 */
package kd.bd.mpdm.business.splitandrestruct.service.init;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.BatchMaintainHelper;
import kd.bd.mpdm.business.helper.bean.BillMutexInfo;
import kd.bd.mpdm.business.splitandrestruct.abstractservice.AbstractSplitAndRestructService;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructArgs;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.mvc.cache.PageCache;

/**
 * 拆分重组执行的锁数据逻辑
 *
 */
public class EntryLockService  extends AbstractSplitAndRestructService {

    /**
     * Operation key placed on every mutex built in forward.
     */
    private final static String OPKEY= "splitResAudit";

    /**
     *
     * @Description： split核心流程执行逻辑 Order And Entry 加锁 加锁失败的行从业务数据中移除并记录错误信息
     * @param [request, bizData, args]
     * @return kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse
     */
    @Override
    public SplitAndRestructServiceResponse forward(SplitAndRestructRequest request, SplitAndRestructBizData bizData, SplitAndRestructArgs args) {

        // 如果为重组流程，不执行加锁
        if (request.getSplitAndRestructType().equals("A")){
            // Returns null rather than an empty response, and no lock context is stored in this
            // case.
            return null;
        }
        /*
         * 1.准备数据
         *
         * */
        // 源单行Map
        Map<Long, DynamicObject> orderEntryMap = bizData.getOrderEntryMap();
        // 源单行Id
        Set<Long> orderEntryIds = bizData.getOrderEntryIds();
        // 源单Set
        Set<DynamicObject> orderObjs = new HashSet<>(orderEntryMap.values());

        // 根据源单头id去重
        Map<Long, DynamicObject> orderIdMap = orderObjs.stream().collect(
                Collectors.toMap(k -> k.getLong("id"), v -> v));
        String entityName = request.getSrcOrderEntityKey();
        // Entry collection key: used both to build entry-level mutexes and to walk the rows of a
        // header that failed to lock.
        String entryEntityKeyName = "treeentryentity";

        // 创建加锁所需页面缓存对象lockPageCache
        Long lockPageId = ID.genLongId();
        // A freshly generated id gives this run its own page cache, so all locks taken here can be
        // released together through it.
        PageCache lockPageCache = new PageCache(String.valueOf(lockPageId));
        // 页面锁缓存
        bizData.setLockContext(lockPageCache);

        // 加锁
        Set<BillMutexInfo> billMutexInfos =
                BatchMaintainHelper.buildMutexInfo(orderObjs, orderEntryIds, entityName,entryEntityKeyName, OPKEY);
        // 返回加锁失败的单据
        List<BillMutexInfo> fails =
                BatchMaintainHelper.tryLockBill(lockPageCache, billMutexInfos);

        // 构建返回对象
        SplitAndRestructServiceResponse response = new SplitAndRestructServiceResponse();

        // Each failure is either a whole order, whose id is the header id, or one entry row. The
        // id is parsed from a string, so a non-numeric id throws NumberFormatException.
        for (BillMutexInfo billMutexInfo : fails){
            Long id = Long.parseLong(billMutexInfo.getId());
            if (!billMutexInfo.isEntryId()){
                DynamicObject orderObj = orderIdMap.get(id);
                if (Objects.nonNull(orderObj) && orderObj.getLong("id") == id){
                    // 先获取这个单据所有行的id，再通过循环比较，如果是下单行，先从set中删除这一行的id返回true后，直接放入到map处理逻辑<errmessage中>
                    DynamicObjectCollection entrys = orderObj.getDynamicObjectCollection(entryEntityKeyName);
                    for (DynamicObject entry : entrys){
                        Long entryId = entry.getLong("id");
                        // remove returns true only for rows that were selected, so unselected rows
                        // of a locked order get no message, and a row hit by both a header failure
                        // and an entry failure is reported once.
                        if (orderEntryIds.remove(entryId)){
                            orderEntryMap.remove(entryId);
                            response.setErrorMessage(entryId, billMutexInfo.getErrMsg());
                        }
                    }
                }
            } else {
                if (orderEntryIds.remove(id)){
                    orderEntryMap.remove(id);
                    response.setErrorMessage(id, billMutexInfo.getErrMsg());
                }
            }
        }
        // Only failed rows appear in the response; rows that locked stay in bizData for the
        // following steps.
        return response;
    }

    /**
     *
     * @Description： 核心流程执行错误时执行反向恢复 功能解锁
     * @param [request, bizData, args]
     * @return kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse
     */
    @Override
    public SplitAndRestructServiceResponse backward(SplitAndRestructRequest request, SplitAndRestructBizData bizData, SplitAndRestructArgs args) {
        // 执行解锁数据
        PageCache lockPageCache = bizData.getLockContext();
        // Null when forward never stored a cache, as in the restructure case.
        if (lockPageCache != null ){
            BatchMaintainHelper.releasePageMutex(lockPageCache);
        }
        return null;
    }
}
