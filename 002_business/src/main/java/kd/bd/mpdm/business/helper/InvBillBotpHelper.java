/*
 * Loads what work-order push-downs to inventory bills need: the bos_org record of an org that has
 * a given function, the currency and exchange-rate table from MftOrderToProorderUtil, and
 * inventory schemes read from cache by id.
 */
package kd.bd.mpdm.business.helper;

import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.MftOrderToProorderUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 工单下推库存单据的取数辅助：组织账户、本位币与汇率表、库存事务方案。
 */
public class InvBillBotpHelper {

    /**
     * 组织在给定职能视图（如 "05" 库存）下的组织账户；组织不具备该职能时为 null。
     */
    public static DynamicObject getAccountByOrg(Long orgId, String orgViewType) {
        // A null id, an id of 0, or an org without the function returns null before anything is
        // loaded.
        if (orgId == null || orgId == 0L || !OrgUnitServiceHelper.checkOrgFunction(orgId, orgViewType)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
    }

    /**
     * 组织所属核算主体的本位币（baseCurrencyID）与汇率表。
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        return MftOrderToProorderUtil.getCurrencyAndExRateTable(orgId);
    }

    /**
     * 库存事务方案，含库存类型与库存状态分录。
     */
    public static Map<Object, DynamicObject> getInvScheme(Set<Long> invSchemeIds) {
        // invSchemeIds must not be null, because toArray is called on it directly.
        return BusinessDataServiceHelper.loadFromCache(invSchemeIds.toArray(), "im_invscheme");
    }
}
