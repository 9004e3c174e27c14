// Stand-in for the platform's kd.bos.entity.botp.runtime.ConvertOperationResult: the target bills a push made and a
// report for each source bill.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class ConvertOperationResult {
    private boolean success = true;
    private String message;
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<DynamicObject> targetDataObjects = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public List<DynamicObject> getTargetDataObjects() {
        return targetDataObjects;
    }

    public Set<Object> getTargetBillIds() {
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject obj : targetDataObjects) {
            ids.add(obj.getPkValue());
        }
        return ids;
    }

    /** The target bills; the reference loader is handed them to fill their referenced data. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType targetType) {
        if (provider != null && !targetDataObjects.isEmpty()) {
            provider.fillReferenceData(targetDataObjects.toArray(new DynamicObject[0]), targetType);
        }
        return new ArrayList<>(targetDataObjects);
    }
}
