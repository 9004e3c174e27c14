package kd.bd.mpdm.common.route;

import java.util.Comparator;

import org.apache.commons.lang3.math.NumberUtils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工艺路线工序序列分录按序列号（processseq）排序，数字序列按数值比较
 */
public class ProcessRouteComparatorImpl implements Comparator<DynamicObject> {

    @Override
    public int compare(DynamicObject o1, DynamicObject o2) {
        String s1 = o1.getString("processseq");
        String s2 = o2.getString("processseq");
        if (NumberUtils.isDigits(s1) && NumberUtils.isDigits(s2)) {
            return Long.compare(Long.parseLong(s1), Long.parseLong(s2));
        }
        return String.valueOf(s1).compareTo(String.valueOf(s2));
    }
}
