/*
 * Builds the task-view Gantt data: it loads every resource entity named in the context's stack,
 * appends the filtered plan tasks, and assembles them into a tree of resource, group and task
 * components. buildModelPageData stores the entry tag in a new after-model on the context, then
 * getTaskViewData fills the inherited data map. groupResourceAndTasks does the work in order: root
 * resources come from the first entity loaded, later entities hang under parents found by id, and
 * tasks attach to the resource component carrying their own id. Decorators and the
 * BAMP_MPDM_GANTT_EXT extension plugins then adjust the flattened row and task lists before the
 * first page is cut.
 */
package kd.bd.mpdm.common.gantt.ganttmodel.build.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bd.mpdm.common.gantt.enums.GanttAreaTypeEnum;
import kd.bd.mpdm.common.gantt.extend.GanttExtendDefaultImpl;
import kd.bd.mpdm.common.gantt.extend.GanttExtendInterface;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildAfterModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.build.AbstractGanttPageDataBuild;
import kd.bd.mpdm.common.gantt.ganttmodel.builder.DecoratorFactoryBuilder;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGanttComponent;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.GroupComponent;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.ResourceComponent;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.TaskComponent;
import kd.bd.mpdm.common.gantt.trace.TraceSpanType;
import kd.bd.mpdm.common.gantt.trace.TracerWrapper;
import kd.bd.mpdm.common.gantt.util.GanttDataUtils;
import kd.bd.mpdm.common.gantt.util.GanttDealDataUtils;
import kd.bd.mpdm.common.gantt.util.GanttReturnUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bd.mpdm.common.utils.MMCCommonThreadPoolUtil;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;

/**
 * @Description 任务视图数据处理
 */
public class GanttModelTaskViewDataBuild extends AbstractGanttPageDataBuild {
	
	private static final Log logger = LogFactory.getLog(GanttModelTaskViewDataBuild.class);
	
	@Override
	public void buildModelPageData(GanttBuildContext context) {
		DynamicObject mGanttSourceObj = context.getmGanttSourceObj();
		// 获取分录标签
		String entryTag = GanttDataUtils.getEntryTag(mGanttSourceObj);
		// 创建返回model
		GanttBuildAfterModel afterModel = new GanttBuildAfterModel();
		// The after-model is set on the context before the tree is built, so later steps that read
		// the context can reach the entry tag.
		afterModel.setEntryTag(entryTag);
		context.setAfterModel(afterModel);
		getTaskViewData(context, entryTag);
	}

