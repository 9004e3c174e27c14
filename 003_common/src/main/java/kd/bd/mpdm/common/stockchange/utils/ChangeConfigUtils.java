/*
 * Lists a change bill's editable fields from entity metadata: header fields for type h, or the
 * fields of one entry for type b. Any other type gives an empty array.
 */
package kd.bd.mpdm.common.stockchange.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;

/**
 * 变更单可变更字段：按变更单实体的元数据取表头（h）或分录（b）字段
 */
public class ChangeConfigUtils {

    /**
     * @param changeName 变更单实体标识
     * @param typeName h 表头字段，b 第一个分录（关联分录除外）的字段
     * @return 字段标识，不含id、seq
     */
    public static String[] getEntryFields(String changeName, String typeName) {
        IDataEntityType entityType = EntityMetadataCache.getDataEntityType(changeName);
        List<String> fields = new ArrayList<>(16);
        for (IDataEntityProperty prop : entityType.getProperties()) {
            if (prop instanceof ICollectionProperty) {
                // Because of the fields.isEmpty() check, only the first entry that yields usable
                // fields contributes them; entries whose names end in _lk are skipped.
                if ("b".equalsIgnoreCase(typeName) && fields.isEmpty() && !prop.getName().endsWith("_lk")) {
                    for (IDataEntityProperty entryProp : ((ICollectionProperty) prop).getItemType().getProperties()) {
                        addField(fields, entryProp);
                    }
                }
            } else if ("h".equalsIgnoreCase(typeName)) {
                addField(fields, prop);
            }
        }
        return fields.toArray(new String[0]);
    }

    private static void addField(List<String> fields, IDataEntityProperty prop) {
        String name = prop.getName();
        // Nested entries, id, seq and names ending in _id, such as material_id, are left out.
        if (prop instanceof ICollectionProperty || "id".equals(name) || "seq".equals(name) || name.endsWith("_id")) {
            return;
        }
        fields.add(name);
    }
}
