/*
 * Applies a batch-maintenance bill's entries to the bills they name. writeBack gathers the
 * "targetbillid" values, loads each bill once and dispatches every entry by "maintaintype" to the
 * add, change or delete helper. Those helpers edit the target bill's entry collection, named by
 * targetEntryName, in memory. All loaded bills are then saved in one save call, after which the
 * batch entries are updated. The helpers copy fields by matching property names and find rows by
 * primary key, and getErrDetail builds the text of the exception thrown when the save fails.
 */
package kd.bd.mpdm.formplugin.batchmaintain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.bean.BillMutexInfo;
import kd.bd.mpdm.common.enums.BatchMaintainChangeType;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 批量修改单回写工具类
 *
 */
public class BatchMaintainWriteBackUtil {

    /**
     * 批量修改单提交时，回写被修改单据
     *
     * @param batchEntrys     批量修改单分录
     * @param targetEntityNum 业务实体编号
     * @param targetEntryName 单据分录标识
     */
    public static void writeBack(DynamicObjectCollection batchEntrys, String targetEntityNum, String targetEntryName) {

        // 存储所有被修改单据
        Map<Long, DynamicObject> targetBillIdObj = new HashMap<>();
        // 获取所有被修改单据ID
        Set<Long> billIds = batchEntrys.stream().map(entry -> entry.getLong("targetbillid")).collect(Collectors.toSet());
        // An empty batchEntrys yields no ids, so nothing is loaded or saved and the collection is
        // left unchanged.
        if (billIds.size() > 0) {
            // 获取被更新单据实体元数据信息
            MainEntityType targetBillMainType = EntityMetadataCache.getDataEntityType(targetEntityNum);
            // 获取被更新的单据集合
            DynamicObject[] billEntitys = BusinessDataServiceHelper.load(billIds.toArray(), targetBillMainType);
            // 转换成Map
            for (DynamicObject billEntity : billEntitys) {
                // Keyed by id so each batch entry finds its bill; an id that did not load has no
                // key, get returns null, and the helpers leave that entry's work undone.
                targetBillIdObj.put(billEntity.getLong("id"), billEntity);
            }
            // 新增分录
            List<DynamicObject> insertList = new ArrayList<>();
            // 删除分录
            List<DynamicObject> deleteList = new ArrayList<>();
            // Entries run in collection order, and several entries for the same bill all edit the
            // same loaded object; a maintaintype matching none of the codes is skipped.
            for (DynamicObject batchEntry : batchEntrys) {
                // 被修改单据ID
                long targetBillId = batchEntry.getLong("targetbillid");
                // 变更类型：新增、修改、删除
                String maintainType = batchEntry.getString("maintaintype");
                // 根据修改类型维护单据
                if (BatchMaintainChangeType.ADD.getCode().equals(maintainType)) {
                    // ADD entries are remembered in insertList so their type can be switched to
                    // MODIFY once the save succeeds.
                    maintainBillForNew(targetEntryName, batchEntry, targetBillIdObj.get(targetBillId));
                    insertList.add(batchEntry);
                } else if (BatchMaintainChangeType.MODIFY.getCode().equals(maintainType)) {
                    maintainBillForChange(targetEntryName, batchEntry, targetBillIdObj.get(targetBillId));
                } else if (BatchMaintainChangeType.DELETE.getCode().equals(maintainType)
                        || BatchMaintainChangeType.REPLACE_DELETE.getCode().equals(maintainType)) {
                    // DELETE and REPLACE_DELETE both remove the target row with the same primary
                    // key, and the entry is later dropped from batchEntrys.
                    maintainBillForDelete(targetEntryName, batchEntry, targetBillIdObj.get(targetBillId));
                    deleteList.add(batchEntry);
                }
            }
            // Reached when none of the ids loaded: nothing is saved, and no maintaintype or
            // batchEntrys change is made.
            if (targetBillIdObj.isEmpty()) {
                return;
            }

            // 组装单据
            Collection<DynamicObject> values = targetBillIdObj.values();
            OperateOption create = OperateOption.create();
            // The save runs with the variables "ishasright" and "ignoreinteraction" both set to
            // the string "true".
            create.setVariableValue("ishasright", "true");
            create.setVariableValue("ignoreinteraction", "true");
            // 执行保存逻辑
            OperationResult saveOperate =
                    SaveServiceHelper.saveOperate(targetEntityNum, values.toArray(new DynamicObject[0]), create);
            if (!saveOperate.isSuccess()) {
                // Throwing here skips the updates below, so on failure the batch entries keep
                // their types and deleted entries stay in batchEntrys; the message joins the
                // entity display name with getErrDetail's text.
                throw new KDBizException(new ErrorCode("BatchMaintainWriteBack", String.format(
                        ResManager.loadKDString("批量修改%1$s失败，原单异常信息：%2$s。",
                                "BatchMaintainWriteBackUtil_1",
                                "bd-mpdm-formplugin", new Object[] {}),
                        targetBillMainType.getDisplayName().getLocaleValue(),
                        getErrDetail(saveOperate))));
            }
            // 处理本次维护时新增的分录，已经更新到被修改单据中，之后在次修改时应该当做修改处理
            insertList.forEach(insertEntry -> insertEntry.set("maintaintype", BatchMaintainChangeType.MODIFY.getCode()));
            // 处理本次维护时删除的分录，已经更新到被修改单据中，之后无需再次处理
            batchEntrys.removeIf(deleteList::contains);
        }
    }