	/**
	 * 获取任务视图组装甘特图树形数据结构
	 * 
	 * @param context
	 * @param entryTag
	 * @return
	 */
	public Map<String, Object> getTaskViewData(GanttBuildContext context, String entryTag) {
		try (TraceSpan span = TracerWrapper.create(TraceSpanType.PMC_Gantt, getClass(), "getTaskViewData")) {
			String taskEntityName = GanttUtils.getTaskEntityNumber(context.getmGanttSourceObj());
			// 获取任务视图过滤后任务数据entry
			DynamicObject[] tasks = GanttUtils.getGanttTaskModel(context, "planTask");
			List<DynamicObject> taskList = GanttDealDataUtils.getEntryPlanTaskList(context, entryTag, tasks);
			logger.info("过滤出来任务的数量：" + taskList.size());
			// 获取任务视图过滤后甘特图树形结果对应的所有类型
			Map<String, DynamicObject[]> treeData = getResourceMapData(context);
			logger.info("过滤出来甘特图树形结果对象的类型：" + treeData.size());
			
			// 分组资源及任务
			Map<String, Object> groupData;
			if (CollectionUtils.isEmpty(taskList)) {
				// The task entity key is always put into treeData, even with no tasks, so the task
				// entity still takes part in tree building and in the sort list; if the resource
				// query already returned this key, its array is replaced.
				treeData.put(taskEntityName, new DynamicObject[0]);
				groupData = groupResourceAndTasks(context, treeData, new DynamicObject[0]);
			} else {
				DynamicObject[] dynamicObjects = taskList.toArray(new DynamicObject[0]);
				treeData.put(taskEntityName, dynamicObjects);
				groupData = groupResourceAndTasks(context, treeData, taskList.toArray(new DynamicObject[0]));
				
			}
			// The grouped rows, tasks and paging keys are merged into the inherited data map,
			// which the decorators below read and change in place.
			data.putAll(groupData);
			data.put("height", "");
			// 甘特图方案装饰器
			DecoratorFactoryBuilder.schemeDecorator(taskEntityName, context, data);
			// 生成时间线
			createDateLine(context);
			
			// 甘特图数据组装完成后装饰器（在甘特图的类型上进行扩展调整）
			DecoratorFactoryBuilder.afterDecorator(taskEntityName, context, data);
			
			// 增加缺省扩展实现类逻辑
			PluginProxy<GanttExtendInterface> pluginProxy =
			        PluginProxy.create(GanttUtils.getDefaultExtendImpl(), GanttExtendInterface.class, "BAMP_MPDM_GANTT_EXT");
			
			// Each plugin implementation is handed the finished data map, but it acts only if it
			// is the default implementation or its bill form tags contain the current bill form
			// id.
			pluginProxy.callAfter(extendObj -> {
			    GanttExtendInterface extend = (GanttExtendInterface)extendObj;
			    // 缺省扩展实现或者当前单据对应的扩展实现类存在
			    if(extend instanceof GanttExtendDefaultImpl 
			    		|| (kd.bos.util.CollectionUtils.isNotEmpty(extend.getBillFormTag()) && extend.getBillFormTag().contains(context.getBillFormId()))) {
			        // 对组装数据进行加工处理
			    	extend.changeAllDataAfterBuilder(context, data);
			    }
			    
			    return null;
			});
			return data;
		}
	}

	/**
	 * 进行自关联排序
	 * @param upLevelSelfFlag
	 * @param resourcesObjs
	 */
	private DynamicObject[] sortDynamicObject(String upLevelSelfFlag, DynamicObject[] resourcesObjs) {
		// Orders a self-referencing set level by level, breadth first: roots (null parent) first,
		// then the children of the previous level. For example, [C(parent B), B(parent A), A]
		// becomes [A, B, C]. An object whose parent chain never reaches a root inside the array is
		// never added and drops out.
		List<DynamicObject> tmpList = new ArrayList<>();
		List<DynamicObject> resultList = new ArrayList<>();
		List<DynamicObject> sourceList = Stream.of(resourcesObjs).collect(Collectors.toList());
		for(DynamicObject resobj : sourceList) {
			if(resobj.getDynamicObject(upLevelSelfFlag) == null) {
				tmpList.add(resobj);
				resultList.add(resobj);
			}
		}
		sourceList.removeAll(tmpList);
		while(tmpList.size() > 0) {
			List<DynamicObject> _tmpList = new ArrayList<>();
			for(DynamicObject obj : tmpList) {
				for(DynamicObject resobj :sourceList) {
					Long id = obj.getLong("id");
					// Only non-root objects remain in sourceList here, so the parent field is
					// non-null for each of them.
					Long parentid = resobj.getDynamicObject(upLevelSelfFlag).getLong("id");
					if(id.compareTo(parentid) == 0) {
						_tmpList.add(resobj);
						resultList.add(resobj);
					}
				}
			}
			// 不断移动父级对象
			tmpList.clear();
			tmpList.addAll(_tmpList);
			// Placed objects are removed so they are not matched again, and the loop ends when a
			// level finds no children.
			sourceList.removeAll(tmpList);
		}
		return resultList.toArray(new DynamicObject[0]);
	}

	/**
	 * 获取新的对象
	 * @param metaKey
	 * @return
	 */
	private DynamicObject getNewDynamicObject(String metaKey){
		return new DynamicObject(MetadataServiceHelper.getDataEntityType(metaKey));
	}
	
	/**
	 * 生成long型ID值
	 * @return
	 */
	private long getNewDynamicObjectLongId(){
		return DB.genGlobalLongId();
	}

