/*
 * Creates synchronized resource records from resource bills when "resourcesyn" ends its
 * transaction. It loads number, name, keyresource, enable and status, then passes every bill in
 * the batch to ResourceSynHelper.buildSynResource in one call.
 */
package kd.bd.mpdm.opplugin.resource;

import java.util.List;

import kd.bd.mpdm.business.helper.resource.ResourceSynHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public class ResourceSynOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // The resource group sync plug-in requests the same five keys, so both bill kinds reach
        // the helper with matching fields.
        fieldKeys.add("number");
        fieldKeys.add("name");
        fieldKeys.add("keyresource");
        fieldKeys.add("enable");
        fieldKeys.add("status");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        final String operationKey = e.getOperationKey();
        DynamicObject[] bills = e.getDataEntities();
        // Operation keys other than "resourcesyn" do nothing.
        switch (operationKey) {
            case "resourcesyn":
                resourceSynOp(bills);
                break;
            default:
                break;
        }

    }

    private void resourceSynOp(DynamicObject[] bills) {
        ResourceSynHelper.buildSynResource(bills);
    }
}
