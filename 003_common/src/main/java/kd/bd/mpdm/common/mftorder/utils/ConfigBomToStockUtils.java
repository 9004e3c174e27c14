/*
 * Decides whether a BOM's type has purpose B. The type is read from the object when present;
 * otherwise it is loaded from the cached BOM record.
 */
package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 配置BOM生成组件清单的判断
 */
public class ConfigBomToStockUtils {

    /**
     * BOM类型的用途为超级BOM（B）
     */
    public static boolean chkIsSuperBomType(DynamicObject bom) {
        // A BOM object loaded without the type field falls back to a cached read of that field by
        // primary key; a missing record gives false.
        DynamicObject type = bom.containsProperty("type") ? bom.getDynamicObject("type") : null;
        if (type == null) {
            DynamicObject loaded = BusinessDataServiceHelper.loadSingleFromCache(bom.getPkValue(), "pdm_mftbom", "type");
            type = loaded == null ? null : loaded.getDynamicObject("type");
        }
        return type != null && "B".equals(type.getString("purpose"));
    }
}
