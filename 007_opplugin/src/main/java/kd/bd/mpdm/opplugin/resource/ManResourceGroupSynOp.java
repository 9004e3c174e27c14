/*
 * Builds synchronized resource records from resource group bills when the "resourcesyn" operation
 * ends its transaction. Number, name, keyresource, enable and status are loaded beforehand so that
 * ResourceSynHelper.buildSynResource receives them on each bill.
 */
package kd.bd.mpdm.opplugin.resource;

import java.util.List;

import kd.bd.mpdm.business.helper.resource.ResourceSynHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public class ManResourceGroupSynOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Extends the platform's list of fields to load with the five that the sync helper is
        // given.
        List<String> fieldKeys = e.getFieldKeys();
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
        // Any operation key other than "resourcesyn" falls through to default, and nothing is
        // synchronized.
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
