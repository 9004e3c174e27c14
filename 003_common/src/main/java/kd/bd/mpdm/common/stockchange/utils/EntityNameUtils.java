/*
 * Maps entity names between related manufacturing documents through a fixed table in which each
 * row is one business and each column one document type; an empty cell means that business lacks
 * the document.
 */
package kd.bd.mpdm.common.stockchange.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 制造单据实体标识对照：同一业务（普通生产、委外、流程生产、维修）下工单（委外采购订单）、组件清单、工序计划及其变更单的实体标识
 */
public class EntityNameUtils {

    /**
     * 列：0 工单，1 组件清单，2 工序计划，3 组件清单变更单，4 工单变更单，5 工序计划变更单，6 工单下推组件清单的转换规则（空为默认规则）
     */
    private static final String[][] ENTITY_NAMES = {
        {"pom_mftorder", "pom_mftstock", "sfc_manftech", "pom_xmftstock", "pom_xmftorder", "sfc_xmanftech", ""},
        {"om_mftorder", "om_mftstock", "om_mfttechnics", "om_xmftstock", "om_xmftorder", "", ""},
        {"prop_mftorder", "prop_mftstock", "prop_manftech", "", "prop_xmftorder", "", ""},
        {"pom_mroorder", "pom_mrostock", "sfc_mromanuftech", "", "", "", ""},
        {"pm_om_purorderbill", "om_componentlist", "", "om_xxcomponentlist", "", "", ""}};

    /**
     * 按实体标识所在列取同一业务下另一列的实体标识
     *
     * @param fromIndex 已知实体标识所在列
     * @param toIndex 要取的列
     * @param entityName 已知实体标识
     * @return 对应的实体标识，找不到时返回null
     */
    public static String getEntityName(int fromIndex, int toIndex, String entityName) {
        for (String[] names : ENTITY_NAMES) {
            // The first matching row wins: getEntityName(3, 1, "om_xmftstock") returns
            // "om_mftstock". An empty target cell returns "" rather than null, and an empty
            // entityName matches the first empty cell in its column.
            if (names[fromIndex].equals(entityName)) {
                return names[toIndex];
            }
        }
        return null;
    }

    /**
     * 所有组件清单变更单的实体标识
     */
    public static List<String> getAllStockChangeName() {
        List<String> names = new ArrayList<>(ENTITY_NAMES.length);
        for (String[] row : ENTITY_NAMES) {
            // Empty cells are skipped, so the three change-bill names come back in row order.
            if (!row[3].isEmpty()) {
                names.add(row[3]);
            }
        }
        return names;
    }
}
