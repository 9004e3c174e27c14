/*
 * Reads the business types allowed by one bill type parameter record. It returns their IDs as a
 * list in query order, with zeros and duplicates removed.
 */
package kd.bd.mpdm.common.mftorder.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据类型参数中允许的业务类型
 */
public class BizTypeHelper {

    /**
     * @param billFormId 单据标识
     * @param billTypeId 单据类型ID
     * @param billTypeParamEntity 单据类型参数实体
     * @return 业务类型ID
     */
    public static List<Long> getAllBizTypes(String billFormId, long billTypeId, String billTypeParamEntity) {
        List<Long> bizTypeIds = new ArrayList<>(16);
        // The record is selected by the bill type ID alone, and each result row carries one
        // business type ID under the alias biztype.
        for (DynamicObject row : QueryServiceHelper.query(billTypeParamEntity, "biztype.fbasedataid biztype",
                new QFilter[] {new QFilter("id", "=", billTypeId)})) {
            long bizTypeId = row.getLong("biztype");
            // A zero ID means a row with no type and is dropped; the contains check keeps the
            // first occurrence and skips repeats.
            if (bizTypeId != 0L && !bizTypeIds.contains(bizTypeId)) {
                bizTypeIds.add(bizTypeId);
            }
        }
        return bizTypeIds;
    }
}
