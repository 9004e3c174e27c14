// Stand-in for the platform's kd.bos.ext.mmc.business.query.helper.MmcCommonHelper: reads the manufacturing parameter that
// says whether BOMs are expanded at the order's BOM expand time (app parameter "mpdm"/"isbomexpandtime", see
// SystemParamServiceHelper); false when it is not set.
package kd.bos.ext.mmc.business.query.helper;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class MmcCommonHelper {
    private MmcCommonHelper() {
    }

    public static boolean IsBomExpandTime() {
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("mpdm", null), "isbomexpandtime");
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
