/*
 * Orders process-route operation rows by parent first and then by operation number, comparing
 * numerically when both values are digit strings.
 */
package kd.bd.mpdm.common.route;

import java.util.Comparator;

import org.apache.commons.lang3.math.NumberUtils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工艺路线工序分录排序：先按工序序列（parent），再按工序号（operationno），数字按数值比较
 */
public class ProcessRouteComparatorImpl implements Comparator<DynamicObject> {

    @Override
    public int compare(DynamicObject o1, DynamicObject o2) {
        int result = compare(o1.getString("parent"), o2.getString("parent"));
        return result != 0 ? result : compare(o1.getString("operationno"), o2.getString("operationno"));
    }

    private static int compare(String s1, String s2) {
        // Both values must be digit strings, so "9" sorts before "10" numerically; "9" against
        // "A10" or null falls back to text order, with null compared as "null".
        if (NumberUtils.isDigits(s1) && NumberUtils.isDigits(s2)) {
            return Long.compare(Long.parseLong(s1), Long.parseLong(s2));
        }
        return String.valueOf(s1).compareTo(String.valueOf(s2));
    }
}
