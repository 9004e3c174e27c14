/*
 * Refuses deletion of bills that already have downstream target bills. validate maps each bill id
 * to its row and fetches tracked target rows for all ids in one BFTrackerServiceHelper call. A row
 * is flagged only if one of its targets belongs to a table other than the pom_segres_log_order
 * main table.
 */
package kd.bd.mpdm.opplugin.splitrestruct.validator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 存在下游单据时禁止删除的校验
 */
public class BotpPushValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = getDataEntities();
        // With duplicate ids the map keeps the last row, but the second loop walks every entity,
        // so each copy is still checked.
        Map<Long, ExtendedDataEntity> idObjects = new HashMap<>(entities.length);
        for (ExtendedDataEntity extendedDataEntity : entities) {
            DynamicObject splitRes = extendedDataEntity.getDataEntity();
            long id = splitRes.getLong("id");
            idObjects.put(id, extendedDataEntity);
        }
        Map<Long, List<BFRow>> dirtTargetBills = BFTrackerServiceHelper.findDirtTargetBills(this.getEntityKey(), idObjects.keySet().toArray(new Long[1]));
        // 不校验的实体标识
        Long noCheckEntity = EntityMetadataCache.loadMainTableDefine("pom_segres_log_order").getTableId();
        // 校验
        for (ExtendedDataEntity extendedDataEntity : entities) {
            DynamicObject splitRes = extendedDataEntity.getDataEntity();
            long id = splitRes.getLong("id");
            List<BFRow> bfRows = dirtTargetBills.get(id);
            if (!CollectionUtils.isEmpty(bfRows)) {
                boolean isPush = false;
                for (BFRow bfRow : bfRows) {
                    // One target outside the log table is enough; targets that are all in the log
                    // table leave isPush false.
                    if (!Objects.equals(bfRow.getId().getMainTableId(), noCheckEntity)) {
                        isPush = true;
                        break;
                    }
                }
                if (isPush) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("存在下游单据，不能删除。", "BotpPushValidator_1", "bd-mpdm-opplugin", new Object[0])));
                }
            }
        }
    }
}
