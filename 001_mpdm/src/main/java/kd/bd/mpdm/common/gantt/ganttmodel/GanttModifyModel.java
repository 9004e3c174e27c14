/*
 * Serializable holder for a data correction: a type code that starts as "1", an index and a length
 * that start at 0, and a value list.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 计算数据修正
 */
public class GanttModifyModel implements Serializable {
    private String type = "1";
    private int index = 0;
    private int length = 0;
    List<Object> value = new ArrayList<>();
}
