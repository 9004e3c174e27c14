/*
 * Tells whether a feature switch is on: loads from cache the record of entityNumber whose number
 * equals paramNumber, reading only its enable field, and returns false when no record is found.
 */
package kd.bd.mpdm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 系统调用参数表操作类
 */
public class SystemCallParamHelper {

    /**
     * 功能是否启用
     *
     * @param entityNumber 实体编号
     * @param paramNumber  参数编号
     */
    @SdkDeprecated
    public static boolean isEnable(String entityNumber, String paramNumber) {

        DynamicObject systemCallParam = BusinessDataServiceHelper.loadSingleFromCache(entityNumber, "enable", new QFilter("number", "=", paramNumber).toArray());
        return (systemCallParam != null) && systemCallParam.getBoolean("enable");
    }
}
