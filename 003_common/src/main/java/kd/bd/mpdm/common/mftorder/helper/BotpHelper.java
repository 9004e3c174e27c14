/*
 * Helpers for the rules and links that connect source bills to target bills. The first method
 * filters the cached conversion rules between two bill types down to the enabled ones. The second
 * walks the target bill's metadata for link entities, whether they sit on an entry or on the bill
 * header. It reads the source bill id from each link row.
 */
package kd.bd.mpdm.common.mftorder.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;

public class BotpHelper {

    /**
     * 加载源单和目标单转换关系规则
     *
     * @param sourceEntityNumber 源单
     * @param targetEntityNumber 目标单
     * @return 生效的转换规则对象列表
     */
    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber,
                                                     String targetEntityNumber) {
        // 加载单据间转换规则列表
        List<ConvertRuleElement> rules = ConvertRuleCache.loadRules(sourceEntityNumber, targetEntityNumber);

        // 仅返回生效的规则
        List<ConvertRuleElement> enableRules = new ArrayList<>();
        // Disabled rules are dropped, but the order of the remaining rules from the cache is kept.
        for (ConvertRuleElement rule : rules) {
            if (rule.isEnabled()) {
                enableRules.add(rule);
            }
        }

        return enableRules;
    }

    /**
     * 获取目标单据所有源单数据包Id
     *
     * @param targetBill 目标单据数据
     * @return 源单单据Id
     */
    public static List<Long> getAllSourceBillIds(DynamicObject targetBill) {

        List<Long> sourceBillIds = new ArrayList<>(16);
        // A null bill gives an empty, mutable list rather than null.
        if (null == targetBill) {
            return sourceBillIds;
        }
        final BillEntityType targetBillType = (BillEntityType) targetBill.getDataEntityType();
        // 获取所有实体对象
        final Map<String, EntityType> allEntities = targetBillType.getAllEntities();
        // Every entity of the bill type is examined. The map key is the entity name, and it is
        // also the collection property name used to read link rows.
        for (Map.Entry<String, EntityType> allEntity : allEntities.entrySet()) {
            String key = allEntity.getKey();
            EntityType entityType = allEntity.getValue();
            // 目标源单关联实体
            if (!(entityType instanceof LinkEntryType)) {
                continue;
            }
            final LinkEntryType linkEntryType = (LinkEntryType) entityType;
            final IDataEntityType parent = linkEntryType.getParent();
            // 关联实体的父实体是否属于目标单
            if (!(parent instanceof BillEntityType) && !targetBillType.getProperties().containsKey(parent.getName())) {
                continue;
            }
            // Entry-level links sit inside each entry row, so the entry collection is read by the
            // parent's name first. The link rows are then read from each entry.
            if (parent instanceof EntryType) {
                // 源单数据在分录上
                final DynamicObjectCollection targetBillEntrys = targetBill.getDynamicObjectCollection(parent.getName());
                // 分录如果没有数据就跳过
                if (null == targetBillEntrys || targetBillEntrys.isEmpty()) {
                    continue;
                }
                // 遍历每一条分录，获取目标源单关联实体
                for (DynamicObject targetBillEntry : targetBillEntrys) {
                    final DynamicObjectCollection linkDatas = targetBillEntry.getDynamicObjectCollection(key);
                    if (null == linkDatas || linkDatas.isEmpty()) {
                        continue;
                    }
                    // 获取所有源单所有包含源单数据包
                    linkDatas.stream().forEach(linkData -> sourceBillIds.add(linkData.getLong(key + "_sbillid")));
                }
            } else if (parent instanceof BillEntityType) {
                // 源单数据在单据头上
                final DynamicObjectCollection linkDatas = targetBill.getDynamicObjectCollection(key);
                if (null == linkDatas || linkDatas.isEmpty()) {
                    continue;
                }
                linkDatas.stream().forEach(linkData -> sourceBillIds.add(linkData.getLong(key + "_sbillid")));
            }
        }
        return sourceBillIds;
    }


}
