/*
 * Reads a boolean app parameter of the pdm application at the root organization from the parameter
 * cache.
 */
package kd.bd.mpdm.common.utils;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 产品数据管理（pdm）应用参数
 */
public class PdmParamSetHelper {

    /**
     * 根组织下 pdm 应用的布尔参数，未设置时为 false
     */
    public static boolean getBooleanParamValue(String paramKey) {
        AppInfo appInfo = AppMetadataCache.getAppInfo("pdm");
        // When the pdm app metadata is missing, every parameter reads as false.
        if (appInfo == null) {
            return false;
        }
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(
                new AppParam(String.valueOf(appInfo.getId()), OrgUnitServiceHelper.getRootOrgId()), paramKey);
        // A Boolean is used as is; other values are parsed from their text, so "true" in any case
        // gives true, while null or "1" gives false.
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }
}