	/**
	 * 分组资源及任务
	 * 
	 * @param context
	 * @param treeData
	 * @param tasks
	 * @return
	 */
	private Map<String, Object> groupResourceAndTasks(GanttBuildContext context,
			Map<String, DynamicObject[]> treeData, DynamicObject[] tasks) {
		// Fills the cycle model first, because the decorator class maps read below come from
		// context.getCycleModel().
		try (TraceSpan span = TracerWrapper.create(TraceSpanType.PMC_Gantt, getClass(), "groupResourceAndTasks")) {
			GanttUtils.fillCycleModel(context, treeData);
			// Takes a copy of the entity keys before getRootResourceComponent removes the first
			// key, so the sort below still sees every entity.
			Set<String> entitySortList = new HashSet<>(treeData.keySet());
			Map<String, Object> groupData = new HashMap<>();
			if (treeData.size() == 0) {
				return GanttReturnUtils.getNullAreaResult();
			}
			// Builds the root tree from the first entity and removes that entity from treeData, so
			// the iterator below walks only the remaining entities.
			List<ResourceComponent> resourceComp = getRootResourceComponent(context, treeData);
			logger.info("甘特图树形根节点数量：" + resourceComp.size());

			// 获取第一个entry的key值
			Iterator<Map.Entry<String, DynamicObject[]>> iter = treeData.entrySet().iterator();
			
			// Indexes resource components by id for the task step; a task later attaches to the
			// component whose id equals the task's own id.
			Map<Long, ResourceComponent> taskResourceCompMap = new HashMap<>(tasks.length);
			
			// 减少循环层级组装缓存对象
			Map<Long, ResourceComponent> resourceCompMap = new HashMap<>(resourceComp.size());
			// 获取最外层的资源放到缓存对象
			getResourceCompMap(resourceComp, resourceCompMap);
			
			// 第一步：组装对象树形结构
			while (iter.hasNext()) {
				Map.Entry<String, DynamicObject[]> obj = iter.next();
				// 实体对象 key值
				String metakey = obj.getKey();
				// 判断是否为树形结构
				boolean isTree = GanttUtils.isTreeStruct(metakey);

				
				DynamicObject[] resourcesObjs = obj.getValue();
				String upLevelSelfFlag = GanttUtils.getParentFieldName(metakey);
				// Tree entities are sorted parents-first, so a parent component is already in
				// resourceCompMap when its children are reached.
				if (isTree) {
					// 进行自关联排序
					resourcesObjs = sortDynamicObject(upLevelSelfFlag, resourcesObjs);
				}
				// 获取对象所有往上多级关联链
				List<List<String>> upFlags = GanttUtils.getUpFlags(context, metakey);
				
				for (DynamicObject resource : resourcesObjs) {

					Long parentId = null;
					// 如果为树形，进行树形结构上级资源获取
					if (isTree) {
						DynamicObject dynamicObject = resource.getDynamicObject(upLevelSelfFlag);
						// A missing self-parent is treated as id 0, which means the resource is
						// top level within its own entity.
						long selfParentId = dynamicObject == null ? 0 : dynamicObject.getLong("id");
						// 进行父级id判断
						if (selfParentId != 0) {
							parentId = selfParentId;
						}
					}
					// 如果非树形或者为顶级，进行资源字段关联模式获取
					if (parentId == null) {
						// 遍历往上多级模式
						for (List<String> upFlag : upFlags) {
							// A two-element path reads the first row of a collection field and
							// then that row's id field; an empty collection gives 0. A one-element
							// path reads the id of a direct reference field.
							if (upFlag.size() > 1) {
								// 获取一对多关联
								DynamicObjectCollection upRows = resource.getDynamicObjectCollection(upFlag.get(0));
								parentId = upRows.isEmpty() ? 0L : upRows.get(0).getLong(upFlag.get(1) + "_id");
							} else {
								String flag = upFlag.get(0);
								parentId = resource.getLong(flag + "_id");
							}
							// 找到非0的父级id后不再继续向上查找
							if (parentId != 0L) {
								break;
							}
						}
					}

					// A resource with no non-zero parent (also when upFlags is empty) is skipped
					// and does not appear in the Gantt.
					if(parentId == null || parentId == 0) {
						continue;
					}

					// 获取父级组件（资源组件、分组组件或者任务组件）
					ResourceComponent parentComponent = resourceCompMap.get(parentId);
					
					// If the parent id is not in the index, for example because the parent itself
					// was skipped, the resource is dropped as well.
					if (parentComponent != null) {
						// 判断是否存在分组
						boolean isExistGroup = parentComponent.isExistGroup();
						// 普通资源分组
						if (!isExistGroup) {
							// A parent gets at most one group node; isExistGroup is set only when
							// the group decorator is created, and the group class is looked up by
							// the parent's entity name.
							DynamicObject tmpObj =  getNewDynamicObject(metakey);
							// The group row is a new, unsaved object of the current entity type
							// with a freshly generated global id.
							tmpObj.set("id", getNewDynamicObjectLongId());
							GroupComponent groupTc = new GroupComponent(context, tmpObj);
							
							groupTc.setParentComponent(parentComponent);
							
							AbstractGanttComponent decorator = DecoratorFactoryBuilder.getAbstractGroupComponent(groupTc, context.getCycleModel().
									getGroupDecoratorClassMap().get(parentComponent.getDynobj().getDynamicObjectType().getName()));
							if (decorator != null) {
								parentComponent.add(decorator);
								parentComponent.setExistGroup(true);
							}
						}
						// 创建当前实体组件
						ResourceComponent rc = new ResourceComponent(context, resource);
						// New children start as collapsed leaves; the parent is switched to
						// non-leaf and expanded only when a decorator is actually added.
						rc.setIsleaf(true);
						rc.setExpand(false);
						rc.setLevel(parentComponent.getLevel() + 1);
						rc.setParentComponent(parentComponent);
						ResourceComponent decorator = DecoratorFactoryBuilder.decoratorResource(rc,
								context.getCycleModel().getResourceDecoratorClassMap().get(metakey));
						if (decorator != null) {
							parentComponent.add(decorator);
							
							// 缓存对象放入
							resourceCompMap.put(resource.getLong("id"), decorator);
							
							// 如果为同类型，缓存构造为任务map
							if (StringUtils.equals(resource.getDynamicObjectType().getName(), metakey)) {
								// Only resources whose own entity name equals the map key are
								// registered, so the task step below can match them by id.
								taskResourceCompMap.put(resource.getLong("id"), decorator);
							}
							
							parentComponent.setIsleaf(false);
							parentComponent.setExpand(true);
						}
					}
				}
			}
			// 生成对象后清除资源缓存
			resourceCompMap.clear();
			
			// 在该方法内部给常规资源排序
			entitySortResourceComp(resourceComp, entitySortList,
					GanttUtils.getTaskEntityNumber(context.getmGanttSourceObj()));

			// 第二步：进行任务数据组装
			for (DynamicObject task : tasks) {
				// Task decorators are looked up by the bill form id followed by the task entity
				// name, not by entity name alone.
				String metaKey = task.getDynamicObjectType().getName();
				// The task's own id is used as the key, because each task was also placed as a
				// resource row with the same id; a task with no such row is not added.
				Long parentId = task.getLong("id");

				// 获取父级组件（资源组件、分组组件）
				ResourceComponent hitComp = taskResourceCompMap.get(parentId);

				// 当前父级存在时，进行组装，否则不组装进甘特图对象
				if (hitComp != null) {
					// 创建当前实体组件
					TaskComponent taskComp = new TaskComponent(context, task);
					// 赋值树形层级
					taskComp.setLevel(hitComp.getLevel() + 1);
					// 赋值父级对象
					taskComp.setParentComponent(hitComp);
					// 任务可拖拽
					taskComp.setDraggable(true);
					AbstractGanttComponent decorator = DecoratorFactoryBuilder.getAbstractGanttComponent(taskComp,
							context.getCycleModel().getTaskDecoratorClassMap().get(context.getBillFormId().concat(metaKey)));
					if (decorator != null) {
						hitComp.add(decorator);
					}
				}
			}

			// Sized by the task count as an estimate only; resource rows are added as well.
			List<GanttTaskModel> taskDatas = Lists.newArrayListWithExpectedSize(tasks.length);
			List<GanttRowDataModel> rowDatas = Lists.newArrayListWithExpectedSize(tasks.length);

			// 设置资源组件
			context.setResourceComp(resourceComp);
			// Each root flattens its subtree into row and task models, which are collected in root
			// order.
			for (ResourceComponent comp : resourceComp) {
				comp.createGanttModelMethod();
				rowDatas.addAll(comp.getGanttRowDataModel());
				taskDatas.addAll(comp.getGanttTaskModel());
			}
			
			// 处理任务数据
			GanttDealDataUtils.dealTaskData(taskDatas);
			// 提供获取装饰器类的选项
			String taskEntityName = GanttUtils.getTaskEntityNumber(context.getmGanttSourceObj());
			// 甘特图对象组装完成后装饰器（在甘特图的类型上进行扩展调整）
			DecoratorFactoryBuilder.dataDecorator(taskEntityName, context, rowDatas, taskDatas);

			// 数据组装完成后，调用扩展插件对行数据和任务数据进行二次处理
			PluginProxy<GanttExtendInterface> pluginProxy =
			        PluginProxy.create(GanttUtils.getDefaultExtendImpl(), GanttExtendInterface.class, "BAMP_MPDM_GANTT_EXT");
			
			// Same plugin filter as in getTaskViewData, but here the plugins change the row and
			// task lists before paging is computed.
			pluginProxy.callAfter(extendObj -> {
			    GanttExtendInterface extend = (GanttExtendInterface)extendObj;
			    // 缺省扩展实现或者当前单据对应的扩展实现类存在
			    if(extend instanceof GanttExtendDefaultImpl 
			    		|| (kd.bos.util.CollectionUtils.isNotEmpty(extend.getBillFormTag()) && extend.getBillFormTag().contains(context.getBillFormId()))) {
			        // 对组装数据进行加工处理
			    	extend.changeDataAfterBuilder(context, rowDatas, taskDatas);
			    }
			    
			    return null;
			});
			
			// 任务数据组装完成，进行数据参数处理
			Map<String, Object> ganttRowNumModelMap = GanttDealDataUtils.dealData(rowDatas, taskDatas, context, GanttAreaTypeEnum.PLANAREA);
			// 打印视图直接返回所有数据
			context.setHasNext(false);
			// hasNext is reset to false above; only outside print mode and outside a refresh is
			// the list cut to the first page, from 0 to the page size, which may set hasNext
			// again.
			if (!context.getmGanttViewSchemModel().getIsPrintModeShow() && !context.isGanttRefresh()) {
				int endIndex = context.getPageSize();  
				// 获取首页分页数据
				GanttUtils.getNextPageData(context, rowDatas, taskDatas, (Map) ganttRowNumModelMap.get("dataListMap"), 0, endIndex, true);
			}
			groupData.put("dataList", rowDatas);
			groupData.put("taskDataList", taskDatas);
			groupData.put("hasNext", context.getHasNext());
			// The paging map is merged last, so any key it shares with the three entries above
			// replaces them.
			groupData.putAll(ganttRowNumModelMap);
			return groupData;
		}
	}

