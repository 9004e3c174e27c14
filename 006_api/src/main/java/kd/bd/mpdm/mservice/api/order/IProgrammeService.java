/*
 * Declares lookups of a default programmer and a default department from a parameter map, plus a
 * batch programmer lookup.
 */
package kd.bd.mpdm.mservice.api.order;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IProgrammeService {
    DynamicObject getDefaultProgrammer(Map<String, Object> params);

    DynamicObject getDefaultDept(Map<String, Object> params);

    /**
     * Takes one parameter map per lookup, with the org and user ids shared by all of them.
     */
    Map<Long, Object> getBatchDefaultProgrammer(List<Map<String, Object>> paramsList, Long orgId, Long userId);
}
