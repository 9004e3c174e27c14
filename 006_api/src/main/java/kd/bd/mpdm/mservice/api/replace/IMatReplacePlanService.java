/*
 * Declares replacement plan queries for a material, BOM entry matching, and automatic replacement
 * of BOM data that returns a String.
 */
package kd.bd.mpdm.mservice.api.replace;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public interface IMatReplacePlanService {

    Set<Long> getReplacePlanIdByMat(Long materialId, JSONArray params, String entityKey);

    /**
     * Groups matching entry ids under String keys.
     */
    Map<String, Set<Long>> getEffectEntryIdSetByFilter(Long materialId, QFilter filter, Long orgId, boolean flag, String entityKey);

    boolean checkBomEntryIdMatch(Long bomId, Set<Long> entryIds, String entityKey);

    String autoReplaceBomData(Long bomId, Long planId, QFilter filter, boolean flag);
}