	/**
	 * 获取资源资源组件map
	 * @param resourceComp
	 * @param resourceCompMap
	 */
	private void getResourceCompMap(List<ResourceComponent> resourceComp,
			Map<Long, ResourceComponent> resourceCompMap) {
		// Descends only into direct ResourceComponent children; resources nested under a group or
		// task child are not indexed.
		if(!CollectionUtils.isEmpty(resourceComp)) {
			for(ResourceComponent resourceComponent : resourceComp) {
				resourceCompMap.put(resourceComponent.getDynobj().getLong("id"), resourceComponent);
				
				List<AbstractGanttComponent> ganttChildComponent = resourceComponent.getGanttChildComponent();
				List<ResourceComponent> childRosourceList = new ArrayList<>(ganttChildComponent.size());
				for (AbstractGanttComponent abstractGanttComponent : ganttChildComponent) {
					if(abstractGanttComponent instanceof ResourceComponent) {
						childRosourceList.add((ResourceComponent)abstractGanttComponent);
					}
				}
				getResourceCompMap(childRosourceList, resourceCompMap);
			}
		}
	}

	/**
	 * 获取根节点甘特图资源组件
	 * 
	 * @param context
	 * @param treeData
	 * @return
	 */
	private List<ResourceComponent> getRootResourceComponent(GanttBuildContext context,
			Map<String, DynamicObject[]> treeData) {
		List<ResourceComponent> rootComponent = new ArrayList<>();
		Iterator<Map.Entry<String, DynamicObject[]>> iter = treeData.entrySet().iterator();
		// Only the first entry in treeData's iteration order supplies the roots, so the insertion
		// order of the linked map decides which entity forms the top of the tree.
		if (iter.hasNext()) {
			Map.Entry<String, DynamicObject[]> obj = iter.next();
			// 实体对象 key值
			String metaKey = obj.getKey();
			DynamicObject[] resourcesObjs = obj.getValue();
			String parentName = GanttUtils.getParentFieldName(metaKey);
			rootComponent = this.getTreeResourceComponent(context, metaKey, parentName, resourcesObjs);

			// 清除第一个entry数据，防止重复生成任务对象
			treeData.remove(metaKey);
		}
		return rootComponent;
	}

