/*
 * Builds the single group-level bar for a group node in the multi-component Gantt tree.
 * createGanttModel scans the view scheme's cross set for the first entry whose cross object type
 * is "4" and adds one non-movable, zero-length GanttTaskModel for it. It links that bar to the
 * parent component through a parent id made from the request id and the parent's record id. It
 * then hands the component to extension plugins via changeGroupModel.
 */
package kd.bd.mpdm.common.gantt.ganttmodel.composite.comp;

import java.util.ArrayList;
import java.util.Map;

import kd.bd.mpdm.common.gantt.extend.GanttExtendDefaultImpl;
import kd.bd.mpdm.common.gantt.extend.GanttExtendInterface;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCrossModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttViewSchemModel;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGanttComponent;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 多组件模式中的分组组件
 */
public class GroupComponent extends AbstractGanttComponent {
    public GroupComponent(GanttBuildContext context, DynamicObject dynobj) {
        super(context, dynobj);
    }

    @Override
    public void createGanttModel() {
        String requestId = getContext().getRequestId();
        GanttViewSchemModel schemModel = getContext().getmGanttViewSchemModel();
        Map<String, GanttCrossModel> ganttCrossModels = schemModel.getCorssSet();
        String id = String.valueOf(getDynobj().getLong("id"));
        String parentId = null;
        // With no parent component both parent ids stay null; otherwise parentId is the request id
        // followed by the parent's numeric id, e.g. request "r1" and parent id 42 give "r1" + "42"
        // = "r142".
        String parentObjId = getParentComponent() == null ? null : String.valueOf(getParentComponent().getDynobj().getLong("id"));
        if (StringUtils.isNotBlank(parentObjId)) {
            parentId = requestId.concat(parentObjId);
        }
        // Only cross entries whose object type is "4" qualify, and the break after the first match
        // caps the result at one group bar per call. If no entry qualifies, no bar is added.
        for (Map.Entry<String, GanttCrossModel> entry : ganttCrossModels.entrySet()) {
            GanttCrossModel ganttCrossModel = ganttCrossModels.get(entry.getKey());
            String corssId = ganttCrossModel.getCrossId();
            String crossObj = ganttCrossModel.getCrossObjType();
            String crossType = ganttCrossModel.getCrossType();
            if (!"4".equals(crossObj)) {
                continue;
            }
            // Group bars carry no dates of their own, so both times are 0 milliseconds.
            Long startTime = 0L;
            Long endTime = 0L;
            // The task id is "group" + request id + this record's id, e.g. "group" + "r1" + "7" =
            // "groupr17", while the task entry id below drops the request id ("group7").
            GanttTaskModel ganttTaskModel = new GanttTaskModel(parentId, "group".concat(requestId).concat(id), corssId,
                    crossObj, crossType, new ArrayList(), startTime, endTime, "", "",
                    ganttCrossModel.getLabelisshow(), id, parentObjId);
            ganttTaskModel.setDataModelType(getContext().getDataModelType());
            ganttTaskModel.setCrossValue(ganttCrossModel.getCrossHeightVal().intValue(), ganttCrossModel.getIsline().booleanValue(),
                    ganttCrossModel.getPosition(), ganttCrossModel.getCrossObj());
            ganttTaskModel.setTaskEntryId("group" + id);
            ganttTaskModel.setBarColor(ganttCrossModel.getCrossColorVal());
            // Group bars can be neither dragged nor resized, whatever the cross settings say.
            ganttTaskModel.setDraggable(false);
            ganttTaskModel.setAdjustable(false);
            ganttTaskModel.setMetaKey(getDynobj().getDynamicObjectType().getName());
            getGanttTaskModel().add(ganttTaskModel);
            // 目前只展示第一个甘特图
            break;
        }

        //插件调用
        PluginProxy<GanttExtendInterface> pluginProxy = PluginProxy.create(GanttUtils.getDefaultExtendImpl(), GanttExtendInterface.class,
                "BAMP_MPDM_GANTT_EXT");
        // changeGroupModel runs for the default extension, or for an extension whose bill-form tag
        // list is non-empty and contains the current bill form id; any other extension is skipped.
        pluginProxy.callAfter(extension -> {
            //Extensions never return null，here can not block program
            GanttExtendInterface ext = (GanttExtendInterface) extension;

            //ext must be empty or default implement  default implement return size 0 and contains 0
            if (ext instanceof GanttExtendDefaultImpl
                    || (CollectionUtils.isNotEmpty(ext.getBillFormTag())
                    && ext.getBillFormTag().contains(getContext().getBillFormId()))) {

                ext.changeGroupModel(this);
            }
            return null;
        });

    }
}
