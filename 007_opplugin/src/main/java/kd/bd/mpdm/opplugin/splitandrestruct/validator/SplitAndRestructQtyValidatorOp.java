/*
 * Checks that, for every order entry, the quantity from SplitResBenchUtil.getSplitResQty still
 * equals the one from getRealitySplitResQty. validate gathers the bills and builds both quantity
 * maps keyed by entry id. It also builds entry-to-bill-number and entry-to-sequence maps, then
 * hands all four maps to validSplitAndRestructQty. Any mismatch throws one KDBizException for the
 * whole batch instead of marking single rows.
 */
package kd.bd.mpdm.opplugin.splitandrestruct.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.splitandrestruct.util.SplitResBenchUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

/**
 * 分割/改制结果产出数量校验插件
 */
public class SplitAndRestructQtyValidatorOp extends AbstractValidator {

    @Override
    public void validate() {
        // 分割/改制单
        List<DynamicObject> segResBillList = new ArrayList<>(16);
        Arrays.stream(getDataEntities()).forEach(f -> segResBillList.add(f.getDataEntity()));
        //分割/改制可分割/改制数、实际分割/改制数
        Map<Long, BigDecimal> entrySegResBaseqtyMap = SplitResBenchUtil.getSplitResQty(segResBillList);
        // The empty map passed here is created inline and no reference to it is kept, so anything
        // the utility puts into it is discarded.
        Map<Long, BigDecimal> entrySeparableBaseqtyMap = SplitResBenchUtil.getRealitySplitResQty(segResBillList, new HashMap<>(16));
        //分割/改制单与订单关系
        Map<Long, String> entryToBillnoMap = new HashMap<>(16);
        Map<Long, Integer> entryToSeqMap = new HashMap<>(16);
        // Fills both maps in place; they must be filled before the comparison because the error
        // text reads bill number and sequence from them.
        SplitResBenchUtil.getOrderBillNoAndSeq(segResBillList, entryToBillnoMap, entryToSeqMap);
        //数量、分录比较,校验
        validSplitAndRestructQty(entrySegResBaseqtyMap, entrySeparableBaseqtyMap, entryToBillnoMap, entryToSeqMap);
    }

    /**
     * 数量比较,校验
     *
     * @param entrySegResBaseqtyMap         工单id_order、相关数量
     * @param entrySeparableBaseqtyMap      工单id_order、相关数量
     * @param entryToBillnoMap              工单id_order、单据编号
     * @param entryToSeqMap                 工单id_order、分录序号
     */
    private void validSplitAndRestructQty(Map<Long, BigDecimal> entrySegResBaseqtyMap,
                                          Map<Long, BigDecimal> entrySeparableBaseqtyMap,
                                          Map<Long, String> entryToBillnoMap,
                                          Map<Long, Integer> entryToSeqMap) {
        Set<Long> ilegalEntryIdSet = new HashSet<>(16);
        //数量、分录比较<将要改变数量的invtrackdetailEntryId>
        Set<Long> legalEntryIdSet = entrySegResBaseqtyMap.keySet();
        // Only keys of the getSplitResQty map are visited; entries present only in the other map
        // are not compared.
        for (Map.Entry<Long, BigDecimal> entrySegResBaseqty : entrySegResBaseqtyMap.entrySet()) {
            Long orderEntryId = entrySegResBaseqty.getKey();
            BigDecimal baseQty = entrySegResBaseqty.getValue();
            // compareTo ignores scale, so 10 against 10.00 passes, while 10 against 9.5 marks the
            // entry.
            if (entrySeparableBaseqtyMap.get(orderEntryId).compareTo(baseQty) == 0) {
            } else {
                ilegalEntryIdSet.add(orderEntryId);
            }
        }
        // Messages are appended with no separator in HashSet order, so several mismatched entries
        // yield one long string.
        StringBuilder errorMsg = new StringBuilder();
        // 若集合非空则追加错误信息
        if (!ilegalEntryIdSet.isEmpty()) {
            for (Long entryId : ilegalEntryIdSet) {
                String billno = entryToBillnoMap.get(entryId);
                int seq = entryToSeqMap.get(entryId);
                errorMsg.append(String.format(ResManager.loadKDString("工单%1$s第%2$s行：可分割/改制数量有变，已为您更新，请重新执行分割/改制。", "SplitAndRestructQtyValidatorOp_0", "bd-mpdm-opplugin", new Object[0]), billno, seq));
            }
        }

        // 抛出错误信息
        if (errorMsg.length() > 0) {
            // Throwing stops the operation for every selected bill, not only those whose entries
            // mismatched.
            throw new KDBizException(errorMsg.toString());
        }
    }
}
