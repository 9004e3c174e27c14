/*
 * Calls ResourceSynHelper.deleteSynResource on resource bills at the end of the "resourcedel"
 * operation transaction. Number and name are first added to the fields loaded onto each bill.
 */
package kd.bd.mpdm.opplugin.resource;

import java.util.List;

import kd.bd.mpdm.business.helper.resource.ResourceSynHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public class ResourceSynDelOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("number");
        fieldKeys.add("name");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        final String operationKey = e.getOperationKey();
        DynamicObject[] bills = e.getDataEntities();
        // The switch matches only "resourcedel"; bills from any other operation key pass through
        // without change.
        switch (operationKey) {
            case "resourcedel":
                resourceSynOp(bills);
                break;
            default:
                break;
        }

    }

    private void resourceSynOp(DynamicObject[] bills) {
        // The whole batch is handed to the helper in one call rather than bill by bill.
        ResourceSynHelper.deleteSynResource(bills);
    }
}
