package kd.bd.mpdm.common.utils;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CommonUtils {

	private static final Log logger = LogFactory.getLog(CommonUtils.class);

	/* 判断所传对象是否为null或空 */
	@SuppressWarnings("unchecked")
	public static boolean isNull(Object o) {
		// Null, or an empty String, StringBuffer, Collection, Object[] or Map, counts as empty. A
		// whitespace-only string, a StringBuilder and primitive arrays never do.
		if (o == null)
			return true;
		if ((o instanceof String) && ((String) o).length() == 0)
			return true;
		if ((o instanceof StringBuffer) && ((StringBuffer) o).length() == 0)
			return true;
		if ((o instanceof List) && ((List<Object>) o).isEmpty())
			return true;
		if ((o instanceof Collection) && ((Collection<Object>) o).isEmpty())
			return true;
		if ((o instanceof Object[]) && ((Object[]) o).length == 0)
			return true;
		return (o instanceof Map) && ((Map<Object, Object>) o).size() == 0;
	}

	/**
	 * 判断两个动态实体是否相等
	 * 
	 * @param o1 第一个实体
	 * @param o2 第二个实体
	 * @return 如果 o1 与 o2 都为null，则返回true 如果 o1 或 o2 为null，则返回false o1 与 o2
	 *         都不为null，则判断它们的PKValue 是否相等，相等则返回true，否则返回false
	 */
	public static boolean isEqualsDynamicObject(DynamicObject o1, DynamicObject o2) {
		if (o1 == null && o2 == null) {
			return true;
		}
		if (o1 == null || o2 == null) {
			return false;
		}
		// Only primary keys are compared. Both objects must have a non-null pk value.
		return o1.getPkValue().equals(o2.getPkValue());
	}

	/**
	 * 判断两个字符串是否相等
	 * 
	 * 如果 o1 与 o2 都为null，则返回true 如果 o1 或 o2 为null，那么将它们转为空字符串 ""
	 * 
	 * @param o1
	 * @param o2
	 * @return 相等则返回true 否则返回false
	 */
	public static boolean isEqualsString(String o1, String o2) {
		if (o1 == null && o2 == null) {
			return true;
		}
		// null and "" compare as equal.
		String s1 = o1 == null ? "" : String.valueOf(o1);
		String s2 = o2 == null ? "" : String.valueOf(o2);
		return s1.equals(s2);
	}

	/**
	 * 判断两个boolean是否相等
	 * 
	 * @param o1
	 * @param o2
	 * @return 相等则返回true 否则返回false
	 */
	public static boolean isEqualsBoolean(boolean o1, boolean o2) {
		// This is equivalent to o1 == o2.
		if ((o1 && o2) || (!o1 && !o2)) {
			return true;
		}
		return false;
	}

	/**
	 * 设置目标属性的值为源属性的值
	 * 
	 * 如果目标对象本身不包含该属性，则记录日志 如果源对象不包含源属性，则记录日志
	 * 
	 * @param targetObj  目标对象
	 * @param srcObj     源对象
	 * @param targetProp 目标属性
	 * @param srcProp    源属性
	 */
	public static void copyPropValue(DynamicObject targetObj, DynamicObject srcObj, String targetProp,
			String srcProp) {
		// If both properties are missing, only the missing target property is logged.
		if (targetObj.containsProperty(targetProp) && srcObj.containsProperty(srcProp)) {
			targetObj.set(targetProp, srcObj.get(srcProp));
		} else if (!targetObj.containsProperty(targetProp)) {
			loggerInfo("targetObj does not contains property {}", targetProp);
		} else {
			loggerInfo("srcObj does not contains property {}", srcProp);
		}
	}

	/**
	 * 记录普通 Info 级别日志
	 * 
	 * @param messageStr 日志信息
	 * @param params     参数列表
	 */
	public static void loggerInfo(String messageStr, Object... params) {
		// The check skips message formatting when info logging is off.
		if (logger.isInfoEnabled()) {
			logger.info(messageStr, params);
		}
	}

}
