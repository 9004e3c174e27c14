// Stand-in for the platform's kd.bos.orm.ORM: the object-relational entry point, over the in-memory store.
package kd.bos.orm;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Hands queries, existence checks and new objects to the service helpers, and takes IDs from ID
 * without using the entity name; a name such as "entity.entry" gives a row of that entry's item
 * type.
 */
public class ORM {
    private final Hint hint = new Hint();

    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, selectFields, filters);
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
    }

    public boolean exists(String entityName, QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }

    public boolean exists(String entityName, Object pk) {
        return QueryServiceHelper.exists(entityName, pk);
    }

    /** An entity's object, or for "entity.entry" a row of that entry, typed as the entity's metadata types it. */
    public DynamicObject newDynamicObject(String entityName) {
        int dot = entityName.indexOf('.');
        if (dot > 0) {
            return new DynamicObject(((DynamicCollectionProperty) EntityMetadataCache.getDataEntityType(entityName.substring(0, dot))
                    .learnProperty(entityName.substring(dot + 1), new ArrayList<Object>())).getItemType());
        }
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public long genLongId(String entityName) {
        return ID.genLongId();
    }

    public long[] genLongIds(String entityName, int count) {
        return ID.genLongIds(count);
    }

    public Hint hint() {
        return hint;
    }

    /** Query hints; only the language is kept (texts have one language here). */
    public static class Hint {
        private String lang;

        public void setLang(Object lang) {
            this.lang = lang == null ? null : lang.toString();
        }

        public String getLang() {
            return lang;
        }
    }
}
