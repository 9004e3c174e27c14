package kd.bd.mpdm.common.gantt.ganttmodel.build.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.gantt.enums.GanttAreaTypeEnum;
import kd.bd.mpdm.common.gantt.enums.GanttContentLocationEnum;
import kd.bd.mpdm.common.gantt.enums.GanttCrossObjectEnum;
import kd.bd.mpdm.common.gantt.enums.GanttCrossTypeEnum;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCrossModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttEnumModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttIconModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttToDoTaskMenusSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttViewSchemModel;
import kd.bd.mpdm.common.gantt.ganttmodel.build.AbstractGanttToDoDataBuild;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttDataUtils;
import kd.bd.mpdm.common.gantt.util.GanttDealDataUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.StringUtils;

/**
 * 2.待排视图  数据加载功能
 */
public class GanttModeToDoViewDataBuild extends AbstractGanttToDoDataBuild {

    @Override
    public void buildToDoData(GanttBuildContext context) {
        //任务实体数据集
        DynamicObject mGanttSourceObj = context.getmGanttSourceObj();
        String entryTag = GanttDataUtils.getEntryTag(mGanttSourceObj);
        Map<String, Object> groupData = getToDoData(context, entryTag);
        toDoData.putAll(groupData);
    }

    /**
     * 获取待排作业计划数据
     */
    public Map<String, Object> getToDoData(GanttBuildContext context, String entryTag) {
        DynamicObject mGanttSourceObj = context.getmGanttSourceObj();
        String entityNumber = GanttUtils.getTaskEntityNumber(mGanttSourceObj);
        Map<String, Object> groupData = new HashMap<>(3);
        // tasks is the full task set and taskList is the subset chosen for this entry tag; bars
        // are built from taskList, but resourcePlanSetTrt indexes the full tasks array.
        DynamicObject[] tasks = GanttUtils.getGanttTaskModel(context, "toDoTask");
        List<DynamicObject> taskList = GanttDealDataUtils.getEntryToDoTaskList(context, entryTag, tasks);
        List<GanttRowDataModel> rowDatas = new ArrayList<>(1);
        List<GanttTaskModel> taskDatas = new ArrayList<>(10);
        String requestId = context.getRequestId();
        //构造左侧表头
        GanttRowDataModel ganttRowDataModel = new GanttRowDataModel(requestId.concat("0"), null,
                ResManager.loadKDString("待排", "GanttModeToDoViewDataBuild_0", "bd-mpdm-gantt", new Object[0]),
                null, Boolean.TRUE, Boolean.TRUE, 0, null, null, null, "0",null);
        DynamicObject dataModelEntity = context.getDataModelEntity();
        DynamicObjectCollection relationColl = dataModelEntity.getDynamicObjectCollection("entityrelation");
        //工单实体上一级实体，如资源任务实体，任务实体上一级如任务分组实体
        String upEntity = GanttUtils.getUpEntity(relationColl, entityNumber);
        //上一级实体在甘特展示界面的树列表中的层级index
        Integer entityFlagIndex = GanttUtils.getEntityFlagIndex(upEntity);
        ganttRowDataModel.setEntityFlagIndex(entityFlagIndex);
        ganttRowDataModel.setGanttType("todo");
        ganttRowDataModel.setDataModelType(context.getDataModelType());
        rowDatas.add(ganttRowDataModel);
        String billFormId = context.getBillFormId();
        boolean dragAble = false;
        boolean adjustAble = false;
        GanttViewSchemModel viewSchemModel = context.getmGanttViewSchemModel();
        Map<String, GanttCrossModel> corssSet = viewSchemModel.getCorssSet();
        //获取甘特布局中待排分组的第二级标识
        String resourceFlagUpLevel = GanttUtils.getTaskUpFlag(context);
        Map<String, String> featureColorGroup = context.getFeatureColorGroupMap();


        //构造甘特条

        String highGroupValue = "DEFAULTHIGH";	//系统标准色
        // Every bar reached by the highlight loop receives this fixed colour; only the highlight
        // type varies between tasks.
        String  highGroupcolorvalue = "#ffffff";

        List<GanttEnumModel> menus;

        // Menus are looked up by entity number and bill form id joined with "_", so every task
        // shares one list unless the status filter below replaces it.
        menus = GanttToDoTaskMenusSingleton.getSingleInstance().getTaskMenus(entityNumber.concat("_").concat(billFormId));

        DynamicObjectCollection highColorGroup = context.getmGanttSourceObj().getDynamicObjectCollection("highlightgroupentry");
        // Lanes that fail the TASK/PLAN test are skipped, and the break at the end of the loop
        // body stops after the first lane that passes, so at most one lane produces bars.
        for (Map.Entry<String, GanttCrossModel> entry : corssSet.entrySet()) {//获取所有的泳道

            GanttCrossModel ganttCrossModel = corssSet.get(entry.getKey());
            String crossObj = ganttCrossModel.getCrossObjType();
            String crossType = ganttCrossModel.getCrossType();
            if (!GanttCrossObjectEnum.TASK.getValue().equals(crossObj) || !GanttCrossTypeEnum.PLAN.getValue().equals(crossType)) {
                continue;
            }
            String corssId = ganttCrossModel.getCrossId();
            Boolean labelIsShow = ganttCrossModel.getLabelisshow();
            //获取待排泳道开始时间字段、结束时间字段数据源
            String[] times = GanttUtils.getTimeFieldDataSource(crossObj, crossType, mGanttSourceObj);
            // Both times[0] and times[1] are read below, so a non-empty array must hold at least
            // two field names.
            if (times.length > 0) {
                // changeTimes receives a copy, so times keeps the task-level field names that each
                // bar records as its start and end fields. copyTimes supplies the field names read
                // from the entry row.
                String[] copyTimes = times.clone();
                String entryName = GanttDataUtils.changeTimes(copyTimes);
                DynamicObject barMoveProp = GanttUtils.getBarMoveProp(crossObj, crossType, context);
                for (DynamicObject task : taskList) {
                    String id = task.get("id").toString();
                    //开始时间 来源
                    Long startTime = task.getDate(times[0]) == null ? 0L
                            : task.getDate(times[0]).getTime();
                    //结束时间 来源
                    Long endTime = task.getDate(times[1]) == null ? 0L
                            : task.getDate(times[1]).getTime();
                    String taskEntryId = id;
                    // When the task has rows in the entry collection, the first row's dates and id
                    // replace the task-level ones. Otherwise taskEntryId stays equal to the task
                    // id.
                    if (StringUtils.isNotBlank(entryName) && !task.getDynamicObjectCollection(entryName).isEmpty()) {
                        DynamicObject entryDyn = task.getDynamicObjectCollection(entryName).get(0);
                        //开始时间 来源 取分录第一行
                        startTime = entryDyn.getDate(copyTimes[0]) == null ?
                                0L : entryDyn.getDate(copyTimes[0]).getTime();
                        //结束时间 来源 取分录第一行
                        endTime = entryDyn.getDate(copyTimes[1]) == null ?
                                0L : entryDyn.getDate(copyTimes[1]).getTime();
                        taskEntryId = String.valueOf(entryDyn.get("id"));
                    }
                    //甘特条各位置的描述内容
                    Map<String, String> locationValueMap = GanttDealDataUtils.getDescDynamicObject(task,context,crossObj,crossType);
                    String desc = locationValueMap.get(GanttContentLocationEnum.UP.getValue());
                    String down = locationValueMap.get(GanttContentLocationEnum.DOWN.getValue());
                    String left = locationValueMap.get(GanttContentLocationEnum.LEFT.getValue());
                    String right = locationValueMap.get(GanttContentLocationEnum.RIGHT.getValue());
                    String innerDesc = locationValueMap.get(GanttContentLocationEnum.CENTRE.getValue());
                    String title = locationValueMap.get(GanttContentLocationEnum.TIP.getValue());

                    // The id has no separator after requestId. For example, requestId "R", object
                    // "a", type "b", task 5 and entry 7 give "Ra_b_5_7".
                    String allId = requestId.concat(ganttCrossModel.getCrossObjType().concat("_")
                            .concat(ganttCrossModel.getCrossType()).concat("_").concat(id).concat("_").concat(taskEntryId));
                    GanttTaskModel ganttTaskModel = new GanttTaskModel(requestId.concat("0"), allId, corssId,
                            crossObj, crossType, new ArrayList<>(), startTime,
                            endTime, title, desc, labelIsShow, id, "0");
                    ganttTaskModel.setDataModelType(context.getDataModelType());
                    ganttTaskModel.setCrossValue(ganttCrossModel.getCrossHeightVal(), ganttCrossModel.getIsline(),ganttCrossModel.getPosition(),ganttCrossModel.getCrossObj());
                    ganttTaskModel.setInnerDesc(innerDesc);
                    ganttTaskModel.setBotDesc(down);
                    ganttTaskModel.setRightDesc(right);
                    ganttTaskModel.setLeftDesc(left);
                    // In print mode no menus are set on the bar.
                    if(!context.getSchemModel().getIsPrintModeShow()) {
	                    //菜单根据插件调整
	                    ganttTaskModel.setMenus(menus);
	                    if(StringUtils.equals(billFormId,"pmpd_resourceplan_pre") && !CollectionUtils.isEmpty(menus)) {
	
	                    	String executeStatus =task.getString("executestatus");
	
	                    	if(StringUtils.equals("3",executeStatus) ||StringUtils.equals("4",executeStatus)) { // 3 部分执行 4完全执行 时去掉分解、首尾相连菜单
	
	                    		// A filtered copy is built, so the shared menus list is left
	                    		// unchanged for the other tasks.
	                    		List<GanttEnumModel> collect = menus.stream().filter(x -> !Arrays.asList("breakup", "nose to tail").contains(x.getCbNumber())).collect(Collectors.toList());
	
	                    		ganttTaskModel.setMenus(collect);
	                    	}
	                    }
                    }
                    // dragAble and adjustAble are declared outside the task loop, so they are
                    // reassigned from barMoveProp only when that object exists.
                    if (Objects.nonNull(barMoveProp)) {
                        dragAble = barMoveProp.getBoolean("entiretymove");
                        adjustAble = barMoveProp.getBoolean("partmove");
                    }
                    if(StringUtils.equals(context.getEntityId(), "pmpd_resourceplan")){
                        String executeStatus =task.getString("executestatus");
                        // For pmpd_resourceplan, execute status 2, 3 or 4 turns off whole-bar
                        // dragging, but partial resizing is still governed by partmove.
                        if(StringUtils.equals("2",executeStatus) ||StringUtils.equals("3",executeStatus)  ||StringUtils.equals("4",executeStatus) ){
                            dragAble = false;
                        }
                    }

                    ganttTaskModel.setDraggable(dragAble);
                    ganttTaskModel.setAdjustable(adjustAble);
                    ganttTaskModel.setTaskEntryId(taskEntryId);
                    ganttTaskModel.setGanttType("todo");
                    ganttTaskModel.setStarttimeToField(times[0]);
                    ganttTaskModel.setEndtimeToField(times[1]);
                    ganttTaskModel.setMetaKey(entityNumber);
                    ganttTaskModel.setBarColor(ganttCrossModel.getCrossColorVal()); //甘特条颜色
                    ganttTaskModel.setGroupToField(resourceFlagUpLevel);
                    DataEntityPropertyCollection propcolls = task.getDataEntityType().getProperties();
                    // The highlight value is reset for each task, so a value found for an earlier
                    // task does not carry over.
                    highGroupValue = "DEFAULTHIGH";
                    //高亮分组
                    for(DynamicObject highsetObj : highColorGroup){
                        String highGroupFlag = highsetObj.getString("entryhighlightgroupflag");
                        // The task is read only if its entity type has a property named by the
                        // flag, and an empty or null value leaves DEFAULTHIGH. The first row that
                        // reaches setHighightType ends the loop, and a row is skipped only while
                        // the model already holds a non-default highlight type.
                        long count = propcolls.stream().filter(x -> StringUtils.equals(highGroupFlag,x.getName())).count();
                        if(count > 0){
                            String objval = task.getString(highGroupFlag);
                            if(objval !=null && !"".equals(objval)){
                                highGroupValue = task.getString(highGroupFlag);
                            }

                        }
                        if(ganttTaskModel.getHighlightType() != null && !"DEFAULTHIGH".equals(ganttTaskModel.getHighlightType())){
                            continue;
                        }
                        ganttTaskModel.setHighightType(highGroupValue);
                        ganttTaskModel.setHighlightColor(highGroupcolorvalue);
                        break;
                    }

                    String taskId = ganttTaskModel.getTaskEntryId();
                    //特征色应用到待排的作业计划
                    if (featureColorGroup.size()>0 && context.getSchemModel().getApplyGroupColor() && StringUtils.equals(ganttTaskModel.getCrossType() , GanttCrossTypeEnum.PLAN.getValue()) &&
                            StringUtils.equals(ganttTaskModel.getCrossObj(),GanttCrossObjectEnum.TASK.getValue())) {
                        String colorValue = featureColorGroup.get(taskId);
                        if (colorValue !=null && !"".equals(colorValue)) {
                            ganttTaskModel.setBarColor(colorValue);
                        }

                    }
                    Map<String, List<String>> barIconMap = context.getBarIconMap();
                    Map<String, List<String>> barPictureMap = context.getBarPictureMap();
                    // The icon and picture maps use the key crossObj_crossType_taskEntryId. For
                    // example, "a", "b" and entry 7 give "a_b_7".
                    String corssIdKey = crossObj.concat("_").concat(crossType).concat("_")
                            .concat(String.valueOf(taskId));
                    List<GanttIconModel> descIconList = new ArrayList<>();
                    if (barIconMap.size() > 0) {
                        //处理图标逻辑
                        List<String> iconUrls = barIconMap.get(corssIdKey);
                        if (!CollectionUtils.isEmpty(iconUrls)) {
                            for (String iconUrl : iconUrls) {
                                GanttIconModel platform = new GanttIconModel("platform", iconUrl);
                                descIconList.add(platform);
                            }
                        }
                    }
                    if (barPictureMap.size() > 0) {
                        List<String> pictureUrls = barPictureMap.get(corssIdKey);
                        //处理图片逻辑
                        if (!CollectionUtils.isEmpty(pictureUrls)) {
                            for (String pictureUrl : pictureUrls) {
                                // Picture paths are turned into full attachment URLs, while icon
                                // URLs are used as stored, and icons are added before pictures.
                                pictureUrl = UrlService.getAttachmentFullUrl(pictureUrl);
                                GanttIconModel url = new GanttIconModel("url", pictureUrl);
                                descIconList.add(url);
                            }
                        }
                    }
                    ganttTaskModel.setDescIconList(descIconList);
                    taskDatas.add(ganttTaskModel);
                    //更新全局时间范围
                    updateGlobalTime(context, ganttTaskModel.getStartDate(), ganttTaskModel.getEndDate());
                }
            }
            break;
        }

        Map<String, Object> dataListMap = GanttDealDataUtils.dealData(rowDatas, taskDatas, context, GanttAreaTypeEnum.TODOAREA);

        //打印模式下单独处理,其他模式下固定值
        toDoData.put("showRows",4);
        // Outside print mode the area always shows 4 rows. In print mode it uses totalRow from the
        // nested dataListMap that dealData returns.
        if(context.getSchemModel().getIsPrintModeShow()) {
        	toDoData.put("showRows", ((Map)dataListMap.get("dataListMap")).get("totalRow"));
        }
        // This runs after dealData, so the dashed dates it sets are on the returned bar objects
        // and in the cache, but are not part of the data dealData already produced.
        resourcePlanSetTrt(context, entryTag, tasks, taskDatas);

        groupData.put("dataList", rowDatas);
        groupData.put("taskDataList", taskDatas);
        groupData.putAll(dataListMap);
        return groupData;
    }

