/*
 * Numbers a new bill by asking the platform coding-rule service, passing the entity name, the bill
 * and the organization id.
 */
package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 新单据的编码：按编码规则取号
 */
public class JsonUtils {

    public static String getAutoNumber(DynamicObject bill, String orgId, String entityName) {
        return CodeRuleServiceHelper.getNumber(entityName, bill, orgId);
    }
}
