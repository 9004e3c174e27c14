/*
 * Builds synchronized resource records for personnel bills when "resourcesyn" finishes. The linked
 * user and its number are loaded along with keyresource, enable and status, and the bills are then
 * passed to ResourceSynHelper.buildSynResource.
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
public class ManpersonResSynOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("number");
        fieldKeys.add("name");
        // The "user" and "user.number" keys add the person's linked user to the loaded data, on
        // top of the fields that the resource and group sync plug-ins request.
        fieldKeys.add("user");
        fieldKeys.add("user.number");
        fieldKeys.add("keyresource");
        fieldKeys.add("enable");
        fieldKeys.add("status");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        final String operationKey = e.getOperationKey();
        DynamicObject[] bills = e.getDataEntities();
        // Only "resourcesyn" is handled; any other operation key is ignored.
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