    /**
     * 作业计划任务预计进场时间，预计出场时间设置
     */
    private void resourcePlanSetTrt(GanttBuildContext context, String entryTag, DynamicObject[] tasks,List<GanttTaskModel> taskdatas){
        // Every entry-row id under entryTag is mapped to its parent task, so a bar is matched
        // through its taskEntryId. A bar whose taskEntryId is a task id with no such row gets no
        // dashed bar.
        if(StringUtils.equals(context.getEntityId(),"pmpd_resourceplan")){
            Map<Object,DynamicObject> tasksMap = new HashMap<>(tasks.length);
            for(DynamicObject task : tasks){
                DynamicObjectCollection col = task.getDynamicObjectCollection(entryTag);
                for(DynamicObject dynamicObject :col){
                    String id = dynamicObject.get("id").toString();
                    tasksMap.put(id,task);
                }
            }
            for(GanttTaskModel ganttTaskModel : taskdatas){
                // Only TASK bars whose cross type is "3" receive the dashed range from
                // estiapproachtime and estideparttime, and a missing date becomes 0.
                if(GanttCrossObjectEnum.TASK.getValue().equals(ganttTaskModel.getCrossObj()) && "3".equals(ganttTaskModel.getCrossType())){
                    DynamicObject task = tasksMap.get(ganttTaskModel.getTaskEntryId());
                    if(task != null){
                        ganttTaskModel.setIsDashedBar(true);
                        ganttTaskModel.setDashedStartDate(task.getDate("estiapproachtime") == null ? 0L :task.getDate("estiapproachtime").getTime());
                        ganttTaskModel.setDashedEndDate(task.getDate("estideparttime") == null ? 0L :task.getDate("estideparttime").getTime());
                    }
                }
            }
            GanttCacheUtils.cacheBigObjectWithDataModel(GanttCacheUtils.getPageCacheByPageId(context.getPageId()), context.getDataModelType(), "toDoTaskDataList", taskdatas);
        }
    }
    @Deprecated
    @Override
    public void createDateLine(GanttBuildContext context) {
    }

    /**
     * 更新方案条件中的时间模型全局时间模型
     */
    private void updateGlobalTime(GanttBuildContext context, Long startTime, Long endTime) {
        GanttViewSchemModel schemModel = context.getmGanttViewSchemModel();
        Long globalStartTime = schemModel.getStart();
        Long globalEndTime = schemModel.getEnd();
        //全局时间为0表示初始化
        if (globalStartTime == 0L ||
                (startTime != 0L && startTime < globalStartTime)) {
            schemModel.setStart(startTime);
        }
        if (globalEndTime == 0L ||
                (endTime != 0L && endTime > globalEndTime)) {
            schemModel.setEnd(endTime);
        }
    }
}
