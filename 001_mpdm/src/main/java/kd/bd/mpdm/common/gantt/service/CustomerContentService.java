/*
 * Supplies a bar label's text from custom code, given the build context, the data row and the
 * label's object and type.
 */
package kd.bd.mpdm.common.gantt.service;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 横道标签的客户自定义内容（数据源中标签类型为自定义时，按实现类名取单例调用）
 */
public interface CustomerContentService {

    String getCustomerValue(GanttBuildContext context, DynamicObject dyn, String crossObj, String crossType);
}
