/*
 * Returns the names of an entity type's header properties, in the order the type gives them, by
 * skipping collection properties because those hold entry rows.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * 实体元数据工具
 */
public class MetaDataHelper {

    /**
     * 实体表头的全部字段（不含分录）
     */
    public static String[] getAllPropertyNameNoEntry(IDataEntityType type) {
        List<String> names = new ArrayList<>(32);
        for (IDataEntityProperty prop : type.getProperties()) {
            // Every property that is not a collection is kept, references to other entities
            // included, and a type with no header fields yields an empty array.
            if (!(prop instanceof ICollectionProperty)) {
                names.add(prop.getName());
            }
        }
        return names.toArray(new String[0]);
    }
}
