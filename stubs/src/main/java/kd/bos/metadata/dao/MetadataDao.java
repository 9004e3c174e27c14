// Stand-in for the platform's kd.bos.metadata.dao.MetadataDao: reads a form's or entity's metadata. Here a form's id is its
// number, its plugins are those registered in the host (form.<number>), its fields are its entity type's properties, and its
// entity's operations are the operations registered for it (op.<number>.<operation>).
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readMeta(String id, MetaCategory category) {
        return category == MetaCategory.Entity ? new EntityMetadata(id) : new FormMetadata(id);
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return readMeta(id, category);
    }
}
