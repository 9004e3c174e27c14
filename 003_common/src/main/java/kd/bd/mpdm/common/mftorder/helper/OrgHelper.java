/*
 * Organization lookups for manufacturing bills. One lookup finds an organization's base currency
 * through its related organization's accounting info. Another picks a production organization the
 * user may use, checking the given org first and then the user's permitted orgs. Others return a
 * purchase organization, preferring the current org and its relations before falling back to the
 * first org of view "02". The rest list the permitted orgs for a bill, preferring the request
 * context org as the default.
 */
package kd.bd.mpdm.common.mftorder.helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.utils.CommonUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.CollectionUtils;

@SdkDeprecated
public class OrgHelper {

    /**
     * Entity name used to load the currency record.
     */
    private static final String KEY_BD_CURRENCY = "bd_currency";

    /**
     * 根据组织获取本位币
     *
     * @return object
     */

    public static DynamicObject getCurrency(Long orgId) {

        // A null org id, an empty relation list or empty accounting info all yield null.
        if (orgId == null) {
            return null;
        }
        /* 调用系统工具，获取组织对应的核算组织，如果存在多个返回其中一个 */
        List<Long> idList = OrgUnitServiceHelper.getFromOrgs("05", orgId, "10");

        DynamicObject settlecurrency = null;//结算币别
        if (idList != null && idList.size() > 0) {
            //根据核算组织获取财务信息
            Map mapCur = BaseDataServiceHelper.getBaseAccountingInfo(idList.get(0));
            Object curId = null;
            if (mapCur != null && mapCur.size() != 0) {
                //获取财务组织对应的本位币Id
                curId = mapCur.get("baseCurrencyID");
                settlecurrency = BusinessDataServiceHelper.loadSingle(curId, KEY_BD_CURRENCY);
            }
        }
        return settlecurrency;
    }


    public static Long getMftOrgByUserOrg(Long userId, Long orgId, String entityNum, String appid) {

        // The given org is returned only if it has function "04" and the permission check returns
        // exactly 1. Any other value falls through to the search below.
        if (OrgUnitServiceHelper.checkOrgFunction(orgId, "04")) {
            //当前组织有主业-生产组织职能，需校验权限
            int hasPermissin = PermissionServiceHelper
                    .checkPermission(userId, orgId, "04", appid, entityNum, "47150e89000000ac");
            if (hasPermissin == 1) {
                return orgId;
            }

        }

        List<Long> permOrgIds =
                PermissionServiceHelper.getUserHasPermOrgs(userId).getHasPermOrgs();

        // The search runs in the order returned for the user's permitted orgs filtered to duty
        // "04". It returns the first org that passes the same check, or null when none does.
        List<Long> permProduceOrgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "04");
        if (permProduceOrgIds.size() > 0) {
            //在用户有权限的生产组织中，返回第一个有该单据权限的组织
            for (Long produceOrgId : permProduceOrgIds) {
                int hasPermissin = PermissionServiceHelper
                        .checkPermission(userId, produceOrgId, "04", appid, entityNum, "47150e89000000ac");
                if (hasPermissin == 1) {
                    return produceOrgId;
                }
            }
        }
        return null;

    }

    /**
     * @param oprOrgId 当前组织id
     * @return long
     */
    public static long getPurchaseOrg(long oprOrgId) {


        // The first to-org under view "02" is taken. If there is none, the result is the first of
        // all orgs under "02".
        List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("", "02", oprOrgId,  true);
        if (CollectionUtils.isNotEmpty(allToOrg)) {
            return allToOrg.get(0);
        } else {
            List<Long> orgIds = OrgUnitServiceHelper.getAllOrg("02");
            return orgIds.get(0);
        }
    }

    @SdkDeprecated
    public static List<Long> getHasPermissionOrg(String entityName, String orgViewType) {

        List<Map<String, String>> hasPermissionOrgs =
                OrgViewServiceHelper.getAllPermissionOrgs(entityName, orgViewType);
        // Returns null rather than an empty list when CommonUtils.isNull reports no result.
        // getDefaultOrg relies on this.
        if (CommonUtils.isNull(hasPermissionOrgs)) {
            return null;
        }
        List<Long> orgs = new ArrayList<>(hasPermissionOrgs.size());
        Iterator<Map<String, String>> iterator = hasPermissionOrgs.iterator();
        while (iterator.hasNext()) {
            Map<String, String> tempOrg = iterator.next();

            // Each org map's "id" string is parsed. A non-numeric value makes Long.valueOf throw.
            Long tempOrgId = Long.valueOf(tempOrg.get("id"));
            orgs.add(tempOrgId);
        }

        return orgs;
    }

    public static Long getDefaultOrg(String entityName, String orgViewType) {
        long orgId = RequestContext.get().getOrgId();

        List<Long> orgs = getHasPermissionOrg(entityName, orgViewType);
        if (orgs == null) {
            return null;
        }
        // The current request org wins when it is among the permitted orgs. Otherwise the first
        // permitted org is used.
        if (orgs.contains(orgId)) {
            return orgId;
        }
        return orgs.get(0);

    }

    public static DynamicObject getPurchaseOrg(long orgid, boolean includeSelf, boolean includeDisable) {
        // Zero is treated as no org and returns null.
        if (orgid == 0) {
            return null;
        }
        Long purchaseOrgid = null;
        List<String> propertyNameList = new ArrayList<String>();
        propertyNameList.add("fispurchase");
        Map<String, Object> orgProperty = OrgUnitServiceHelper.getOrgProperty(orgid, propertyNameList);
        Boolean fispurchase = (Boolean) orgProperty.get("fispurchase");
        // When the org itself carries the purchase flag, no relation lookup is done.
        if (fispurchase) {
            purchaseOrgid = orgid;
        } else {
            OrgRelationParam param = new OrgRelationParam();
            param.setToViewType("02");
            param.setOrgId(orgid);
            param.setDirectViewType("toorg");
            param.setIncludeSelf(true);
            // The default "toorg" relation to view "02" is tried first, including the org itself.
            // A result of 0 means no default was found.
            purchaseOrgid = OrgUnitServiceHelper.getDefaultOrgRelation(param);
            if (purchaseOrgid == 0L) {
                // The biz relation list, built from the same parameters, is the second source; its
                // first id is taken.
                List<Long> bizRelationOrgIds = OrgUnitServiceHelper.getBizRelationOrgIds(param);
                if (bizRelationOrgIds != null && bizRelationOrgIds.size() > 0) {
                    purchaseOrgid = bizRelationOrgIds.get(0);
                }

            }
            // The last fallback is the first org of view "02", queried with false as its second
            // argument.
            if (purchaseOrgid == 0L) {
                List<Long> orgIds = OrgUnitServiceHelper.getAllOrgByViewNumber("02", false);
                purchaseOrgid = orgIds.get(0);
            }

        }
        // The returned object is built here as a bos_org entity, with only its id set by this
        // code.
        DynamicObject purchaseOrg = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_org"));
        purchaseOrg.set("id", purchaseOrgid);
        return purchaseOrg;
    }

}
