/*
 * Command tbllog builds a list show parameter for the log entity and sets it to open in a new tab
 * of the main window. It then limits the list to the current form's rows and shows it from the
 * gantt view.
 */
package kd.bd.mpdm.formplugin.gantt.command;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * 操作日志：打开当前甘特图（表单标识）的命令操作日志列表（mpdm_gantt_log，由 GanttLogUtils 记录）
 */
public class GanttEventLogCommand extends AbstractGanttCommand {

    @Override
    public void execute(GanttCommandContext ctx) {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("mpdm_gantt_log", false);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Without this filter the list would show the logs of every gantt form. The view is cast
        // to ListView to read the form id.
        showParameter.getListFilterParameter().setFilter(new QFilter("billformid", QCP.equals, ((ListView) ctx.getView()).getBillFormId()));
        ctx.getView().showForm(showParameter);
    }

    @Override
    public String getCommondNumber() {
        return "tbllog";
    }

    @Override
    public String getCommondName() {
        return ResManager.loadKDString("操作日志", "GanttEventLogCommand_0", "bd-mpdm-gantt", new Object[0]);
    }
}
