package kd.bd.mpdm.formplugin.gantt.command;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.util.GanttCommandUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mvc.list.ListView;

/**
 * 点击单元格：打开树列表中该行所属的单据；只读的甘特图（如历史版本）以查看状态打开
 */
public class CellClickGtTreeListCommand extends AbstractGanttCommand {

    /**
     * The args carry the clicked row, as for the other tree-list events. A row without an entity,
     * such as the to-do header row, stands for no bill and opens nothing.
     */
    @Override
    public void execute(GanttCommandContext ctx) {
        GanttRowDataModel row = GanttUtils.getRowDataModel(ctx.getFilterArg().getFilterDataJson());
        if (StringUtils.isBlank(row.getEntityFlag())) {
            return;
        }
        long objId = Long.parseLong(row.getObjId());
        if (GanttUtils.getAccess(((ListView) ctx.getView()).getBillFormId()) == 2) {
            GanttCommandUtils.showBillFormHistory(ctx, objId, row.getEntityFlag());
        } else {
            GanttCommandUtils.showBillForm(ctx, objId, row.getEntityFlag());
        }
    }

    @Override
    public String getCommondNumber() {
        return "cellClickGtTreeList";
    }

    @Override
    public String getCommondName() {
        return ResManager.loadKDString("点击单元格", "CellClickGtTreeListCommand_0", "bd-mpdm-gantt", new Object[0]);
    }
}
