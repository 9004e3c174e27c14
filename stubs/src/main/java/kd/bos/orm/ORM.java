// Stand-in for the platform's kd.bos.orm.ORM: the object-relational entry point, over the in-memory store.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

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

    public DynamicObject newDynamicObject(String entityName) {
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
