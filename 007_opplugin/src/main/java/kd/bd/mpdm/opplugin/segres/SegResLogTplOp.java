/*
 * Handles the "exprollback" operation on a log bill whose entry rows point at segment records.
 * Before the transaction it collects the segresid of every entry row with status "B" across all
 * selected bills, and it refuses the operation when there are none. Otherwise it asks
 * BotpLinkBillDealHelper to delete all downstream bills linked to those "pom_segresbill" records,
 * leaving "pom_segres_log_order" out. A non-empty message returned from that call becomes an error
 * that stops the operation. Any other operation key passes through unchanged.
 */
package kd.bd.mpdm.opplugin.segres;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.botp.BotpLinkBillDealHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;

public class SegResLogTplOp extends AbstractOperationServicePlugIn{
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Both entry fields are read by the rollback below, so they must be loaded.
        e.getFieldKeys().add("entryentity.segresid");
        e.getFieldKeys().add("entryentity.status");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String opKey = e.getOperationKey();
        if ("exprollback".equals(opKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            // Flattens the entries of all bills. For example, two bills whose entries have
            // statuses [B, A] and [B] give two ids. Duplicate ids are kept.
            List<Long> segResIds = Arrays.stream(dataEntities)
                    .flatMap(k -> k.getDynamicObjectCollection("entryentity").stream())
                    .filter(k -> "B".equals(k.getString("status")))
                    .map(k -> k.getLong("segresid"))
                    .collect(Collectors.toList());
            // Throwing here aborts the operation for every selected bill, not only for the bills
            // that have no "B" rows.
            if (segResIds.isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("没有异常数据，无需回滚。", "SegResLogTplOp_2", "bd-mpdm-opplugin")));
            }
            List<String> excludeNumber = new ArrayList<String>(8);
            // Bills of this type are excluded from the downstream deletion.
            excludeNumber.add("pom_segres_log_order");
            Map<String,String> opParam = new HashMap<>();
            opParam.put("SegResLogId","");
            // Returns a message string, where an empty value means every linked bill was removed.
            String rollbackResult = BotpLinkBillDealHelper.deleteAllDownLink(true, true, "pom_segresbill", segResIds.toArray(new Long[0]), excludeNumber, opParam);
            if (StringUtils.isNotEmpty(rollbackResult)) {
                // The helper's message is inserted at %1$s, and the exception stops the operation
                // before its transaction begins.
                throw new KDBizException(String.format(ResManager.loadKDString("异常数据清理失败：%1$s。", "SegResLogTplOp_1", "bd-mpdm-opplugin"), rollbackResult));
            }
        }
    }
}
