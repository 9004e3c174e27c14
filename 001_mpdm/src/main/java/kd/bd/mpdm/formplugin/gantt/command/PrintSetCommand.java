/*
 * Works in two steps. execute opens the print setting form as a modal, passes it the form id and
 * the user's current saved setting, and registers a close callback named printset on the command
 * context's plugin. When the dialog closes, closedCallBack saves the returned map as JSON under
 * the same user setting key.
 */
package kd.bd.mpdm.formplugin.gantt.command;

import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttevent.itf.IGanttCommandClosedCallBack;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

/**
 * 打印设置：打开打印设置页面，确定后把打印模板（templateid）与默认打印机（printerid）保存为当前用户的
 * “表单标识_printsetting”设置，供打印预览与打印读取
 */
public class PrintSetCommand extends AbstractGanttCommand implements IGanttCommandClosedCallBack {

    private static final String PRINT_SET_FORM = "mpdm_gantt_printset";

    @Override
    public void execute(GanttCommandContext ctx) {
        String billFormId = ((ListView) ctx.getView()).getBillFormId();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(PRINT_SET_FORM);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("billFormId", billFormId);
        // The saved JSON string is handed to the dialog without parsing.
        showParameter.setCustomParam("printsetting", UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), billFormId + "_printsetting"));
        showParameter.setCloseCallBack(new CloseCallBack(ctx.getPlugin(), "printset"));
        ctx.getView().showForm(showParameter);
    }

    /**
     * A returned map (the OK button) replaces the user's print setting; closing without one keeps it.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        if (event.getReturnData() instanceof Map) {
            String billFormId = ((ListView) event.getView()).getBillFormId();
            // This key is the same one execute reads, the form id plus _printsetting, so the next
            // opening shows the saved choice.
            UserConfigServiceHelper.saveSetting(RequestContext.get().getCurrUserId(), billFormId + "_printsetting",
                    SerializationUtils.toJsonString(event.getReturnData()));
        }
    }

    @Override
    public String getCommondNumber() {
        return "printset";
    }

    @Override
    public String getCommondName() {
        return ResManager.loadKDString("打印设置", "PrintSetCommand_0", "bd-mpdm-gantt", new Object[0]);
    }
}
