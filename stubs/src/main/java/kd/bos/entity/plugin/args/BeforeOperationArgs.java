// Stand-in for the platform's kd.bos.entity.plugin.args.BeforeOperationArgs: the bills before the transaction; a plug-in may cancel.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs extends OperationArgs {
    public boolean cancel;
    private String cancelMessage;
    private final List<ExtendedDataEntity> validExtDataEntities;

    public BeforeOperationArgs(String operationKey, List<ExtendedDataEntity> validExtDataEntities) {
        super(operationKey, toArray(validExtDataEntities));
        this.validExtDataEntities = validExtDataEntities;
    }

    private static DynamicObject[] toArray(List<ExtendedDataEntity> entities) {
        DynamicObject[] objs = new DynamicObject[entities.size()];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = entities.get(i).getDataEntity();
        }
        return objs;
    }

    public List<ExtendedDataEntity> getValidExtDataEntities() {
        return validExtDataEntities;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
