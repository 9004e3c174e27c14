/*
 * Sets a model field on a row unless the form's entity belongs to one of the ignored domains.
 */
package kd.bd.mpdm.common.utils;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 按生产领域赋值：单据实体标识的前缀（如 prop）在忽略列表中时不赋值
 */
public class DomainIgnoreValSeUtil {

    public static void setValue(IDataModel model, String key, Object value, int rowIndex, String[] ignoreDomains) {
        // The domain is the entity name before the first underscore, so "prop_x" gives "prop"; a
        // name without an underscore is used whole.
        String domain = StringUtils.substringBefore(model.getDataEntityType().getName(), "_");
        if (ArrayUtils.contains(ignoreDomains, domain)) {
            return;
        }
        model.setValue(key, value, rowIndex);
    }
}
