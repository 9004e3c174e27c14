/*
 * Exposes replacement-plan operations as a service by forwarding every call, with its arguments
 * unchanged, to a ReplacePlanBusiness instance: finding plan ids by material, collecting affected
 * entry ids for a filter, checking BOM entry ids against a plan, and auto-replacing BOM data. The
 * class has no fields, so nothing is kept between calls.
 */
package kd.bd.mpdm.mservice.replace;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.bom.ReplacePlanBusiness;
import kd.bd.mpdm.mservice.api.replace.IMatReplacePlanService;
import kd.bos.orm.query.QFilter;

public class MatReplacePlanServiceImpl implements IMatReplacePlanService {

    @Override
    public Set<Long> getReplacePlanIdByMat(Long orgId, JSONArray dataJs, String type) {
        return getImpl().getReplacePlanIdByMat(orgId, dataJs, type);
    }

    /**
     * A fresh ReplacePlanBusiness is built for each call, so no business-object state carries over
     * from one request to the next.
     */
    private ReplacePlanBusiness getImpl() {
        return new ReplacePlanBusiness();
    }

    @Override
    public Map<String, Set<Long>> getEffectEntryIdSetByFilter(Long bizOrg, QFilter queryFilter, Long replacePlanId, boolean isAdd, String type) {
        return getImpl().getEffectEntryIdSetByFilter(bizOrg, queryFilter, replacePlanId, isAdd, type);
    }


    @Override
    public boolean checkBomEntryIdMatch(Long replacePlanId, Set<Long> bomEntryIdSet, String bizType) {
        return getImpl().checkBomEntryIdMatch(replacePlanId, bomEntryIdSet, bizType);
    }

    @Override
    public String autoReplaceBomData(Long orgId, Long replacePlanId, QFilter bomQFilter, boolean isAdd) {
        return getImpl().autoReplaceBomData(orgId, replacePlanId, bomQFilter, isAdd);
    }
}
