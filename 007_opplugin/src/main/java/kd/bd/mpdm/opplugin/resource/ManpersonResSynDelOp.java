/*
 * Deletes synchronized resource records for personnel bills through
 * ResourceSynHelper.deleteSynResource. Either the "resourcedel" operation or the standard "delete"
 * operation triggers it at the end of the transaction.
 */
package kd.bd.mpdm.opplugin.resource;

import java.util.List;

import kd.bd.mpdm.business.helper.resource.ResourceSynHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * 用户的名称、编码：person.user相关属性
 */
public class ManpersonResSynDelOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("number");
        fieldKeys.add("name");
        // Both "user" and the dotted path "user.number" are requested so that the helper can reach
        // the linked user's number through each bill.
        fieldKeys.add("user");
        fieldKeys.add("user.number");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        final String operationKey = e.getOperationKey();
        DynamicObject[] bills = e.getDataEntities();
        switch (operationKey) {
            // Unlike the resource group and plain resource variants, plain "delete" here also
            // triggers the same helper call.
            case "resourcedel":
            case "delete":
                resourceSynOp(bills);
                break;
            default:
                break;
        }

    }

    private void resourceSynOp(DynamicObject[] bills) {
        ResourceSynHelper.deleteSynResource(bills);
    }
}
