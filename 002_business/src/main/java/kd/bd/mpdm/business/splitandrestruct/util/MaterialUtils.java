/*
 * Looks up material data for split-and-restructure bills. getOrderEntryIdAndPacostmaterialId reads
 * each restructure bill's pacostmaterial from pom_segresbill and re-keys the result by order
 * entry. Both getOrgMaterialAndDyn overloads group bills' pacostmaterial ids by org, then load
 * bd_materialmftinfo records per org from cache, keyed by "orgId-masterId".
 */
package kd.bd.mpdm.business.splitandrestruct.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MaterialUtils {

    public static final String _ID=".id";
    public static final String BD_MATERIALMFTINFO="bd_materialmftinfo";

    /**
     * Flattens all value lists and ignores the order entry keys.
     */
    public static Map<String, DynamicObject> getOrgMaterialAndDyn(Map<Long,List<DynamicObject>> orderEntryIdAndSplitAndRestructs){

        List<DynamicObject> splitAndRestructList = new ArrayList<>();
        for(List<DynamicObject> dyns:orderEntryIdAndSplitAndRestructs.values()){
            splitAndRestructList.addAll(dyns);
        }
        return getOrgMaterialAndDyn(splitAndRestructList);
    }
    public static Map<Long,Long> getOrderEntryIdAndPacostmaterialId(Map<Long,Long> newOrderEntryIdAndRestructId){
        Map<Long, Long> orderEntryIdAndPacostmaterialId = new HashMap<>();

        Map<Long,Long> idAndPacostmaterialId=new HashMap<>();
        String algoKey="getOrderEntryIdAndPacostmaterialId";
        // A single query fetches every restructure bill referenced by the map values.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey,"pom_segresbill",
                "id,pacostmaterial.id pacostmaterial",
                new QFilter("id","in",newOrderEntryIdAndRestructId.values()).toArray(), null)) {
            for(Row row:dataSet){
                idAndPacostmaterialId.put(row.getLong("id"),row.getLong("pacostmaterial"));
            }
        }

        for(Map.Entry<Long,Long> entry:newOrderEntryIdAndRestructId.entrySet()){
            Long orderEntryId = entry.getKey();
            Long restructId = entry.getValue();
            // Order entries whose restructure bill was not found are left out of the result rather
            // than mapped to null.
            if(idAndPacostmaterialId.containsKey(restructId)) {
                orderEntryIdAndPacostmaterialId.put(orderEntryId,idAndPacostmaterialId.get(restructId));
            }
        }
        return orderEntryIdAndPacostmaterialId;
    }


    public static Map<String,DynamicObject> getOrgMaterialAndDyn(List<DynamicObject> splitAndRestructList){
        Map<String, DynamicObject> orgMaterialAndDyn = new HashMap<>();
        Map<Long, Set<Long>> orgIdAndIds = new HashMap<>();
        for(DynamicObject dyn:splitAndRestructList){
            // Bills are grouped by org id, and each org's set collects distinct pacostmaterial
            // ids.
            orgIdAndIds.computeIfAbsent(dyn.getLong("org"+_ID),f->new HashSet<>())
                    .add(dyn.getLong("pacostmaterial"+_ID));
        }
        List<QFilter> filters;
        for(Map.Entry<Long,Set<Long>> entry:orgIdAndIds.entrySet()){
            Long orgId = entry.getKey();
            filters = new ArrayList<>();
            filters.add(new QFilter("masterid"+_ID,"in",entry.getValue()));
            // The platform base-data filter for that org limits which records are visible, and one
            // cached load runs per distinct org.
            filters.add(BaseDataServiceHelper.getBaseDataFilter(BD_MATERIALMFTINFO,orgId));
            Map<Object,DynamicObject> map = BusinessDataServiceHelper.loadFromCache(BD_MATERIALMFTINFO,filters.toArray(new QFilter[0]));
            for(DynamicObject dyn:map.values()) {
                // The key joins org and material master ids, e.g. org 100 and master 2000 give
                // "100-2000". A record with the same key overwrites the earlier one.
                orgMaterialAndDyn.put(orgId+"-"+dyn.getLong("masterid"+_ID),dyn);
            }
        }
        return orgMaterialAndDyn;
    }
}
