/*
 * Converts between a multi-select basedata field's row collection and the keys or data packages it
 * refers to. Each row holds the referenced package under fbasedataid. Reading turns the rows into
 * a list of Long keys; building makes new rows of the field's item type from the given packages.
 */
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;

/**
 * 多选基础资料字段工具：每行的 fbasedataid 为所引用的基础资料
 */
public class MulBaseDataUtils {

    private static final String BASEDATA_ID = "fbasedataid";

    /**
     * 取多选基础资料的主键集合
     */
    public static List<Long> getPkValuesByMulData(DynamicObjectCollection mulData) {
        // A null collection yields an empty list.
        List<Long> pks = new ArrayList<>(mulData == null ? 0 : mulData.size());
        if (mulData == null) {
            return pks;
        }
        for (DynamicObject row : mulData) {
            // A row without fbasedataid is taken as the basedata itself, so a plain collection of
            // basedata packages also works.
            Object basedata = row.containsProperty(BASEDATA_ID) ? row.get(BASEDATA_ID) : row;
            if (basedata instanceof DynamicObject) {
                basedata = ((DynamicObject) basedata).getPkValue();
            }
            // Rows with no referenced data or no key are skipped, so the list can be shorter than
            // the collection.
            if (basedata != null) {
                pks.add(Long.valueOf(basedata.toString()));
            }
        }
        return pks;
    }

    /**
     * 用基础资料数组构造多选基础资料字段的值
     *
     * @param entityName 单据实体标识
     * @param basedatas 所选基础资料
     * @param fieldName 多选基础资料字段
     * @param basedataEntity 基础资料实体标识
     */
    public static DynamicObjectCollection getMulBaseDataDyColl(String entityName, DynamicObject[] basedatas,
            String fieldName, String basedataEntity) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        // The cast requires fieldName to be a multi-select basedata field of entityName; any other
        // field type throws ClassCastException.
        MulBasedataProp prop = (MulBasedataProp) entityType.findProperty(fieldName);
        DynamicObjectType rowType = prop.getDynamicCollectionItemPropertyType();
        DynamicObjectCollection coll = new DynamicObjectCollection(rowType, null);
        for (DynamicObject basedata : basedatas) {
            DynamicObject row = new DynamicObject(rowType);
            row.set(BASEDATA_ID, basedata);
            // Both the package and its key are set, so the row carries the reference as well as
            // the raw ID under fbasedataid_id.
            row.set(BASEDATA_ID + "_id", basedata.getPkValue());
            coll.add(row);
        }
        return coll;
    }
}