    /**
     * 在单据的某一个分录中新增一行
     *
     * @param entryName    分录正式名称
     * @param maintainEntry 分录实体
     * @param targetEntity           被维护的单据
     */
    public static void maintainBillForNew(String
                                                  entryName, DynamicObject maintainEntry, DynamicObject targetEntity) {
        // A null target, meaning the bill did not load, leaves everything unchanged. Otherwise the
        // new row's seq becomes the row count after adding, so three existing rows give seq 4.
        if (targetEntity != null) {
            // 获取待处理的单据行
            DynamicObjectCollection targetEntrys = targetEntity.getDynamicObjectCollection(entryName);
            // 获取分录类型
            DynamicObjectType targetEntryType = targetEntrys.getDynamicObjectType();
            // 创建一行维护
            DynamicObject newEntry = targetEntrys.addNew();
            // 复制数据
            targetEntryType.getProperties().forEach(prop -> {
                // Only properties that exist in both the target entry type and the batch entry are
                // copied, by name; fields the batch entry lacks keep the new row's defaults.
                if (maintainEntry.containsProperty(prop.getName())) {
                    newEntry.set(prop.getName(), maintainEntry.get(prop.getName()));
                }
            });
            // 新行的Seq取当前目标单据分录行数
            newEntry.set("seq", targetEntrys.size());
        }
    }

    /**
     * 更新单据中某一个分录的数据<br>
     *
     * @param entryName    分录正式名称
     * @param maintainEntry 分录实体
     * @param targetEntity           被维护的单据
     */
    public static void maintainBillForChange(String entryName, DynamicObject maintainEntry, DynamicObject targetEntity) {
        // A null target leaves everything unchanged.
        if (targetEntity != null) {
            // 获取分录类型
            DynamicObjectType targetEntryType = targetEntity.getDynamicObjectCollection(entryName).getDynamicObjectType();
            // 根据分录主键寻找对应行
            Optional<DynamicObject> optional = targetEntity.getDynamicObjectCollection(entryName).stream()
                    .filter(entry -> entry.getPkValue().equals(maintainEntry.getPkValue())).findFirst();

            // When no target row has the batch entry's primary key, nothing is changed for this
            // entry.
            if (optional.isPresent()) {
                DynamicObject targetEntry = optional.get();
                // 复制数据
                targetEntryType.getProperties().forEach(prop -> {
                    // Copying works as in maintainBillForNew: same-named properties overwrite the
                    // row's values, and the rest keep their values.
                    if (maintainEntry.containsProperty(prop.getName())) {
                        targetEntry.set(prop.getName(), maintainEntry.get(prop.getName()));
                    }
                });
            }
        }
    }

    /**
     * 删除单据中与维护分录主键相同的分录
     *
     * @param entryName    分录正式名称
     * @param maintainEntry 分录实体
     * @param targetEntity           被维护的单据
     */
    public static void maintainBillForDelete(String entryName, DynamicObject maintainEntry, DynamicObject targetEntity) {
        if (targetEntity != null) {
            DynamicObjectCollection stockEntryCol = targetEntity.getDynamicObjectCollection(entryName);
            // Every row with an equal primary key is removed; with no match the collection is
            // unchanged.
            stockEntryCol.removeIf(entry -> entry.getPkValue().equals(maintainEntry.getPkValue()));
        }
    }

    /**
     * 获取异常信息
     *
     * @param optResult 目标单据处理结果
     * @return 异常详情
     */
    public static String getErrDetail(OperationResult optResult) {
        // The overall message, when present, comes first, followed by each error or validation
        // message, joined with no separator.
        StringBuilder errDetail = new StringBuilder();
        if (optResult.getMessage() != null) {
            errDetail.append(optResult.getMessage());
        }
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage());
        }
        return errDetail.toString();
    }

    /**
     * 获取互斥信息
     *
     * @param targetEntityNum 目标单据的单据标识
     * @param newObj          新增的分录
     * @return BillMutexInfo
     */
    private Set<BillMutexInfo> getMutexInfoForAddNew(String targetEntityNum, DynamicObject newObj) {
        // Builds a one-element set describing the entry for the "batchMaintain" operation. The
        // entry's primary key is the id, its "targetbillid" is the parent id, and its "billno" and
        // "seq" are copied as strings.
        Set<BillMutexInfo> mutexInfos = new HashSet<>();

        BillMutexInfo mutexInfo = new BillMutexInfo();
        mutexInfo.setId(String.valueOf(newObj.getPkValue()));
        mutexInfo.setParentId(String.valueOf(newObj.getString("targetbillid")));
        mutexInfo.setBillNo(newObj.getString("billno"));
        mutexInfo.setSeq(newObj.getString("seq"));
        mutexInfo.setEntryId(true);
        mutexInfo.setEntityName(targetEntityNum);
        mutexInfo.setOpKey("batchMaintain");
        mutexInfos.add(mutexInfo);

        return mutexInfos;
    }

}
