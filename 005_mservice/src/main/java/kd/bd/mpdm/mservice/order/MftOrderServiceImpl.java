/*
 * Implements the order service interface as a thin facade in which each method passes its
 * arguments unchanged to a business helper and returns that helper's result. Usage-quantity
 * matching goes to StockCulUtils, order splitting to OrderSpliteService and entry sequence lookup
 * to MftorderChangeLogUtils. Close or invalidate, change, quantity update and separable quantity
 * calculation go to an OrderCommonService created anew inside each call, so calls share nothing
 * but the static logger.
 */
package kd.bd.mpdm.mservice.order;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.MftorderChangeLogUtils;
import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bd.mpdm.business.mftorder.OrderSpliteService;
import kd.bd.mpdm.common.mftorder.utils.StockCulUtils;
import kd.bd.mpdm.mservice.api.order.IMftOrderService;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 工单服务类
 */
public class MftOrderServiceImpl implements IMftOrderService {
    private static final Log logger = LogFactory.getLog(MftOrderServiceImpl.class);
    /**
     * 根据工单分录id批量匹配用量
     * @param orderEntryIdList
     * @param orderName
     */
    @Override
    public void batchCulUseQtyByOrderEntryId(List<Long> orderEntryIdList,String orderName) {
        StockCulUtils.batchCulUseQtyByOrderEntryId(orderEntryIdList, orderName);
    }

    @Override
    public JSONObject splitOrder(JSONObject param) {
        JSONObject result = OrderSpliteService.splitMftOrderService(param);
        return result;
    }

    @Override
    public Map<Long,Map<String,Object>> closeOrInvalidOrderByOrderEntryId(Set<Long> orderEntryIdSet, String orderEntity) {
        Map<Long,Map<String,Object>> result=null;
        // Logs the target entity before delegating so a failing close or invalidate can be traced
        // to its entity name.
        logger.info(String.format("start invoke closeOrInvalidOrder:orderEntity:%s",orderEntity));
        OrderCommonService orderCommonService=new OrderCommonService();
        result=orderCommonService.closeOrInvalidOrderByOrderEntryId(orderEntryIdSet,orderEntity);
        logger.info("closeOrInvalidOrder end。");
        return result;
    }

    @Override
    public Map<Long, Map<String, Object>> xOrderByOrderEntryIdNew(Map<Long, Map<String, Object>> orderEntryIdAndChangeInfo, String orderEntity) {

        // The guard avoids building the formatted message when info logging is off.
        if(logger.isInfoEnabled()){
            logger.info(String.format("start invoke xOrderByOrderEntryIdNew:orderEntity:%s",orderEntity));
        }
        // A fresh OrderCommonService per call keeps concurrent requests from sharing helper state.
        OrderCommonService orderCommonService=new OrderCommonService();
        return orderCommonService.xOrderByOrderEntryIdNew(orderEntryIdAndChangeInfo,orderEntity);
    }

    /**
     * 取分录最后一行顺序号
     * @param orderEntry
     * @return
     */
    @Override
    public int getOrderEntrySeq(DynamicObjectCollection orderEntry) {
        return MftorderChangeLogUtils.getOrderSeq(orderEntry);
    }

    /**
     * 更新工单分录数量
     * @param orderEntity
     * @param orderChangeQtyMap
     * @param argsMap
     * @return    Long orderId, Long entryId ,   String processFlag
     */
    @Override
    public Map<Long,Map<Long,String>> updateOrderEntryQty(String orderEntity, Map<Long,Map<Long, List<BigDecimal>>> orderChangeQtyMap, Map<String,Object> argsMap){
        // The result is keyed by order id, then entry id, mapping to a process flag string; the
        // flag values themselves are produced by OrderCommonService.
        OrderCommonService orderCommonService = new OrderCommonService();
        return orderCommonService.updateOrderEntryQty(orderEntity,orderChangeQtyMap,argsMap);
    }


    @Override
    public Map<Long, BigDecimal> calPomSeparableBaseQty(String orderEntity, Set<Long> orderEntryIds){
        OrderCommonService orderCommonService = new OrderCommonService();
        return orderCommonService.calSeparableBaseQty(orderEntity, orderEntryIds);
    }
}
