/*
 * Static queries used by split and restructure. Two methods read approved, enabled
 * bd_materialinventoryinfo rows that an org may use and keep material master ids whose lot setting
 * is on: one returns a single preferred id, the other a set. The rest follow org relations to list
 * inventory orgs for a manufacturing org, fetch a default related org, and read function flags
 * from the cached bos_org record. No state is shared. getInWareOrgFilter checks the accounting
 * flag first, and that branch decides which org is handed to getAllToOrg.
 */
package kd.bd.mpdm.business.splitandrestruct.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.org.service.OrgRelationService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class SplitResIdQuery {
    //是否财务核算组织
    public static final String ACCOUNT_FUNCTION = "fisaccounting";
    //是否库存组织
    public static final String INVENT_FUNCTION = "fisinventory";
    //是否采购组织
    public static final String PURCHASE_FUNCTION = "fispurchase";
    /**
    * @Description: 拆分重组对应请求者中已审核且批号启用的物料单据头 BOS
    * @Param: [orgid]
    * @return: long
    */
    public static long getCostMaterialInfo(long orgid){
        // Org 0 returns 0 at once, the same value as "no usable row", so callers cannot tell the
        // two cases apart.
        if (orgid==0L){
            return 0L;
        }
        // The base data filter narrows bd_materialinventoryinfo to rows that orgid may use; the
        // status and enable conditions are added on top of it.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", orgid);
        //已审核 启用
        QFilter qFilter = new QFilter("status", "=", "C")
                .and(new QFilter("enable", "=", "1"))
                .and(orgFilter);
        // The query is limited to data orgid may use. The org also decides which of the returned
        // rows is preferred below.
        DynamicObjectCollection dc = QueryServiceHelper.query("bd_materialinventoryinfo","masterid.id, enablelot, createorg",new QFilter[]{qFilter});
        // Stays 0 when the query returns no rows.
        long id = 0L;
        // Example: if only other orgs created rows, X with lots off and Y with lots on, the second
        // stream picks Y and its masterid is returned; if every row has lots off and none is from
        // orgid, dc.get(0) is chosen and the result is 0.
        if(dc.size()>0){
            // 优先取本组织创建的数据，否则取第一条启用批号的数据
            DynamicObject ma = dc.stream().filter(d-> d.getLong("createorg") == orgid).findFirst()
                    .orElseGet(()->dc.stream().filter(d-> d.getBoolean("enablelot")).findFirst().orElse(dc.get(0)));
            // The result is 0 when the chosen row has lots disabled, even if another usable row
            // for a different org enables them while orgid created its own row.
            id = ma.getBoolean("enablelot") ? ma.getLong("masterid.id") : 0L;
        }
        return id;
    }

    /**
    * @Description: 拆分重组对应请求者中已审核且批号启用的物料单据头 BOS
    * @Param: [orgid]
    * @return: java.util.Set<java.lang.Long>
    */
    public static Set<Long>  getCostMaterialInfoSet(long orgid){
        // Org 0 gets an empty set, never null.
        Set<Long> ids = new HashSet<>(4);
        if(orgid == 0L){
            return ids;
        }
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", orgid);
        //已审核 启用
        QFilter qFilter = new QFilter("status", "=", "C")
        .and(new QFilter("enable", "=", "1"))
                .and(orgFilter);
        /*
        * 1.取组织可用的已审核且启用的数据
        * 2.启用了批号的物料加入结果
        * 3.未启用批号且由本组织创建的物料从结果中剔除(用到createorg)
        * */
        DynamicObjectCollection dc = QueryServiceHelper.query("bd_materialinventoryinfo","masterid.id, enablelot, createorg",new QFilter[]{qFilter});
        // Example: material M has a row from another org with lots on and a row from orgid with
        // lots off; M is added, then removed, so the org's own lot-disabled row wins.
        Set<Long> removeIds = new HashSet<>(4);
        for(DynamicObject d: dc){
            if(d.getBoolean("enablelot")){
                ids.add(d.getLong("masterid.id"));
            }else {
                if(d.getLong("createorg") == orgid){
                    removeIds.add(d.getLong("masterid.id"));
                }
            }
        }
        // Removal runs after the loop, so the result does not depend on the order in which the
        // rows arrive.
        ids.removeAll(removeIds);
        return ids;
    }

    /**
    * @Description: 获取核算组织对应的库存组织列表
    * @Param: [mftOrg]
    * @return: java.util.List
    */
    public static List<Long> getInWareOrgFilter(Long mftOrg) {
        // Filled in place; when no relation is found it is returned empty.
        List<Long> filterList = new ArrayList<>();
        // An accounting org is used directly as the source for relation "10"/"05"; any other org
        // first has to be mapped to a source org.
        if(checkOrgIsAccount(mftOrg)){
            List<Long> allToOrg =  OrgUnitServiceHelper.getAllToOrg("10","05", mftOrg);
            if(!allToOrg.isEmpty()){
                filterList.addAll(allToOrg);
            }
        }else{
            //仓库组织，取采购组织-经营调出
            List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", mftOrg, "10");
            // With no "04" relation to fall back on, the company found by getCompanyByOrg becomes
            // the source org.
            if(fromOrgs.isEmpty()){
                Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg, Boolean.FALSE, Boolean.TRUE);
                // A null or empty map yields 0L, which is still passed on to getAllToOrg.
                Object fromOrg = map!=null && !map.isEmpty() ? map.get("id"):0L;
                // The "id" entry must hold a Long, or this cast throws ClassCastException.
                Long longFromOrg = (Long) fromOrg;
                List<Long> allToOrg =  OrgUnitServiceHelper.getAllToOrg("10","05", longFromOrg);
                if(!allToOrg.isEmpty()){
                    filterList.addAll(allToOrg);
                }
            }else{

                // When several source orgs exist, only the first is used.
                Long fromOrg = fromOrgs.get(0);
                List<Long> allToOrg =  OrgUnitServiceHelper.getAllToOrg("10","05", fromOrg);
                if(!allToOrg.isEmpty()){
                    filterList.addAll(allToOrg);
                }
            }

        }
        return filterList;
    }

    /**
     * @Description: 获取默认值
     * @Param: [orgId, fromViewType ,toViewType ,getDirectOrgType]
     * @return: java.lang.Long
     */
    public static Long getOrgForFormDefValue(Long orgId , String fromViewType,
        String  toViewType,String getDirectOrgType) {
        // A null org returns null without calling the relation service.
        if (null == orgId){
            return  null;
        }
        //默认值
        OrgRelationParam orgRelationParam = buildOrgRelationParam(orgId, fromViewType, toViewType, getDirectOrgType);
        OrgRelationService orgRelationService = new OrgRelationService();
        // Unboxed here and boxed again on return, so a non-null orgId always gives a non-null
        // result.
        long defaultOrgId = orgRelationService.getDefaultOrgRelation(orgRelationParam);
        return defaultOrgId;
    }
    /**
     * @Description: 构建默认值参数
     * @Param: [orgId, fromViewType ,toViewType ,getDirectOrgType]
     * @return: kd.bos.org.model.OrgRelationParam
     */
    public static OrgRelationParam  buildOrgRelationParam(Long orgId,String fromViewType , String  toViewType,String getDirectOrgType)
    {
        // The four arguments map one to one onto the parameter; getDirectOrgType becomes the
        // direct view type.
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(orgId);
        param.setFromViewType(fromViewType);
        param.setToViewType(toViewType);
        param.setDirectViewType(getDirectOrgType);
        return param;
    }

    /** 
    * @Description: checkOrgFunction
    * @Param: BOS组织ID  BOS组织功能 
    * @return: boolean
    */
    public static boolean checkOrgFunction(Long orgid,String functionName){
        // functionName is a boolean property of bos_org, such as one of the constants above.
        DynamicObject dyOrg = BusinessDataServiceHelper.loadSingleFromCache(orgid,"bos_org");
        return dyOrg.getBoolean(functionName);
    }

    /**
     * Equivalent to checkOrgFunction with ACCOUNT_FUNCTION; getInWareOrgFilter uses it to choose
     * its branch.
     */
    private static boolean checkOrgIsAccount(Long orgid){
        DynamicObject dyOrg = BusinessDataServiceHelper.loadSingleFromCache(orgid,"bos_org");
        return dyOrg.getBoolean(ACCOUNT_FUNCTION);
    }
}