	/**
	 * 获取甘特图树形组件结构
	 * 
	 * @param context
	 * @param metakey
	 * @param parentField
	 * @param resourcesObjs
	 * @return
	 */
	private List<ResourceComponent> getTreeResourceComponent(GanttBuildContext context, String metakey,
			String parentField, DynamicObject[] resourcesObjs) {
		// 定义根节点对象
		List<ResourceComponent> rootComponent = new ArrayList<>();
		List<DynamicObject> topList = new ArrayList<>();
		for (DynamicObject obj : resourcesObjs) {
			// With no parent field, every object becomes a level 0 root and no children are
			// filled.
			if (parentField == null) {
				topList.add(obj);
				ResourceComponent rc = new ResourceComponent(context, obj);
				rc.setLevel(0);
				rc.setIsleaf(true);
				ResourceComponent decorator = DecoratorFactoryBuilder.decoratorResource(rc,
						context.getCycleModel().getResourceDecoratorClassMap().get(metakey));
				rootComponent.add(decorator);
			} else {
				DynamicObject parent = obj.getDynamicObject(parentField);
				// Objects whose parent reference counts as blank to StringUtils.isBlank become
				// level 0 roots; the rest are placed by fillTree.
				if (StringUtils.isBlank(parent)) {
					topList.add(obj);
					ResourceComponent rc = new ResourceComponent(context, obj);
					rc.setLevel(0);
					rc.setIsleaf(true);
					ResourceComponent decorator = DecoratorFactoryBuilder.decoratorResource(rc,
							context.getCycleModel().getResourceDecoratorClassMap().get(metakey));
					rootComponent.add(decorator);
				}
			}
		}

		// 其他树形结构的子节点列表
		List<DynamicObject> resultList = new ArrayList<>(resourcesObjs.length);
		Collections.addAll(resultList, resourcesObjs);
		// 先从返回的树形结构数据中去除根节点数据
		resultList.removeAll(topList);
		if (parentField != null) {
			// The linked map keeps the query order, so siblings are attached in the order they
			// were loaded.
			Map<Long, DynamicObject> localMap = new LinkedHashMap<>(16);
			Map<Long, Long> parentLongMap = new HashMap<>(16);
			for (DynamicObject obj : resultList) {
				localMap.put(obj.getLong("id"), obj);
				DynamicObject parentObj = obj.getDynamicObject(parentField);
				if (parentObj != null) {
					parentLongMap.put(obj.getLong("id"), parentObj.getLong("id"));
				}
			}
			// Roots are already in rootComponent, and fillChildren searches it to find each parent
			// component.
			this.fillTree(context, topList, localMap, parentLongMap, rootComponent);
		}
		return rootComponent;
	}

