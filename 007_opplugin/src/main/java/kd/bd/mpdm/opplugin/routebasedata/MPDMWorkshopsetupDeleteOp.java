/*
 * Before deleted workshops are removed, cleans up the work-center tree and calendar settings that
 * point at them, inside the operation's transaction. Type C tree nodes bound to a workshop are
 * unlinked, re-parented under the type A node with the same parentorg, and saved. Type B tree
 * nodes and type B calendar settings for those workshops are then deleted, and a failed save
 * throws before those deletes.
 */
package kd.bd.mpdm.opplugin.routebasedata;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;

public class MPDMWorkshopsetupDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // These are the primary keys of the workshops being deleted; every filter below matches
        // "workshop" against this list.
        List<Object> idList = Arrays.stream(e.getDataEntities()).map(DataEntityBase::getPkValue).collect(Collectors.toList());


        // filter by workshop
        QFilter qFilter = new QFilter("type","=","C");
        qFilter.and(new QFilter("workshop","in",idList));
        List<Object> updateIdList = QueryServiceHelper.queryPrimaryKeys("mpdm_org_workcenter_tree", new QFilter[]{qFilter}, null,-1);

        if(CollectionUtils.isNotEmpty(updateIdList)){
            // clear workshop & attach to parent org node
            final DynamicObject[] updateTreeDyns = BusinessDataServiceHelper.load(updateIdList.toArray(new Object[updateIdList.size()]),
                    EntityMetadataCache.getDataEntityType("mpdm_org_workcenter_tree"));

            // The parentorg of each affected type C node is used to look up the type A node that
            // becomes its new parent.
            List<Long> orgIdList = Arrays.stream(updateTreeDyns).map(x-> x.getLong("parentorg")).collect(Collectors.toList());

            QFilter orgQFilter = new QFilter("type","=","A");
            orgQFilter.and(new QFilter("parentorg","in",orgIdList));
            final Map<Object, DynamicObject> treeMap = BusinessDataServiceHelper.loadFromCache("mpdm_org_workcenter_tree", new QFilter[]{orgQFilter});

            // The map is keyed by parentorg, so each parentorg must have at most one type A node;
            // otherwise toMap throws IllegalStateException on the duplicate key.
            Map<Long, DynamicObject> orgMap = treeMap.values().stream().collect(Collectors.toMap(x -> x.getLong("parentorg"), x1-> x1));
            for (DynamicObject updateTreeDyn : updateTreeDyns) {
                updateTreeDyn.set("workshop",null);
                // Example: a type C node with parentorg 100 gets its workshop cleared, level 2,
                // and as parent the type A node whose parentorg is 100. With no such node, get
                // returns null and parent is set to null.
                updateTreeDyn.set("level",2);
                updateTreeDyn.set("parent", orgMap.get(updateTreeDyn.getLong("parentorg")));
            }

            OperationResult result = OperationServiceHelper.executeOperate("save", "mpdm_org_workcenter_tree",
                    updateTreeDyns, OperateOption.create());
            // The save runs as a separate operation; on failure its message is rethrown as
            // KDBizException, so the tree and calendar deletes below are never reached.
            if (!result.isSuccess()) {
                throw new KDBizException(result.getMessage());
            }
        }

        // delete treeNode by workshop
        QFilter deleteQFilter = new QFilter("type","=","B");
        deleteQFilter.and(new QFilter("workshop","in",idList));
        DeleteServiceHelper.delete("mpdm_org_workcenter_tree",new QFilter[]{deleteQFilter});


        // delete calendar by workshop
        QFilter calendarQFilter = new QFilter("objecttype","=","B");
        calendarQFilter.and(new QFilter("workshop","in",idList));
        DeleteServiceHelper.delete("mpdm_calendarset",new QFilter[]{calendarQFilter});

    }

}
