/*
 * Rewrites the link rows of every entry in a target bill so that each entry links to exactly one
 * source row. That row holds the source entry table ID, the bill ID taken from the target bill's
 * orderid field, and the entry ID taken from its orderentryid field. Table definitions come from
 * the entity metadata cache, and the target entity is fixed for each helper instance.
 */
package kd.bd.mpdm.common.mftorder.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.TableDefine;

/**
 * 合并工单后修正目标单（组件清单）分录的关联：每个分录只关联到合并后的工单及工单分录
 */
public class MergeBotpAutoFixLinkHelper {

    private final String targetEntity;

    public MergeBotpAutoFixLinkHelper(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    /**
     * @param targetBill 目标单
     * @param targetEntryKey 目标单分录
     * @param srcEntity 源单（工单）实体
     * @param customParams 转换的自定义参数
     * @param srcEntryKey 源单分录
     */
    public void fixRowLink(DynamicObject targetBill, String targetEntryKey, String srcEntity, Map<String, String> customParams,
                           String srcEntryKey) {
        // Table definitions supply the link sub-entity key and the source table ID used below.
        TableDefine targetTable = EntityMetadataCache.loadTableDefine(targetEntity, targetEntryKey);
        TableDefine srcTable = EntityMetadataCache.loadTableDefine(srcEntity, srcEntryKey);
        // Link rows live in a sub-collection named after the target entry's entity key plus _lk,
        // and their fields carry the same prefix; a key x gives the collection x_lk and fields
        // such as x_lk_sbillid.
        String lkEntryKey = targetTable.getEntityKey() + "_lk";
        for (DynamicObject targetRow : targetBill.getDynamicObjectCollection(targetEntryKey)) {
            DynamicObjectCollection linkRows = targetRow.getDynamicObjectCollection(lkEntryKey);
            // Entries with no link collection, or whose collection has no type, are left
            // untouched, because a new link row cannot be built without the type.
            if (linkRows == null || linkRows.getDynamicObjectType() == null) {
                continue;
            }
            // All existing link rows are removed before the single new one is added, so each entry
            // ends up with exactly one link.
            linkRows.clear();
            DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
            linkRows.add(linkRow);
            linkRow.set(lkEntryKey + "_stableid", srcTable.getTableId());
            // Every entry receives the same bill and entry IDs, read from the target bill header
            // and not from the entry itself.
            linkRow.set(lkEntryKey + "_sbillid", targetBill.get("orderid"));
            linkRow.set(lkEntryKey + "_sid", targetBill.get("orderentryid"));
        }
    }
}
