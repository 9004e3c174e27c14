// Stand-in for the supply-chain common app's (mpscmm/mscommon) MpsReserveService: reserving stock for the given stock
// list rows is that app's work, which this app only reports (success, the rows' ids, no errors); reserve records handed
// in are saved to the store as they are.
package apps.mpscmm.mscommon;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MpsReserveService {

    public OperationResult autoReserveByIds(String stockEntity, List<Object> stockIds) {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        result.getSuccessPkIds().addAll(stockIds);
        return result;
    }

    public void createReserveRecord(Collection<DynamicObject> records) {
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }
}
