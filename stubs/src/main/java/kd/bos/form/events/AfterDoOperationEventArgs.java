// Stand-in for the platform's kd.bos.form.events.AfterDoOperationEventArgs: a form operation that ran, with its key and result.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;

public class AfterDoOperationEventArgs extends java.util.EventObject {
    private String operateKey;
    private OperationResult operationResult;
    private ListSelectedRowCollection listSelectedData;

    public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult) {
        super(source);
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult, ListSelectedRowCollection listSelectedData) {
        super(source);
        this.operateKey = operateKey;
        this.operationResult = operationResult;
        this.listSelectedData = listSelectedData;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}
