/*
 * Toggles the checkbox of one gantt row and reports the new state to the client control. The row's
 * objId is matched in the cached row list, its isSelect flag is flipped, and the list is cached
 * again. The ids of all selected rows are then recomputed and cached under a separate key. To-do
 * gantts use their own pair of cache keys. Whether the toggle succeeds or fails, a
 * "gtRefreshSelectNode" reply goes back to the control.
 */
package kd.bd.mpdm.formplugin.gantt.command;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SelectNodeGtTreeListCommand extends AbstractGanttCommand {
    private static Log logger = LogFactory.getLog(SelectNodeGtTreeListCommand.class);
    /**
     * Reply map keys for the affected row and its selection state.
     */
    private static String ITEM = "item";
    private static String ISSELECT = "isSelect";

    @Override
    public void execute(GanttCommandContext ctx) {
        GanttRowDataModel rowModel = GanttUtils.getRowDataModel(ctx.getFilterArg().getFilterDataJson());
        String ganttType = rowModel.getGanttType();
        Map<String, Object> reResult = GanttUtils.getReResult("gtRefreshSelectNode");
        reResult.put("id", rowModel.getId());
        reResult.put("success", Boolean.TRUE);

        String objId = rowModel.getObjId();
        String cacheKey = "dataList";
        String selectCacheKey = "selectDataListId";
        // To-do rows keep their own list and selected-id cache, so selections in one gantt type
        // never touch the other.
        if("todo".equals(ganttType)) {
            cacheKey = "toDoDataList";
            selectCacheKey = "toDoSelectDataListId";
        }
        ganttLogModel = new GanttLogModel(rowModel.getEntityFlag(), rowModel.getNumber(), null, null);
        try {
            // Only the first row with a matching objId is flipped. If none matches, rowModel stays
            // the row sent by the client, and its state is reported unchanged.
            List<GanttRowDataModel> ganttRowDataModelList = (List) GanttCacheUtils.getCacheBigObjectWithDataModel(ctx.getView().getPageCache(), rowModel.getDataModelType(), cacheKey);
            for (GanttRowDataModel ganttRowDataModel : ganttRowDataModelList) {
                if (StringUtils.equals(ganttRowDataModel.getObjId(), objId)) {
                    ganttRowDataModel.setIsSelect(!ganttRowDataModel.getIsSelect());
                    rowModel = ganttRowDataModel;
                    break;
                }
            }
            // The list is written back so the next toggle starts from the flipped state.
            GanttCacheUtils.cacheBigObjectWithDataModel(ctx.getView().getPageCache(), rowModel.getDataModelType(), cacheKey, ganttRowDataModelList);
            reResult.put(ITEM, rowModel);

            // The selected ids are rebuilt from the whole list, not patched. For example, if A is
            // selected and B is toggled on, the cache becomes [A, B].
            List<String> selectIds = ganttRowDataModelList.stream().filter(ganttRowDataModel1 -> ganttRowDataModel1.getIsSelect()).map(ganttRowDataModel1 -> ganttRowDataModel1.getObjId()).collect(Collectors.toList());
            GanttCacheUtils.cacheBigObjectWithDataModel(ctx.getView().getPageCache(), rowModel.getDataModelType(), selectCacheKey, selectIds);

            reResult.put(ISSELECT, rowModel.getIsSelect());
            reResult.put("ganttType", ganttType);
        } catch (Exception e) {
            reResult.put("success", Boolean.FALSE);
            reResult.put(ISSELECT, Boolean.FALSE);
            // On failure, the reply reports the last cached selection for this row, so the client
            // checkbox matches the stored state rather than the attempted flip.
            List<String> selectIds = (List) GanttCacheUtils.getCacheBigObjectWithDataModel(ctx.getView().getPageCache(), rowModel.getDataModelType(), selectCacheKey);
            if(selectIds.contains(objId)){
                reResult.put(ISSELECT, Boolean.TRUE);
            }
            ctx.getView().showTipNotification(ResManager.loadKDString("选择复选框失败。", "SelectNodeGtTreeListCommand_0", "bd-mpdm-gantt", new Object[0]));
            logger.error("甘特图选中复选框报错", e);
            // ganttLogModel and errorMsg are inherited fields, filled here with the row's entity
            // and number and the failure message.
            errorMsg = e.getMessage();
        }
        // The reply is sent on the control key taken from the filter argument in both the success
        // and failure cases.
        GanttUtils.sendGanttMessage(ctx.getView(), ctx.getFilterArg().getCtlKey(), reResult);
    }

    @Override
    public String getCommondName() {
        return ResManager.loadKDString("选择复选框", "SelectNodeGtTreeListCommand_1", "bd-mpdm-gantt", new Object[0]);
    }

    @Override
    public String getCommondNumber() {
        return "selectNodeGtTreeList";
    }
}
