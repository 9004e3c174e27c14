/*
 * Handles a click on a bar. It parses the bar from the event args, maps an entry id back to its
 * bill id through the data model's cached map, and opens that bill. The bill opens in the history
 * view when the form's access value is 2. The command number barClickGtList ties this class to the
 * event.
 */
package kd.bd.mpdm.formplugin.gantt.command;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttCommandUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mvc.list.ListView;

/**
 * 单击横道：打开横道所属的单据；只读的甘特图（如历史版本）以查看状态打开
 */
public class BarClickGtListCommand extends AbstractGanttCommand {

    /**
     * The args carry the bar under "item". A bar of an entry row carries the entry id, which the
     * build's "entryIdToIdMap" turns back into the bill id.
     */
    @Override
    public void execute(GanttCommandContext ctx) {
        GanttTaskModel task = GanttUtils.getGanttTaskModel(JSON.parseObject(ctx.geteArgs()).getString("item"));
        // The object id must be a numeric string; a non-numeric id throws NumberFormatException
        // here.
        long objId = Long.parseLong(task.getObjId());
        Map<Long, Long> entryIdToIdMap = GanttCacheUtils.getCacheBigObjectWithDataModel(ctx.getView().getPageCache(),
                task.getDataModelType(), "entryIdToIdMap");
        // When there is no map, or the id is not in it, the id is taken as a bill id already.
        if (entryIdToIdMap != null && entryIdToIdMap.containsKey(objId)) {
            objId = entryIdToIdMap.get(objId);
        }
        // An access value of 2 opens the history view; any other value opens the normal bill form.
        if (GanttUtils.getAccess(((ListView) ctx.getView()).getBillFormId()) == 2) {
            GanttCommandUtils.showBillFormHistory(ctx, objId, task.getMetaKey());
        } else {
            GanttCommandUtils.showBillForm(ctx, objId, task.getMetaKey());
        }
    }

    @Override
    public String getCommondNumber() {
        return "barClickGtList";
    }

    @Override
    public String getCommondName() {
        return ResManager.loadKDString("单击横道", "BarClickGtListCommand_0", "bd-mpdm-gantt", new Object[0]);
    }
}
