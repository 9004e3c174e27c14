/*
 * Finds quality-inspection orgs for a production org and checks finish inspection for materials.
 * queryFisqcRangeList collects the org and the orgs it delegates to, keeping those with the given
 * function flag, in candidate order. queryFisqcInitOrgId picks the default from that list.
 * getMaterialQCInfo asks queryMaterialQCIsTrueInfo whether a material's inspection info at the QC
 * org requires finish inspection.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 工单的质检组织与完工检验：生产组织对应的质检组织范围、默认质检组织，及物料在质检组织下是否需完工检验。
 */
public class OrderQualityOrgService {

    /** 物料质检信息 */
    private static final String MATERIAL_INSPECT_ENTITY = "bd_materialinspectinfo";

    /**
     * 物料（生产信息或物料本身）在质检组织下是否需要完工检验。
     */
    public static Boolean getMaterialQCInfo(DynamicObject material, long qcOrgId) {
        // A null material or QC org 0 answers false without a query.
        if (material == null || qcOrgId == 0L) {
            return Boolean.FALSE;
        }
        DynamicObject master = material.getDynamicObject("masterid");
        // Either a manufacturing-info object, through its masterid, or the material itself can be
        // passed.
        Object materialId = master != null ? master.getPkValue() : material.getPkValue();
        Set<Object> materialIds = new HashSet<>(1);
        materialIds.add(materialId);
        return !queryMaterialQCIsTrueInfo(materialIds, qcOrgId).isEmpty();
    }

    /**
     * 需要完工检验的物料，键为“物料id_质检组织id”。
     */
    public static Set<String> queryMaterialQCIsTrueInfo(Set<Object> materialIds, Long qcOrgId) {
        Set<String> result = new HashSet<>(16);
        QFilter filter = new QFilter("masterid", "in", materialIds)
                .and(new QFilter("createorg", "=", qcOrgId))
                .and(new QFilter("isprodinspect", "=", Boolean.TRUE));
        DynamicObjectCollection rows = QueryServiceHelper.query(MATERIAL_INSPECT_ENTITY, "masterid", filter.toArray());
        for (DynamicObject row : rows) {
            // Example: material 101 at QC org 7 gives the key "101_7"; materials with no matching
            // inspection row are absent.
            result.add(row.getLong("masterid") + "_" + qcOrgId);
        }
        return result;
    }

    /**
     * 生产组织的默认质检组织：自身具备质检职能时取自身，否则取质检范围中的第一个；没有时为 0。
     */
    public static long queryFisqcInitOrgId(long orgId, String orgFunction, String orgViewType) {
        List<Long> range = queryFisqcRangeList(orgId, orgFunction, orgViewType);
        // Example: org 10 lacks the QC function and delegates to orgs 20 and 30, which have it, so
        // the range is [20, 30] and the default is 20.
        if (range.contains(orgId)) {
            return orgId;
        }
        return range.isEmpty() ? 0L : range.get(0);
    }

    /**
     * 生产组织本身及其在质检视图下委托的组织中，具备质检职能（如 fisqc）的组织。
     */
    public static List<Long> queryFisqcRangeList(Long orgId, String orgFunction, String orgViewType) {
        // Insertion order is kept: the org itself first, then the delegated orgs in the order
        // returned, without repeats.
        Set<Long> candidates = new LinkedHashSet<>(16);
        candidates.add(orgId);
        List<Long> toOrgs = OrgUnitServiceHelper.getAllToOrg("05", orgViewType, orgId);
        if (toOrgs != null) {
            candidates.addAll(toOrgs);
        }
        List<Long> range = new ArrayList<>(candidates.size());
        // orgFunction is used as a field name, so it must be a boolean field of bos_org.
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id," + orgFunction,
                new QFilter[]{new QFilter("id", "in", candidates)});
        Set<Long> qcOrgs = new HashSet<>(16);
        for (DynamicObject org : orgs) {
            if (org.getBoolean(orgFunction)) {
                qcOrgs.add(org.getLong("id"));
            }
        }
        // The range is rebuilt from the candidate order rather than the query order, so the org
        // itself comes first when it qualifies.
        for (Long candidate : candidates) {
            if (qcOrgs.contains(candidate)) {
                range.add(candidate);
            }
        }
        return range;
    }
}
