/*
 * Checks and extends the deletion of work centres. A validator collects the ids of the records
 * being deleted and asks a remote business service which of them are referenced. It then adds an
 * error to each referenced record so that record is held back from the delete. In the operation
 * transaction, it deletes the type "C" rows of the org/work centre tree and the objecttype "C"
 * rows of the calendar set whose workcenter is one of the records being deleted, so these deletes
 * commit or roll back with the main delete. onPreparePropertys makes sure "id" is loaded, because
 * the validator reads it.
 */
package kd.bd.mpdm.opplugin.routebasedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
* 删除工作中心
*/
public class WorkCentreDeleteOp extends AbstractOperationServicePlugIn {

    @Override
   public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // The validator reads getLong("id") from each entity, so the field is requested here to
        // make sure it is loaded.
        fieldKeys.add("id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Sized to the batch, because each selected record contributes exactly one id.
                List<Long> workCenterIds = new ArrayList<>(dataEntities.length);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject entity = dataEntity.getDataEntity();
                    long id = entity.getLong("id");
                    workCenterIds.add(id);
                }

                // One remote call covers the whole batch instead of one call per record. The reply
                // is cast as a map whose "data" entry is a JSONObject that may hold a
                // "refWorkCenterIds" JSONArray.
                Map<String, Object> resultInfo = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                        "macc", "cad", "BaseInfoService", "isWorkCenterRef", new Object[] { workCenterIds });
                // A null or empty reply, or a missing "data" or "refWorkCenterIds", blocks nothing
                // and every record passes.
                if (resultInfo != null && resultInfo.size() > 0) {
                    JSONObject data = (JSONObject) resultInfo.get("data");
                    if (data != null && data.get("refWorkCenterIds") != null) {
                        JSONArray refWorkCenterIds = (JSONArray) data.get("refWorkCenterIds");
                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            DynamicObject entity = dataEntity.getDataEntity();
                            long id = entity.getLong("id");
                            if (refWorkCenterIds.contains(id)) {
                                // The error is attached only to the referenced record, and the
                                // other records in the batch carry on.
                                addErrorMessage(dataEntity, ResManager.loadKDString("该工作中心已被引用。",
                                        "WorkCentreDeleteOp_0", "bd-mpdm-opplugin"));
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
   public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Primary keys of the entities that reached the transaction, used as the workcenter filter
        // for both cleanup deletes.
        List<Object> idList = Arrays.stream(e.getDataEntities()).map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());
        // 同步删除组织、工作中心树与工作中心的关联关系
        QFilter deleteQFilter = new QFilter("type", "=", "C");
        deleteQFilter.and(new QFilter("workcenter", "in", idList));
        // Runs inside the operation's transaction, so a later failure also undoes this delete.
        DeleteServiceHelper.delete("mpdm_org_workcenter_tree", new QFilter[] { deleteQFilter });
        // 同步删除工作中心维度的工作日历
        QFilter calendarQFilter = new QFilter("objecttype", "=", "C");
        calendarQFilter.and(new QFilter("workcenter", "in", idList));
        DeleteServiceHelper.delete("mpdm_calendarset", new QFilter[] { calendarQFilter });
    }
}
