/*
 * Declares cached production transaction-type lookups by id, by id set or by filter; getImpl
 * returns a new TransactionTypeQueryImpl on every call.
 */
package kd.bd.mpdm.common.query;

import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.impl.TransactionTypeQueryImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 生产事务类型缓存查询
 */
public interface ITransactionTypeQuery {

    static ITransactionTypeQuery getImpl() {
        return new TransactionTypeQueryImpl();
    }

    Map<Object, DynamicObject> getDataCacheBySet(Set<Object> idSet);

    DynamicObject getDataCacheByID(Object id);

    DynamicObject getSingleDataCacheByQFilter(QFilter[] filters);
}
