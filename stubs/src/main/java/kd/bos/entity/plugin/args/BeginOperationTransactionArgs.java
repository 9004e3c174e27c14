// Stand-in for the platform's kd.bos.entity.plugin.args.BeginOperationTransactionArgs: the operation key and the bills that passed the checks.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs extends OperationArgs {
    public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
