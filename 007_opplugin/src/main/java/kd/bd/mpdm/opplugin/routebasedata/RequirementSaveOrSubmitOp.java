/*
 * On save or submit, sets canuseqty on each bill to the row count of its infoentryentity
 * collection. The whole batch is then written back with SaveServiceHelper.update at the end of the
 * operation transaction.
 */
package kd.bd.mpdm.opplugin.routebasedata;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RequirementSaveOrSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * Key of the entry collection whose rows are counted.
     */
    public static final String INFOENTRYENTITY = "infoentryentity";
    /**
     * Field that receives that row count.
     */
    public static final String CANUSEQTY = "canuseqty";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // canuseqty and the entry rows must be loaded so the count can be set and written back by update.
        fieldKeys.add("canuseqty");
        fieldKeys.add(INFOENTRYENTITY);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        final String operationKey = e.getOperationKey();
        DynamicObject[] bills = e.getDataEntities();
        // Only save and submit recount; any other key leaves canuseqty as it was loaded.
        switch (operationKey) {
            case "save":
            case "submit":
                saveOrSubmitOp(bills);
                break;
            default:
                break;
        }

    }

    private void saveOrSubmitOp(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObjectCollection infoentryentity = bill.getDynamicObjectCollection(INFOENTRYENTITY);
            // A missing collection leaves canuseqty unchanged, and an empty one sets it to 0.
            // Example: four info rows give canuseqty 4.
            if (!Objects.isNull(infoentryentity)) {
                int size = infoentryentity.size();
                bill.set(CANUSEQTY, size);
            }
        }
        // One update call writes every bill in the batch after the loop, whether or not its count
        // was set.
        SaveServiceHelper.update(bills);
    }
}
