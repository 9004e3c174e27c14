/*
 * Save-time validation for kitting analysis documents, with a second branch for any other entity
 * key using the same entries. Each document is first checked on its own: a stocksetup other than
 * "1" needs at least one inventory scope row, and at least one supply scope row must have
 * kittingoperation on. Duplicate checks then run across all entries of all documents in the batch.
 * For mpdm_kittinganalysis, order entry ids and inventoryorg/warehouse/location triples must be
 * unique; for other entity keys, inventoryorg/priority pairs must be unique. Each error is
 * attached to the document holding the later duplicate.
 */
package kd.bd.mpdm.opplugin.kitting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 齐套分析保存校验器
 */
public class KittingAnalysisSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        String errorMsg;
        ExtendedDataEntity[] array = this.dataEntities;
        for (int i = 0; i < array.length; i++) {
            DynamicObject obj = array[i].getDataEntity();
            // 库存范围分录
            String stocksetup = obj.getString("stocksetup");
            // A stocksetup of "1" means all warehouses, so the scope entry is required only for
            // other values; the comparison ignores case.
            if (!"1".equalsIgnoreCase(stocksetup) && obj.getDynamicObjectCollection("invscopeentity").isEmpty()) {
                errorMsg = String.format(ResManager.loadKDString(
                        "仓库设置不是全部仓库，请至少录入一行库存范围分录。",
                        "KittingAnalysisSaveValidator_1", "bd-mpdm-opplugin", new Object[0]));
                this.addErrorMessage(array[i], errorMsg);
            }

            // 供应范围分录要有一行是开启
            DynamicObjectCollection collections = obj.getDynamicObjectCollection("supplyscopeentry");
            // The set only ever holds "1", so an empty set means no row switched kittingoperation
            // on.
            Set<String> set = new HashSet<>();
            for (DynamicObject collection : collections) {
                if (collection.getBoolean("kittingoperation")) {
                    set.add("1");
                }
            }
            // An empty supply scope entry also fails here, since the loop adds nothing.
            if (set.isEmpty()) {
                errorMsg = String.format(ResManager.loadKDString("供应范围分录需至少有一行分录开启参与运算。",
                        "KittingAnalysisSaveValidator_4", "bd-mpdm-opplugin", new Object[0]));
                this.addErrorMessage(array[i], errorMsg);
            }

        }

        String entityName = getEntityKey();
        if ("mpdm_kittinganalysis".equalsIgnoreCase(entityName)) {
            // These collections span the whole batch, so the same order entry in two documents is
            // also rejected.
            Set<Long> orderEntryIds = new HashSet<>();
            Set<Long> orderSeq = new HashSet<>();
            Map<Long, Integer> orderEntryIdAndSeq = new HashMap<>();
            for (int i = 0; i < array.length; i++) {
                DynamicObject obj = array[i].getDataEntity();
                DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryentity) {
                    Long orderEntryId = entry.getLong("orderentryid");
                    if (orderEntryIds.contains(orderEntryId)) {
                        // The first placeholder is the seq of the first row seen with this id,
                        // possibly in an earlier document; the second is the current row's seq.
                        // For example, rows 2 and 5 sharing an id produce "第2行和第5行…".
                        errorMsg = String.format(ResManager.loadKDString("第%1$s行和第%2$s行存在相同的生产工单分录，不能保存。",
                                "KittingAnalysisSaveValidator_2", "bd-mpdm-opplugin", new Object[0]),
                                orderEntryIdAndSeq.get(orderEntryId), entry.getInt("seq"));
                        this.addErrorMessage(array[i], errorMsg);
                    } else {
                        orderEntryIds.add(orderEntryId);
                        // Only the first occurrence is stored, so a third duplicate is still
                        // reported against the first row.
                        orderEntryIdAndSeq.put(orderEntryId, entry.getInt("seq"));
                    }
                }
            }

            Set<String> keys = new HashSet<>();
            Map<String, Integer> keyAndSeq = new HashMap<>();
            for (int i = 0; i < array.length; i++) {
                DynamicObject obj = array[i].getDataEntity();
                DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("invscopeentity");
                for (DynamicObject entry : entryentity) {
                    // Example: org 10, warehouse 20 and location 0 give the key "10-20-0"; the
                    // dashes keep differently split ids apart.
                    String key = entry.getLong("inventoryorg.id") + "-" + entry.getLong("warehouse.id") + "-"
                            + entry.getLong("location.id");
                    if (keys.contains(key)) {
                        errorMsg = String.format(
                                ResManager.loadKDString("第%1$s行和第%2$s行存在相同的库存组织，仓库，仓位，不能保存。", "KittingAnalysisSaveValidator_3",
                                        "bd-mpdm-opplugin", new Object[0]),
                                keyAndSeq.get(key), entry.getInt("seq"));
                        this.addErrorMessage(array[i], errorMsg);
                    } else {
                        keys.add(key);
                        keyAndSeq.put(key, entry.getInt("seq"));
                    }
                }
            }
        }else{
            // For entity keys other than mpdm_kittinganalysis, uniqueness is checked by inventory
            // org and priority instead of by order entries and locations.
            Set<String> prioritys = new HashSet<>();
            Map<String, Integer> keyAndSeq = new HashMap<>();
            for (int i = 0; i < array.length; i++) {
                DynamicObject obj = array[i].getDataEntity();
                DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("invscopeentity");
                for (DynamicObject entry : entryentity) {
                    Long invOrgId = entry.getLong("inventoryorg.id");
                    Integer priority = entry.getInt("priority");
                    // Example: org 10 with priority 1 gives "10-1"; the same org may repeat with a
                    // different priority.
                    String key = invOrgId + "-" + priority;
                    if (prioritys.contains(key)) {
                        errorMsg = String.format(
                                ResManager.loadKDString("第%1$s行和第%2$s行存在相同的库存组织和优先级，不能保存。", "KittingAnalysisSaveValidator_7",
                                        "bd-mpdm-opplugin", new Object[0]),
                                keyAndSeq.get(key), entry.getInt("seq"));
                        this.addErrorMessage(array[i], errorMsg);
                    } else {
                        prioritys.add(key);
                        keyAndSeq.put(key, entry.getInt("seq"));
                    }
                }
            }
        }

    }
}
