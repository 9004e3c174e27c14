// Stand-in for the platform's kd.bos.entity.plugin.args.AfterOperationArgs: the operation key and the bills that passed the checks.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterOperationArgs extends OperationArgs {
    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
