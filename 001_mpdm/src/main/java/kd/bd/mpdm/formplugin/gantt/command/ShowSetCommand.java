/*
 * Opens the display settings form and applies what it returns. execute shows the form modally with
 * the cached task entity ids and registers a close callback on the plugin under "showset".
 * closedCallBack then takes the returned page show model, saves it as the user's config and caches
 * it for the page. It also copies three of the model's flags into list fields and redraws the
 * gantts.
 */
package kd.bd.mpdm.formplugin.gantt.command;

import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttevent.itf.IGanttCommandClosedCallBack;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttPageShowModel;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttUserConfigUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.list.ListView;

/**
 * 显示设置：打开显示设置页面（ShowSetPlugin），确定后保存为个人设置并刷新甘特图
 */
public class ShowSetCommand extends AbstractGanttCommand implements IGanttCommandClosedCallBack {

    private static final String SHOW_SET_FORM = "mpdm_gantt_showsett";

    /**
     * The settings form opens modally with the task entity as "billEntityId"; it answers to the
     * "showset" callback.
     */
    @Override
    public void execute(GanttCommandContext ctx) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(SHOW_SET_FORM);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The ids come from the page cache entry "taskEntityIds" and are passed as the form's
        // billEntityId parameter.
        showParameter.setCustomParam("billEntityId", GanttCacheUtils.getCache(ctx.getPageCache(), "taskEntityIds"));
        showParameter.setCloseCallBack(new CloseCallBack(ctx.getPlugin(), "showset"));
        ctx.getView().showForm(showParameter);
    }

    /**
     * Only a return carrying "pageShowSet" (the OK button) is applied.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // A null return, or any return without a GanttPageShowModel under "pageShowSet", leaves
        // the user config, the cache and the gantt untouched.
        if (!(returnData instanceof Map) || !(((Map<?, ?>) returnData).get("pageShowSet") instanceof GanttPageShowModel)) {
            return;
        }
        GanttPageShowModel pageShowModel = (GanttPageShowModel) ((Map<?, ?>) returnData).get("pageShowSet");
        IFormView view = event.getView();
        // The cast requires the gantt page to be a ListView. The cached copy under "pageShowSet"
        // is the one the other commands read back for this page.
        GanttUserConfigUtils.setConfig((ListView) view, pageShowModel);
        GanttCacheUtils.cacheBigObject(view.getPageId(), "pageShowSet", pageShowModel);
        // The list fields showrisk, showpercentvalue and projecttimeshow are brought in line with
        // the new settings before the redraw.
        view.getModel().setValue("showrisk", pageShowModel.getShowRisk());
        view.getModel().setValue("showpercentvalue", pageShowModel.getShowPercentValue());
        view.getModel().setValue("projecttimeshow", pageShowModel.getProjectTimeShow());
        GanttUtils.ganttRefresh(view);
    }

    @Override
    public String getCommondNumber() {
        return "showset";
    }

    @Override
    public String getCommondName() {
        return ResManager.loadKDString("显示设置", "ShowSetCommand_0", "bd-mpdm-gantt", new Object[0]);
    }
}
