/*
 * Finds production versions for a batch of rows and groups them by organisation, then by material
 * master. Each row gets its own query. The query needs the organisation and material production
 * info to match, status C, enable 1 and a date window that contains bomdate. The quantity window
 * and work centre are only added when the row gives them. Loaded versions, ordered by number, go
 * into an insertion-ordered set for each organisation and material pair, so rows with the same
 * pair add to one set.
 */
package kd.bd.mpdm.mservice.manuversion;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产版本自动匹配服务（ServiceFactory 键 IAutoSetManuVersionService）。
 * <p>
 * 入参每行：bizorg 制造组织、materialInfo 物料生产信息、material 物料主档、bomdate 基准日期、qty 数量，
 * 可选 workcenter 工作中心、configure 配置号、auxproperty 辅助属性。
 * 返回：组织 → 物料主档 → 在基准日期和数量区间内生效的生产版本。
 */
public class AutoSetManuVersionServiceImpl {

    private static final String ENTITY_MANUVERSION = "pdm_manuversion";

    public Map<Object, Map<Object, Set<DynamicObject>>> getBatchManuVersion(List<Map<String, Object>> params) {
        Map<Object, Map<Object, Set<DynamicObject>>> result = new HashMap<>(16);
        // A null list returns an empty map, as an empty list also does.
        if (params == null) {
            return result;
        }
        for (Map<String, Object> param : params) {
            Object org = param.get("bizorg");
            Object material = param.get("material");
            QFilter filter = new QFilter("org", "=", org);
            filter.and(new QFilter("material", "=", param.get("materialInfo")));
            filter.and(new QFilter("status", "=", "C"));
            filter.and(new QFilter("enable", "=", "1"));
            Date bomDate = (Date) param.get("bomdate");
            // bomdate must fall on or between begindate and enddate; both bounds are inclusive.
            filter.and(new QFilter("begindate", "<=", bomDate)).and(new QFilter("enddate", ">=", bomDate));
            BigDecimal qty = (BigDecimal) param.get("qty");
            // With qty 50, a version with beginqty 10 and endqty 100 matches and one with endqty
            // 40 does not; a null qty leaves quantity unfiltered.
            if (qty != null) {
                filter.and(new QFilter("beginqty", "<=", qty)).and(new QFilter("endqty", ">=", qty));
            }
            if (param.get("workcenter") != null) {
                filter.and(new QFilter("workcenter", "=", param.get("workcenter")));
            }
            DynamicObject[] versions = BusinessDataServiceHelper.load(ENTITY_MANUVERSION, "id,number,material,bom,workcenter,person",
                    new QFilter[] { filter }, "number");
            // The set is created even when nothing matches, so every input pair appears in the
            // result, possibly with an empty set.
            Set<DynamicObject> found = result.computeIfAbsent(org, k -> new HashMap<>(16))
                    .computeIfAbsent(material, k -> new LinkedHashSet<>());
            for (DynamicObject version : versions) {
                found.add(version);
            }
        }
        return result;
    }
}
