// Stand-in for the platform's kd.bos.entity.plugin.args.EndOperationTransactionArgs: the operation key and the bills that passed the checks.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class EndOperationTransactionArgs extends OperationArgs {
    public EndOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
