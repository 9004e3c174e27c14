/*
 * After save or submit, stores on each bill the number of rows in its "manresource" entry as
 * canuseqty. All bills are then written back with SaveServiceHelper.update.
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

public class ManResourceSaveOrSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // canuseqty is requested so that the count set in saveOrSubmitOp is on the loaded bill
        // when update writes it.
        fieldKeys.add("canuseqty");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        final String operationKey = e.getOperationKey();
        DynamicObject[] bills = e.getDataEntities();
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
            DynamicObjectCollection infoentryentity = bill.getDynamicObjectCollection("manresource");
            // A bill without the entry collection keeps its existing canuseqty, and an empty
            // collection sets it to 0. Example: three rows give canuseqty 3.
            if (!Objects.isNull(infoentryentity)) {
                int size = infoentryentity.size();
                bill.set("canuseqty", size);
            }
        }
        // update runs once for the whole batch after the loop, including bills whose count was not
        // changed.
        SaveServiceHelper.update(bills);
    }
}
