// Stand-in for the platform's kd.bos.servicehelper.operation.SaveServiceHelper: writes objects to the in-memory store
// (host.DataStore: new ids where missing, inserted or merged) and records the links its rows' link entries carry; saveOperate runs the "save" operation with its plug-ins.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            host.DataStore.get().save(obj);
            kd.bos.servicehelper.botp.BFTrackerServiceHelper.addLinksOf(obj);
        }
        return dataEntities;
    }

    public static Object[] save(DynamicObject[] dataEntities, OperateOption option) {
        return save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[] {dataEntity});
    }

    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityNumber, dataEntities, option);
    }

    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities) {
        return saveOperate(entityNumber, dataEntities, OperateOption.create());
    }
}
