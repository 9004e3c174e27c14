package kd.bd.mpdm.common.gantt.extend;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.GroupComponent;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.ResourceComponent;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.TaskComponent;
import kd.bos.orm.query.QFilter;

/**
 * 甘特图扩展接口
 *
 */
public interface GanttExtendInterface {

	/**
	 * 获取需要显示颜色组的单据表单Id列表
	 * @return 表单标识集合
	 */
	public Set<String> getBillFormTag();
	/**
	 * 自定义添加字段
	 *
	 * @param entityName 实体
	 * @param context    上下文
	 * @param fieldSet   业务字段集合
	 */
	public void addEntityField(String entityName,GanttBuildContext context, Set<String> fieldSet);

	/**
	 * 添加任务过滤条件
	 *
	 * @param entityName 实体
	 * @param context    上下文
	 * @param qFilters   业务条件集合
	 */
	public void addTaskFilter(String entityName, GanttBuildContext context,List<QFilter> qFilters);

	/**
	 * 添加资源过滤条件
	 *
	 * @param entityName 实体
	 * @param context    上下文
	 * @param qFilters   业务条件集合
	 */
	public void addResourceFilter(String entityName, GanttBuildContext context,List<QFilter> qFilters);

	/**
	 * 初始化入参对象
	 *
	 * @param context
	 * @param rowDataList
	 * @param taskDataList
	 */
	public void changeDataAfterBuilder(GanttBuildContext context, List<GanttRowDataModel> rowDataList,List<GanttTaskModel> taskDataList);

	/**
	 * 初始化入参对象
	 *
	 * @param context
	 * @param allDataMap
	 */
	public void changeAllDataAfterBuilder(GanttBuildContext context, Map<String,Object> allDataMap);
	
	/**
	 * 填充任务信息
	 * 
	 * @param taskComponent
	 */
	public void changeTaskModel(TaskComponent taskComponent);
	
	/**
	 * 填充资源信息
	 * 
	 * @param resourceComponent
	 */
	public void changeResourceModel(ResourceComponent resourceComponent);
	
	
	
	/**
	 * 填充分组信息
	 * 
	 * @param groupComponent
	 */
	public void changeGroupModel(GroupComponent groupComponent);

}
