/*
 * Builds the resource-view data for a Gantt page by hanging plan tasks under the resource rows
 * they reference. Resource entities are loaded in stack order into an ordered map. The first
 * entity's records become root components, and each later record is hung under the component whose
 * id its parent field holds. Tasks are then attached the same way, and the tree is flattened into
 * row and task models. The result goes into the inherited data map, and extension plugins get two
 * chances to change it: once after the row and task lists are built, and once after the full page
 * data is assembled.
 */
package kd.bd.mpdm.common.gantt.ganttmodel.build.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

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
import kd.bd.mpdm.common.gantt.util.GanttDataUtils;
import kd.bd.mpdm.common.gantt.util.GanttDealDataUtils;
import kd.bd.mpdm.common.gantt.util.GanttReturnUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class GanttModelResouceViewDataBuild extends AbstractGanttPageDataBuild {

    /**
     * @see AbstractGanttPageDataBuild#buildModelPageData(GanttBuildContext)
     */
    @Override
    public void buildModelPageData(GanttBuildContext context) {

        // The after-model carrying the entry tag is stored on the context before any data is
        // built, so it is already in place while getResourceData and the decorators run.
        DynamicObject mGanttSourceObj = context.getmGanttSourceObj();
        String entryTag = GanttDataUtils.getEntryTag(mGanttSourceObj);

        GanttBuildAfterModel afterModel = new GanttBuildAfterModel();
        afterModel.setEntryTag(entryTag);
        context.setAfterModel(afterModel);

        // The returned map is the inherited data map itself, so the result is not needed here.
        getResourceData(context, entryTag);
    }

    /**
     * 获取资源数据，并生成树形控件绑定的数据对象<br/>
     */
    public Map<String, Object> getResourceData(GanttBuildContext context, String entryTag) {
        DynamicObject mGanttSourceObj = context.getmGanttSourceObj();
        String taskEntityName = GanttUtils.getTaskEntityNumber(mGanttSourceObj);
        // A blank task entity number stops the build with a business exception before any resource
        // or task query runs.
        if (StringUtils.isBlank(taskEntityName)) {
            throw new KDBizException(
                    ResManager.loadKDString("任务实体未设置。", "GanttModelResouceViewDataBuild_0", "bd-mpdm-gantt", new Object[0]));
        }
        // tasks holds every plan task, while taskList keeps only those for the entry tag; the full
        // array goes to decoratorAllTasks below, but only the filtered list is placed in the tree.
        DynamicObject[] tasks = GanttUtils.getGanttTaskModel(context, "planTask");
        List<DynamicObject> taskList = GanttDealDataUtils.getEntryPlanTaskList(context, entryTag, tasks);

        // key = 实体标识；value = DynamicObject[]
        Map<String, DynamicObject[]> treeData = getResourceMapData(context);
        Map<String, Object> groupData;

        // With no tasks, the task entity key is still put with an empty array; a key new to the
        // LinkedHashMap is appended last, after all resource entities.
        if (CollectionUtils.isEmpty(taskList)) {
            treeData.put(taskEntityName, new DynamicObject[0]);
            groupData = groupResourceAndTasks(context, treeData, new DynamicObject[0]);
        } else {
            // Replacing the value of an existing key does not change the map's structure, so this
            // put inside the entrySet loop causes no ConcurrentModificationException; if the task
            // entity is not already a key, treeData is left unchanged here.
            for (Map.Entry<String, DynamicObject[]> stringEntry : treeData.entrySet()) {
                if (taskEntityName.equals(stringEntry.getKey())) {
                    DynamicObject[] dynamicObjects = taskList.toArray(new DynamicObject[taskList.size()]);
                    treeData.put(stringEntry.getKey(), dynamicObjects);
                }
            }
            // Tasks are also passed separately because they are attached to resources through the
            // task up-flags, not the resource up-flags.
            groupData = groupResourceAndTasks(context, treeData, taskList.toArray(new DynamicObject[taskList.size()]));
        }

        String pageId = context.getPreModel().getPageId();
        // 根方案装饰器处理所有可以任务的对象
        List<GanttTaskModel> taskModelList = DecoratorFactoryBuilder
                .decoratorAllTasks(context, tasks, pageId, entryTag, taskEntityName, mGanttSourceObj);
        // The task list built by the decorators replaces the one from groupResourceAndTasks only
        // when it is non-empty.
        if (!CollectionUtils.isEmpty(taskModelList)) {
            groupData.put("taskDataList", taskModelList);
        }
        data.putAll(groupData);

        // Written after groupData is merged, so any height it carried is overwritten with an empty
        // string.
        data.put("height", "");

        // 根方案的装饰器处理
        DecoratorFactoryBuilder.schemeDecorator(taskEntityName, context, data);
        // 创建时间线数据
        createDateLine(context);

        // 获取表单装饰器
        DecoratorFactoryBuilder.afterDecorator(taskEntityName, context, data);

        // Every extension is passed the fully assembled data map, after the scheme decorator, date
        // line and after-decorator have run.
        PluginProxy<GanttExtendInterface> pluginProxy =
                PluginProxy.create(GanttUtils.getDefaultExtendImpl(), GanttExtendInterface.class, "BAMP_MPDM_GANTT_EXT");
        pluginProxy.callAfter(extendObj -> {
            GanttExtendInterface extend = (GanttExtendInterface)extendObj;

            // 判断是否需要执行插件
            if (extend instanceof GanttExtendDefaultImpl
                    || (kd.bos.util.CollectionUtils.isNotEmpty(extend.getBillFormTag())
                    && extend.getBillFormTag().contains(context.getBillFormId()))) {

                extend.changeAllDataAfterBuilder(context, data);
            }

            return null;
        });

        return data;
    }

    private DynamicObject getNewDynamicObject(String metaKey) {
        ORM orm = ORM.create();
        return orm.newDynamicObject(metaKey);
    }

    private long getNewDynamicObjectLongId(String metaKey) {
        ORM orm = ORM.create();
        return orm.genLongId(metaKey);
    }

    /**
     * Recursively indexes each resource component by its record id, descending only into children
     * that are ResourceComponents, so groups and tasks are skipped; a repeated id overwrites the
     * earlier entry.
     */
    private void getResourceCompMap(List<ResourceComponent> resourceComp,
                                    Map<Long, ResourceComponent> resourceCompMap) {
        if (!CollectionUtils.isEmpty(resourceComp)) {
            for (ResourceComponent resourceComponent : resourceComp) {
                resourceCompMap.put(resourceComponent.getDynobj().getLong("id"), resourceComponent);
                List<AbstractGanttComponent> ganttChildComponent = resourceComponent.getGanttChildComponent();
                List<ResourceComponent> childRosourceList = new ArrayList(ganttChildComponent.size());
                for (AbstractGanttComponent abstractGanttComponent : ganttChildComponent) {
                    if (abstractGanttComponent instanceof ResourceComponent) {
                        childRosourceList.add((ResourceComponent)abstractGanttComponent);
                    }
                }
                getResourceCompMap(childRosourceList, resourceCompMap);
            }
        }
    }

    /**
     * 将基本资料和任务归并，树形大数组，装饰器模式实现分组<br/>
     * 性能注意事项：大数组+多次换表，这块性能只在于用户对分组设计是否合理，对返回的前端组件数据大小是有关系的<br/>
     * 如果分组层数多，同时所查询的基础资料内容非常格式，基资上万条，对返回组件的数据大小会有较大的影响<br/>
     */
    private Map<String, Object> groupResourceAndTasks(GanttBuildContext context,
                                                      Map<String, DynamicObject[]> treeData, DynamicObject[] taskList) {
        // 查询环引用的实体和环引用的标识
        GanttUtils.fillCycleModel(context, treeData);

        // The keys are copied before getRootResourceComponent removes the root entity, so the sort
        // set still includes it.
        Set<String> entitySortList = new HashSet<>(treeData.keySet());

        Map<String, Object> groupData = new HashMap<>(16);
        List<GanttRowDataModel> rowDatas = new ArrayList<>();
        List<GanttTaskModel> taskDatas = new ArrayList<>();

        // fillCycleModel has already run, so the cycle model is populated even when the empty-area
        // result is returned.
        if (treeData.size() == 0) {
            return GanttReturnUtils.getNullAreaResult();
        }
        List<ResourceComponent> resourceComp = getRootResourceComponent(context, treeData);
        Map<Long, ResourceComponent> resourceCompMap = new HashMap<>(resourceComp.size());
        getResourceCompMap(resourceComp, resourceCompMap);

        List<DynamicObject> nullList = new ArrayList<>(10);
        Iterator<Map.Entry<String, DynamicObject[]>> iter = treeData.entrySet().iterator();
        Map.Entry<String, DynamicObject[]> obj;
        String metaKey;
        DynamicObject[] resourcesObjs;
        while (iter.hasNext()) {
            obj = iter.next();
            metaKey = obj.getKey();
            resourcesObjs = obj.getValue();

            // Each up-flag is a field path, and only its first element is read for resources.
            List<List<String>> upFlags = GanttUtils.getUpFlags(context, metaKey);

            Long parentId;
            for (DynamicObject resource : resourcesObjs) {
                // The first flag giving a non-zero parent id wins, and 0 means no parent. Example:
                // flags [[a],[b]] with a null and b pointing at id 42 gives parentId 42.
                parentId = 0L;
                for (List<String> upFlag : upFlags) {
                    String flag = upFlag.get(0);
                    parentId = resource.getDynamicObject(flag) == null ? 0L : resource.getDynamicObject(flag).getLong(
                            "id");
                    if (parentId != 0L) {
                        break;
                    }
                }
                ResourceComponent parentComponent;
                parentComponent = resourceCompMap.get(parentId);
                // A resource whose parent is not yet in the map is dropped. Parents are registered
                // only when their entity comes earlier in treeData, so the entity order must run
                // from roots to leaves.
                if (parentComponent == null) {
                    continue;
                }

                // Only one group node is made per parent: a new record of the child's entity with
                // a fresh id, decorated by the group decorator for the parent's entity type. The
                // flag is set only when a decorator is returned, so a null decorator means the
                // next child tries again.
                boolean isExistGroup = parentComponent.isExistGroup();
                if (!isExistGroup) {
                    DynamicObject tmpObj = getNewDynamicObject(metaKey);
                    tmpObj.set("id", getNewDynamicObjectLongId(metaKey));
                    GroupComponent groupTc = new GroupComponent(context, tmpObj);
                    groupTc.setParentComponent(parentComponent);
                    AbstractGanttComponent decorator = DecoratorFactoryBuilder
                            .getAbstractGroupComponent(groupTc, context.getCycleModel().getGroupDecoratorClassMap()
                                    .get(parentComponent.getDynobj().getDynamicObjectType().getName()));
                    if (decorator != null) {
                        parentComponent.add(decorator);
                        parentComponent.setExistGroup(true);
                    }

                }
                // A new resource starts as a collapsed leaf one level below its parent.
                ResourceComponent rc = new ResourceComponent(context, resource);
                rc.setIsleaf(Boolean.TRUE);
                rc.setExpand(Boolean.FALSE);
                rc.setLevel(parentComponent.getLevel() + 1);
                rc.setParentComponent(parentComponent);
                ResourceComponent decorator =
                        DecoratorFactoryBuilder.decoratorResource(rc, context.getCycleModel().getResourceDecoratorClassMap().get(metaKey));
                // Only a decorated resource turns its parent into an expanded non-leaf and is
                // registered by id, so records of later entities can hang under it. With a null
                // decorator the record and any of its children are dropped.
                if (decorator != null) {
                    parentComponent.setIsleaf(Boolean.FALSE);
                    parentComponent.setExpand(Boolean.TRUE);
                    parentComponent.add(decorator);
                    resourceCompMap.put(resource.getLong("id"), decorator);
                }
            }
        }

        // Sorting happens after all resources are placed but before tasks are attached.
        entitySortResourceComp(resourceComp, entitySortList,
                GanttUtils.getTaskEntityNumber(context.getmGanttSourceObj()));

        // 任务挂接到资源的上级标识
        List<List<String>> taskUpFlags = GanttUtils.getTaskUpFlags(context);

        Long parentId;
        for (DynamicObject task : taskList) {
            parentId = null;
            for (List<String> taskUpFlag : taskUpFlags) {
                // A two-element flag names a collection field and a reference inside it, and only
                // the first row of the collection is read; a one-element flag is a direct
                // reference field.
                if (taskUpFlag.size() == 2) {
                    DynamicObjectCollection upColl = task.getDynamicObjectCollection(taskUpFlag.get(0));
                    DynamicObject upObj = upColl.isEmpty() ? null
                            : ((DynamicObject)upColl.get(0)).getDynamicObject(taskUpFlag.get(1));
                    if (upObj != null) {
                        parentId = upObj.getLong("id");
                    }
                } else {
                    DynamicObject upTask = task.getDynamicObject(taskUpFlag.get(0));
                    if (upTask != null) {
                        parentId = upTask.getLong("id");
                    }
                }
                // The search stops at the first non-zero id; a null or zero id falls through to
                // the next flag.
                if (parentId != null && parentId != 0L) {
                    break;
                }
            }
            if (parentId == null) {
                nullList.add(task);
                continue;
            }
            if (parentId == 0L) {
                nullList.add(task);
                continue;
            }
            ResourceComponent hitComp = resourceCompMap.get(parentId);
            if (hitComp == null) {
                nullList.add(task);
                continue;
            }
            TaskComponent taskComp = new TaskComponent(context, task);
            taskComp.setLevel(hitComp.getLevel() + 1);
            taskComp.setParentComponent(hitComp);
            taskComp.setDraggable(Boolean.TRUE);
            // The task decorator is looked up by the bill form id joined directly to the task's
            // entity type name.
            metaKey = taskComp.getDynobj().getDynamicObjectType().getName();
            AbstractGanttComponent decorator = DecoratorFactoryBuilder.getAbstractGanttComponent(taskComp,
                    context.getCycleModel().getTaskDecoratorClassMap().get(context.getBillFormId().concat(metaKey)));
            if (decorator != null) {
                hitComp.add(decorator);
            }
        }

        // Only the lookup map is cleared; the tree is still held through resourceComp.
        resourceCompMap.clear();
        for (ResourceComponent comp : resourceComp) {
            // Each root must build its models before its row and task lists are read.
            comp.createGanttModelMethod();
            rowDatas.addAll(comp.getGanttRowDataModel());
            taskDatas.addAll(comp.getGanttTaskModel());
        }
        // The merged task list is processed before plugins see it.
        GanttDealDataUtils.dealTaskData(taskDatas);

        PluginProxy<GanttExtendInterface> pluginProxy =
                PluginProxy.create(GanttUtils.getDefaultExtendImpl(), GanttExtendInterface.class, "BAMP_MPDM_GANTT_EXT");
        pluginProxy.callAfter(extendObj -> {
            GanttExtendInterface extend = (GanttExtendInterface)extendObj;

            // 判断是否需要执行插件
            if (extend instanceof GanttExtendDefaultImpl
                    || (kd.bos.util.CollectionUtils.isNotEmpty(extend.getBillFormTag())
                    && extend.getBillFormTag().contains(context.getBillFormId()))) {

                // The plugin receives the same list objects, so changes it makes in place reach
                // dealData and the returned map.
                extend.changeDataAfterBuilder(context, rowDatas, taskDatas);
            }

            return null;
        });

        // The row-number map is merged after dataList and taskDataList, so any matching keys from
        // dealData take precedence.
        Map<String, Object> ganttRowNumModelMap =
                GanttDealDataUtils.dealData(rowDatas, taskDatas, context, GanttAreaTypeEnum.PLANAREA);
        groupData.put("dataList", rowDatas);
        groupData.put("taskDataList", taskDatas);
        groupData.putAll(ganttRowNumModelMap);
        return groupData;
    }

    /**
     * 用第一个实体的资料构建根节点资源组件，并将该实体从treeData中移除<br/>
     */
    private List<ResourceComponent> getRootResourceComponent(GanttBuildContext context,
                                                             Map<String, DynamicObject[]> treeData) {
        List<ResourceComponent> rootComponent = new ArrayList<>();
        Iterator<?> iter = treeData.entrySet().iterator();
        Map.Entry<String, DynamicObject[]> obj;
        String metaKey;
        DynamicObject[] resourcesObjs;
        // Only the first entry becomes roots, at level 0, without reading up-flags. If that entity
        // has no records, no roots exist and every later resource is dropped for lack of a parent.
        if (iter.hasNext()) {
            obj = (Map.Entry)iter.next();
            metaKey = obj.getKey();
            resourcesObjs = obj.getValue();
            for (DynamicObject resource : resourcesObjs) {
                ResourceComponent rc = new ResourceComponent(context, resource);
                rc.setLevel(0);
                rc.setIsleaf(Boolean.TRUE);
                ResourceComponent decorator =
                        DecoratorFactoryBuilder.decoratorResource(rc, context.getCycleModel().getResourceDecoratorClassMap().get(metaKey));
                rootComponent.add(decorator);
            }
            // 移除根节点
            treeData.remove(metaKey);
        }
        return rootComponent;
    }

    /**
     * 查询出基本资料，可获取树形基础资料<br/>
     * 取基本数的层级列表<br/>
     * Stack保证基础资料遍历顺序始终为：先树根后树叶<br/>
     */
    private Map<String, DynamicObject[]> getResourceMapData(GanttBuildContext context) {
        List<QFilter> qFilterList = GanttUtils.getGanttTaskFilter(context);

        String dataModelType = context.getDataModelType();
        DynamicObject mGanttSourceObj = context.getmGanttSourceObj();
        // 返回结果
        Map<String, DynamicObject[]> resultTreeMap = new LinkedHashMap<>();
        // 获取原补丁树的实体标识
        Stack<String> patchTreeList = GanttUtils.getPatchTreeList(context);
        // Pop order sets the LinkedHashMap order, and the caller relies on it: the first entity
        // popped becomes the roots, and parents must be popped before their children.
        while (patchTreeList.size() > 0) {
            String entityNumber = patchTreeList.pop();
            QFilter[] filters = GanttUtils.getAndCacheResourceEntityFilter(entityNumber, qFilterList, context);
            String entitySort = GanttUtils.getEntitySort(entityNumber, mGanttSourceObj,dataModelType);
            String selectItems = GanttUtils.queryAllFileds(entityNumber, new ArrayList<>(2));
            DynamicObject[] resourceObjs = BusinessDataServiceHelper.load(entityNumber, selectItems, filters, entitySort);
            // Entities with no records are left out, so if the first popped entity is empty, the
            // next one that has records becomes the root.
            if (resourceObjs.length > 0) {
                resultTreeMap.put(entityNumber, resourceObjs);
            }
        }

        return resultTreeMap;
    }

}
