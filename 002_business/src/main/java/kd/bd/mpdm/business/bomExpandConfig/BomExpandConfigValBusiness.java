/*
 * Validates the entry rows of a BOM expand configuration and returns a localized error message, or
 * an empty string when the rows pass. Each of the three checks walks the collection once, reading
 * the bomtype reference and the row's purpose and priority fields. The two duplicate checks stop
 * at the first repeat, while the configuration-type check scans every row. A null or empty
 * collection, or a row lacking the values a check needs, never produces an error.
 */
package kd.bd.mpdm.business.bomExpandConfig;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * @Description 展开配置校验
 */
public class BomExpandConfigValBusiness {

    /**
     * @Description BOM类型重复校验
     * @return java.lang.String
     */
    public String bomTypeRepeatVal(DynamicObjectCollection entryCol) {
        String errorMsg = "";
        if (entryCol == null || entryCol.isEmpty()) {
            return errorMsg;
        }
        // Holds the bomtype ids already seen. The first id to appear twice ends the scan, and that
        // bomtype's name fills the message.
        Set<Long> set = new HashSet<>(entryCol.size());
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject entryObj = entryCol.get(i);
            DynamicObject typeObj = entryObj.getDynamicObject("bomtype");
            // Rows without a bomtype are ignored, so several empty rows never count as duplicates.
            if (typeObj == null) {
                continue;
            }
            long typeId = typeObj.getLong("id");
            String typeName = typeObj.getString("name");
            if (set.contains(typeId)) {
                errorMsg = String.format(
                    ResManager.loadKDString("BOM类型“%1$s”出现重复，请修改。", "BomExpandConfigValBusiness_0",
                        "bd-mpdm-business", new Object[0]),
                    typeName);

                return errorMsg;
            }
            set.add(typeId);
        }
        return errorMsg;
    }

    /**
     * @Description BOM类型优先级重复校验
     * @return java.lang.String
     */
    public String bomTypePriorityRepeatVal(DynamicObjectCollection entryCol) {
        String errorMsg = "";
        if (entryCol == null || entryCol.isEmpty()) {
            return errorMsg;
        }
        Set<String> set = new HashSet<>(entryCol.size());
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject entryObj = entryCol.get(i);
            DynamicObject typeObj = entryObj.getDynamicObject("bomtype");
            String purpose = entryObj.getString("purpose");
            BigDecimal priority = entryObj.getBigDecimal("priority");
            if (typeObj == null || priority == null) {
                continue;
            }
            // The key joins the purpose with the integer part of the priority, so purpose C with
            // priority 2 gives "C-2". Priorities 2 and 2.7 both truncate to 2 and count as a
            // repeat, and a null purpose gives "null-2".
            String keyVal = purpose + "-" + (priority.intValue());
            // Any purpose other than B or C, including null, gets the third label.
            String purposeName = "";
            if ("B".equals(purpose)) {
                purposeName = ResManager.loadKDString("配置", "BomExpandConfigValBusiness_1", "bd-mpdm-business",
                    new Object[0]);
            } else if ("C".equals(purpose)) {
                purposeName = ResManager.loadKDString("订单", "BomExpandConfigValBusiness_2", "bd-mpdm-business",
                    new Object[0]);
            } else {
                purposeName = ResManager.loadKDString("制造", "BomExpandConfigValBusiness_3", "bd-mpdm-business",
                    new Object[0]);
            }
            if (set.contains(keyVal)) {
                errorMsg = String.format(
                    ResManager.loadKDString("用途“%1$s”和优先级“%2$s”重复，请修改。", "BomExpandConfigValBusiness_4",
                        "bd-mpdm-business", new Object[0]),
                    purposeName, priority.intValue());
                return errorMsg;
            }
            set.add(keyVal);
        }
        return errorMsg;
    }

    /**
     * @Description 配置方式校验
     * @return java.lang.String
     */
    public String cpnfigTypeVal(DynamicObjectCollection entryCol) {
        String errorMsg = "";
        if (entryCol == null || entryCol.isEmpty()) {
            return errorMsg;
        }
        // Holds the config type of the first qualifying row; each later qualifying row is compared
        // against it.
        String rowConfigType = "";
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject rowData = entryCol.get(i);
            if (rowData == null) {
                continue;
            }
            String rowPurpose = rowData.getString("purpose");
            // Only rows whose own purpose is B take part.
            if (StringUtils.isBlank(rowPurpose) || !"B".equals(rowPurpose)) {
                continue;
            }
            DynamicObject bomTypeDO = rowData.getDynamicObject("bomtype");
            if (bomTypeDO == null) {
                continue;
            }
            String purpose = bomTypeDO.getString("purpose");
            String configType = bomTypeDO.getString("configtype");
            // The first qualifying row only sets the reference value and is not checked itself. If
            // its configtype is blank the reference stays empty, so the next qualifying row takes
            // its place.
            if (StringUtils.isEmpty(rowConfigType)) {
                rowConfigType = configType;
                continue;
            }
            // Later rows are compared only when the bomtype's own purpose is also B. The scan
            // continues after a mismatch, and once the message is set it is returned at the end.
            if (StringUtils.equals("B", purpose) && !StringUtils.equals(configType, rowConfigType)) {
                errorMsg = ResManager.loadKDString("同一BOM展开定义中，用途等于配置的分录只能维护同一种配置方式的BOM类型。",
                    "BomExpandConfigValBusiness_5", "bd-mpdm-business", new Object[0]);

            }
        }
        return errorMsg;
    }
}
