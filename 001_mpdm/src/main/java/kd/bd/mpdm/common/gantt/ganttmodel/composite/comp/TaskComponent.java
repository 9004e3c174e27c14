/*
 * Produces the timeline bars for one task record, one bar per cross key in the cycle model's
 * bar-time map. For each key it reads start and end dates from the record or from the first row of
 * a configured entry collection. It gathers the up/down/left/right/centre/tip labels and builds a
 * GanttTaskModel with menus, drag and resize flags, and the source field names. Plan-type bars
 * also widen the parent group's time span, and every bar widens the global span. Extension plugins
 * may then alter the component through changeTaskModel.
 */
package kd.bd.mpdm.common.gantt.ganttmodel.composite.comp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bd.mpdm.common.gantt.enums.GanttContentLocationEnum;
import kd.bd.mpdm.common.gantt.enums.GanttCrossTypeEnum;
import kd.bd.mpdm.common.gantt.extend.GanttExtendDefaultImpl;
import kd.bd.mpdm.common.gantt.extend.GanttExtendInterface;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCrossModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttEnumModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttViewSchemModel;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGanttComponent;
import kd.bd.mpdm.common.gantt.trace.TraceSpanType;
import kd.bd.mpdm.common.gantt.trace.TracerWrapper;
import kd.bd.mpdm.common.gantt.util.GanttDealDataUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.trace.TraceSpan;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 多组件模型中的甘特图绑定数据的主数据组件,如工单绑定的工序数据
 */
public class TaskComponent extends AbstractGanttComponent {

    /**
     * One builder per instance is reused for every id and key below; each use starts with
     * setLength(0), so its value must be copied out with toString() before the next reuse.
     */
    private final StringBuilder strBuilder = getStrBuilder();

    public TaskComponent(GanttBuildContext context,
                         DynamicObject dynobj) {
        super(context, dynobj);
    }

    @Override
    protected void add(AbstractGanttComponent component) {
        getGanttChildComponent().add(component);
    }

    @Override
    protected void remove(AbstractGanttComponent component) {
        getGanttChildComponent().remove(component);
    }


