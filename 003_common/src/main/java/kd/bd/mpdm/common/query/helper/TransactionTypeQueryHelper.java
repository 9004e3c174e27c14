/*
 * Static facade over transaction-type lookups. The cache getters forward to the
 * ITransactionTypeQuery implementation returned by getImpl. isReworkTransType classifies a type
 * object, reloading it through getDataCacheByID when the given object lacks the producttype field.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.ITransactionTypeQuery;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class TransactionTypeQueryHelper {

	/**
	 * 获取实现类
	 * 
	 * @return 实现类
	 */
	public static ITransactionTypeQuery getImplClass() {
		return ITransactionTypeQuery.getImpl();
	}

	/**
	 * 获取事务类型对象缓存
	 * 
	 * @param idSet
	 *            事务类型ID集合
	 * @return 事务类型对象缓存Map
	 */
	public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> idSet) {
		return getImplClass().getDataCacheBySet(idSet);
	}

	/**
	 * 获取事务类型对象缓存
	 * 
	 * @param id
	 *            事务类型ID
	 * @return 事务类型对象缓存
	 */
	public static DynamicObject getDataCacheByID(Object id) {
		return getImplClass().getDataCacheByID(id);
	}

	/**
	 * 根据过滤条件获取事务类型对象缓存
	 * 
	 * @param filters
	 *            过滤条件
	 * @return 事务类型对象缓存
	 */
	public static DynamicObject getSingleDataCacheByQFilter(QFilter[] filters) {
		return getImplClass().getSingleDataCacheByQFilter(filters);
	}

	/**
	 * 是否为返工事务类型
	 * 
	 * @param transactionType
	 *            事务类型
	 * @return 是否为返工事务类型
	 */
	public static boolean isReworkTransType(DynamicObject transactionType) {
		// A null type counts as not rework.
		if (transactionType == null) {
			return false;
		}
		String productTypeField = "producttype";
		if (transactionType.containsProperty(productTypeField)) {
			// A producttype of C is never rework, and A is rework only when canusereworkitem is
			// true; any other value, including null, is rework. For example, B gives true, and A
			// with canusereworkitem false gives false.
			return !"C".equals(transactionType.getString(productTypeField))
					&& (!"A".equals(transactionType.getString(productTypeField))
					|| transactionType.getBoolean("canusereworkitem"));
		}
		// The object reloaded from the cache by primary key replaces the argument, and the same
		// test runs on it. canusereworkitem is read only when the type is A.
		transactionType = getDataCacheByID(transactionType.getPkValue());
		return !"C".equals(transactionType.getString(productTypeField))
				&& (!"A".equals(transactionType.getString(productTypeField))
				|| transactionType.getBoolean("canusereworkitem"));
	}
}
