/*
 * Command tblversiontype opens the version type list in a new tab of the main window with no
 * filter, so every version type is listed.
 */
package kd.bd.mpdm.formplugin.gantt.command;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * 版本类型：打开甘特图版本类型列表（mpdm_gantt_versiontype，按版本过滤时读取其过滤方式）
 */
public class GanttVersionTypeCommand extends AbstractGanttCommand {

    @Override
    public void execute(GanttCommandContext ctx) {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("mpdm_gantt_versiontype", false);
        // MainNewTabPage shows the list as a tab of the main window, not as a modal dialog over
        // the gantt.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ctx.getView().showForm(showParameter);
    }

    @Override
    public String getCommondNumber() {
        return "tblversiontype";
    }

    @Override
    public String getCommondName() {
        return ResManager.loadKDString("版本类型", "GanttVersionTypeCommand_0", "bd-mpdm-gantt", new Object[0]);
    }
}