    @Override
    public void createGanttModel() {

        try (TraceSpan ignored = TracerWrapper.create(TraceSpanType.PMC_Gantt, getClass(), "createGanttModel")) {
            //源数据上下文信息
            GanttBuildContext context = getContext();
            //获取本次请求的id（前端）,一次仅接受一次请求，可以根据该id进行数据区分
            String requestId = context.getRequestId();
            //get动态实体的数据包
            DynamicObject dynobj = getDynobj();
            //获取实体类型
            String mateKey = dynobj.getDynamicObjectType().getName();
            String billFormId = context.getBillFormId();
            //当前甘特图的交叉组合信息
            GanttViewSchemModel schemModel = context.getmGanttViewSchemModel();
            //甘特图的各个组合业务对象（基准计划、跟踪计划等）
            Map<String, GanttCrossModel> ganttCrossModels = schemModel.getCorssSet();
            //任务的id（绑定任务的唯一编码），用于任务编码的数据
            String id = dynobj.getString("id");
            //冗余父节点id，跟树结构关联使用
            String parentId = null;
            // Unlike the other components, ids here are read as strings, so parentId is request id
            // + the parent's id text, or null when there is no parent.
            String parentObjId = getParentComponent() == null ? null : getParentComponent().getDynobj().getString("id");
            if (StringUtils.isNotBlank(parentObjId)) {
                strBuilder.setLength(0);
                strBuilder.append(requestId).append(parentObjId);
                parentId = strBuilder.toString();
            }
            String metaKey = dynobj.getDynamicObjectType().getName();
            strBuilder.setLength(0);
            strBuilder.append(metaKey).append('_').append(billFormId);
            // Menus are fetched once per record, keyed by metaKey + "_" + billFormId, and shared
            // by every bar this record produces.
            List<GanttEnumModel> menus = context.getCycleModel().getTaskMenusMap().get(strBuilder.toString());

            String taskUpFlag = context.getCycleModel().getTaskUpFlag();
            Map<String, String[]> ganttBarTimeMap = context.getCycleModel().getGanttBarTimeMap(); // 甘特图业务对象时间字段
            // The custom Gantt source is keyed by the record's numeric id and may be absent, in
            // which case null is passed to the label lookup.
            DynamicObject customGanttSource = context.getCustomGanttSourceMap().get(dynobj.getLong("id"));

            // Every key in the bar-time map must also be present in the cross set and in the
            // original-time map, because their values are dereferenced without null checks.
            for (Map.Entry<String, String[]> barTimeEntry : ganttBarTimeMap.entrySet()) { // k: 工序&基准/工序&计划
                String crossKey = barTimeEntry.getKey(); // 工序&基准
                GanttCrossModel ganttCrossModel = ganttCrossModels.get(crossKey); // 基准&1...
                String crossObj = ganttCrossModel.getCrossObjType(); // 甘特图业务对象 工序
                String crossType = ganttCrossModel.getCrossType(); // 相交类型 基准
                String corssId = ganttCrossModel.getCrossId(); // uuid
                Boolean labelIsShow = ganttCrossModel.getLabelisshow();

                // times holds the start and end field names on the task record itself, with index
                // 0 as start and index 1 as end; copyTimes holds the names used inside the entry
                // collection.
                String[] times = context.getCycleModel().getGanttBarOrginTimeMap().get(crossKey); // 开始时间 , 结束时间字段
                String[] copyTimes = barTimeEntry.getValue();
                String entryName = context.getCycleModel().getGanttBarTimeEntryMap().get(crossKey);

                Date startDate = dynobj.getDate(times[0]);
                Date endDate = dynobj.getDate(times[1]);
                // A missing date becomes 0 milliseconds rather than skipping the bar.
                long startTime = startDate == null ? 0L : startDate.getTime(); // 开始时间，毫秒数
                long endTime = endDate == null ? 0L : endDate.getTime(); // 结束时间，毫秒数
                String taskEntryId = id;

                // With an entry name configured and rows present, the times and taskEntryId come from
                // the first row of that entry collection, read through the copied field names.
                // Otherwise taskEntryId stays equal to the task id.
                if (StringUtils.isNotBlank(entryName) && !dynobj.getDynamicObjectCollection(entryName).isEmpty()) {
                    DynamicObject entryDyn = dynobj.getDynamicObjectCollection(entryName).get(0);

                    Date entryStartDate = entryDyn.getDate(copyTimes[0]);
                    Date entryEndDate = entryDyn.getDate(copyTimes[1]);
                    startTime = entryStartDate == null ? 0L : entryStartDate.getTime();
                    endTime = entryEndDate == null ? 0L : entryEndDate.getTime();
                    taskEntryId = entryDyn.getString("id"); // 第一

                }

                // 上中下名称等名称被描述信息
                Map<String, String> locationValueMap = GanttDealDataUtils.getDescDynamicObject(dynobj, context, crossObj, crossType,
                        customGanttSource);

                String up = locationValueMap.get(GanttContentLocationEnum.UP.getValue()); // 上
                String down = locationValueMap.get(GanttContentLocationEnum.DOWN.getValue()); // 下
                String left = locationValueMap.get(GanttContentLocationEnum.LEFT.getValue()); // 左
                String right = locationValueMap.get(GanttContentLocationEnum.RIGHT.getValue()); // 右
                String innerDesc = locationValueMap.get(GanttContentLocationEnum.CENTRE.getValue()); // 中
                String title = locationValueMap.get(GanttContentLocationEnum.TIP.getValue());

                // The task id joins request id, cross object type, cross type, record id and entry
                // id; e.g. "r1", "A", "B", "100" and "100" give "r1A_B_100_100", so bars for
                // different cross keys of the same record stay distinct.
                strBuilder.setLength(0);
                strBuilder.append(requestId).append(ganttCrossModel.getCrossObjType()).append('_')
                        .append(ganttCrossModel.getCrossType()).append('_').append(id).append('_')
                        .append(taskEntryId);
                String taskId = strBuilder.toString();

                // 根据参数封装对应的GanttTaskModel模型对象
                GanttTaskModel ganttTaskModel = new GanttTaskModel(parentId, taskId, corssId, crossObj, crossType,
                        new ArrayList(), startTime, endTime, title, up, labelIsShow, id, parentObjId);
                ganttTaskModel.setDataModelType(context.getDataModelType());
                ganttTaskModel.setCrossValue(ganttCrossModel.getCrossHeightVal().intValue(),
                        ganttCrossModel.getIsline(), ganttCrossModel.getPosition(), ganttCrossModel.getCrossObj());
                ganttTaskModel.setInnerDesc(innerDesc);

                ganttTaskModel.setBotDesc(down);
                ganttTaskModel.setRightDesc(right);
                ganttTaskModel.setLeftDesc(left);

                //区分全表式打印与原有的场景 全表式打印展示不出现菜单菜单项
                if (schemModel.getIsPrintModeShow()) {
                    //	如果是全表格甘特图 则不展示行菜单项 无需予值
                } else {
                    //主动将菜单值设置为一级
                    ganttTaskModel.setMenus(menus);
                }
                ganttTaskModel.setTaskEntryId(taskEntryId);
                boolean dragAble = false;
                boolean adjustAble = false;
                // Without a move setting for this cross key the bar can be neither dragged nor
                // resized.
                DynamicObject barMoveProp = context.getCycleModel().getBarMovePropMap().get(crossKey);

                if (Objects.nonNull(barMoveProp)) {
                    dragAble = barMoveProp.getBoolean("entiretymove");
                    adjustAble = barMoveProp.getBoolean("partmove");
                }

                ganttTaskModel.setDraggable(dragAble);
                ganttTaskModel.setAdjustable(adjustAble);
                // The reported time fields are always the record-level names from times, even when
                // the dates were taken from the entry row via copyTimes.
                ganttTaskModel.setStarttimeToField(times[0]);
                ganttTaskModel.setEndtimeToField(times[1]);
                ganttTaskModel.setMetaKey(mateKey);
                ganttTaskModel.setBarColor(ganttCrossModel.getCrossColorVal());
                ganttTaskModel.setGroupToField(taskUpFlag); // 行配置行分组的字段

                getGanttTaskModel().add(ganttTaskModel);

                // 更新工单的整体时间
                if (GanttCrossTypeEnum.PLAN.getValue().equals(crossType)) {
                    updateGroupTime(startTime, endTime);
                }
                updateGlobalTime(startTime, endTime);
            }

            PluginProxy<GanttExtendInterface> pluginProxy = PluginProxy.create(GanttUtils.getDefaultExtendImpl(),
                    GanttExtendInterface.class, "BAMP_MPDM_GANTT_EXT");
            // changeTaskModel runs for the default extension, or for an extension whose bill-form
            // tag list is non-empty and contains the current bill form id.
            pluginProxy.callAfter(extension -> {
                // Extensions is never null，here can not block program
                GanttExtendInterface ext = (GanttExtendInterface) extension;
                // ext must be empty or default implement default implement return size 0 and
                // contains 0
                if (ext instanceof GanttExtendDefaultImpl
                        || (CollectionUtils.isNotEmpty(ext.getBillFormTag())
                        && ext.getBillFormTag().contains(context.getBillFormId()))) {
                    ext.changeTaskModel(this);
                }

                return null;
            });

        }
    }
}