	public void fillTree(GanttBuildContext context, List<DynamicObject> parentList,
			Map<Long, DynamicObject> localMap, Map<Long, Long> parentLongMap, List<ResourceComponent> rootComponent) {
		// Each root starts its own depth-first fill; nodes whose parent chain does not lead to a
		// root are never placed.
		for (int i = 0; i < parentList.size(); i++) {
			this.fillChildren(context, parentList.get(i), localMap, parentLongMap, rootComponent);
		}
	}

	public List<DynamicObject> fillChildren(GanttBuildContext context, DynamicObject parent,
			Map<Long, DynamicObject> localMap, Map<Long, Long> parentLongMap, List<ResourceComponent> rootComponent) {
		List<DynamicObject> childList = new ArrayList<>();
		Long parentId = parent.getLong("id");
		Iterator iter = localMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Long, DynamicObject> entry = (Map.Entry) iter.next();
			Long objpk = entry.getKey();
			// Scans all non-root objects for each parent, so the cost grows with the square of the
			// node count.
			if (parentLongMap.get(objpk) != null && Long.compare(parentLongMap.get(objpk), parentId) == 0) {
				DynamicObject t = localMap.get(objpk);
				ResourceComponent rc = new ResourceComponent(context, t);
				// Searches the component tree from the roots for the parent; the parent is already
				// attached because roots exist beforehand and each child is added before its own
				// children are filled.
				ResourceComponent parentRc = matchGanttComponent(rootComponent, parent.getLong("id"));
				if (parentRc != null) {
					int parentLevel = parentRc.getLevel();
					rc.setLevel(parentLevel + 1);
					parentRc.setExpand(true);
					parentRc.setIsleaf(false);
					rc.setParentComponent(parentRc);
				}
				// Children start as expanded leaves; a child becomes non-leaf when one of its own
				// children is attached.
				rc.setExpand(true);
				rc.setIsleaf(true);
				ResourceComponent decorator = DecoratorFactoryBuilder.decoratorResource(rc,
						context.getCycleModel().getResourceDecoratorClassMap().get(t.getDataEntityType().getName()));
				parentRc.add(decorator);
				// 递归获取子节点数据
				this.fillChildren(context, t, localMap, parentLongMap, rootComponent);
			}
		}
		return childList;
	}

	/**
	 * 匹配甘特图组件对象
	 * 
	 * @param resourceComp
	 * @param id
	 * @return
	 */
	private ResourceComponent matchGanttComponent(List<ResourceComponent> resourceComp, Long id) {
		// Depth-first search by id that descends only through ResourceComponent children, so
		// groups and tasks are never matched or searched.
		ResourceComponent resComp = null;
		for (ResourceComponent comp : resourceComp) {
			if (Long.valueOf(comp.getDynobj().getLong("id")).compareTo(id) == 0) {
				resComp = comp;
				break;
			}
			List<AbstractGanttComponent> comps = comp.getGanttChildComponent();
			List<ResourceComponent> rescomps = filterResourceComponent(comps);
			// The null check stops a later sibling's subtree from replacing a match already found
			// deeper.
			if (comps != null && comps.size() > 0 && resComp == null) {
				resComp = matchGanttComponent(rescomps, id);
			}
		}
		return resComp;
	}

	/**
	 * 过滤子节点资源组装
	 * 
	 * @param comps
	 * @return
	 */
	private List<ResourceComponent> filterResourceComponent(List<AbstractGanttComponent> comps) {
		List<ResourceComponent> rescomps = new ArrayList<>();
		if (comps != null && comps.size() > 0) {
			for (AbstractGanttComponent comp : comps) {
				if (comp instanceof ResourceComponent) {
					rescomps.add((ResourceComponent) comp);
				}
			}
		}
		return rescomps;
	}

	/**
	 * 获取资源数据
	 * 
	 * @param context
	 * @return
	 */
	private Map<String, DynamicObject[]> getResourceMapData(GanttBuildContext context) {
		try (TraceSpan span = TracerWrapper.create(TraceSpanType.PMC_Gantt, getClass(), "getResourceMapData")) {
			// 获取甘特图过滤条件
			List<QFilter> qFilterList = GanttUtils.getGanttTaskFilter(context);
			// A linked map, so entities keep the order in which they are popped from the stack;
			// the first of them becomes the root level.
			Map<String, DynamicObject[]> resultTreeMap = new LinkedHashMap<>();
			Stack<String> patchTreeList = GanttUtils.getPatchTreeList(context);
			// 获取为空时，不进行查询
			if (CollectionUtils.isEmpty(patchTreeList)) {
				// An empty stack returns an empty map, so only the task entity put in by
				// getTaskViewData remains.
				return resultTreeMap;
			}
			getResourceDataByMetaKey(context, patchTreeList, qFilterList, resultTreeMap);
			return resultTreeMap;
		}
	}

	/**
	 * 循环查询甘特图数据集，多线程分批查询
	 * 
	 * @param context
	 * @param patchTreeList
	 * @param qFilterList
	 * @param resultTreeMap
	 */
	private void getResourceDataByMetaKey(GanttBuildContext context, Stack<String> patchTreeList,
			List<QFilter> qFilterList, Map<String, DynamicObject[]> resultTreeMap) {
		while (patchTreeList.size() > 0) {
			// Popping takes the most recently pushed entity first, so the map order is the reverse
			// of the push order.
			String entityNumber = patchTreeList.pop();
			// 获取并缓存过滤
			QFilter[] filters = GanttUtils.getAndCacheResourceEntityFilter(entityNumber, qFilterList, context);
			String entitySort = GanttUtils.getEntitySort(entityNumber, context.getmGanttSourceObj(), context.getDataModelType());
			// Only sorted primary keys are queried first; the full objects are loaded in batches
			// below.
			List<Object> pkids = QueryServiceHelper.queryPrimaryKeys(entityNumber, filters, entitySort, -1);
			// Splits the ids into batches of 2500, for example 6000 ids into batches of 2500, 2500
			// and 1000, each loaded on a pool thread.
			List<List<Object>> partition = Lists.partition(pkids, 2500);
			ThreadExecutorService pool = MMCCommonThreadPoolUtil.getThreadExecutorService();
			List<Future<DynamicObject[]>> resultFuture = new ArrayList<>(partition.size());
			String selectItems = GanttUtils.getAllField(entityNumber, context);
			for (List<Object> currentIds : partition) {
				QFilter[] partfilters = {new QFilter("id", "in", currentIds)};
				// The request and operation contexts are passed along with the task so the load on
				// the pool thread has the caller's context.
				Future<DynamicObject[]> future = pool.submit(
						() -> BusinessDataServiceHelper.load(entityNumber, selectItems, partfilters, entitySort),
						MMCCommonThreadPoolUtil.TaskTypeEnum.PMC_TASK.getTaskTypeName(), RequestContext.get(),
						OperationContext.get());
				resultFuture.add(future);
			}
			DynamicObject[] resObjs = resultFuture.stream().map(pending -> {
				try {
					// Futures are awaited in submission order, so batches are concatenated in the
					// sort order of the keys. Each wait is capped at 10 seconds, so the total wait
					// can exceed that. Any failure or timeout is rethrown unchecked and aborts the
					// whole build.
					return pending.get(10, TimeUnit.SECONDS);
				} catch (InterruptedException | ExecutionException | TimeoutException e) {
					throw new RuntimeException(e);
				}
			}).flatMap(Arrays::stream).toArray(DynamicObject[]::new);
			resultTreeMap.put(entityNumber, resObjs);
		}
	}

}
