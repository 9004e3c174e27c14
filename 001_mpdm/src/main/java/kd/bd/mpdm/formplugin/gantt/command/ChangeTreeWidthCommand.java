package kd.bd.mpdm.formplugin.gantt.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttPageShowModel;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttUserConfigUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mvc.list.ListView;

/**
 * 更改树形区宽度
 */
public class ChangeTreeWidthCommand extends AbstractGanttCommand {

    /**
     * Only "width" is read from the args. A null width, or a "printview" custom parameter, leaves
     * the settings untouched; otherwise the width is saved to the user config and the page cache.
     */
    @Override
    public void execute(GanttCommandContext ctx) {
        ListView view = (ListView) ctx.getView();
        JSONObject jsonObj = JSON.parseObject(ctx.geteArgs());
        Integer width = JSON.parseObject(jsonObj.getString("width"), Integer.class);
        if (width == null || view.getFormShowParameter().getCustomParam("printview") != null) {
            return;
        }
        GanttPageShowModel config = GanttUserConfigUtils.getPageShowSet(view);
        config.setTreeWidth(width);
        GanttUserConfigUtils.setConfig(view, config);
        GanttCacheUtils.cacheBigObject(view.getPageId(), "pageShowSet", config);
    }

    @Override
    public String getCommondName() {
        return ResManager.loadKDString("更改树形宽度", "ChangeTreeWidthCommand_0", "bd-mpdm-gantt", new Object[0]);
    }

    @Override
    public String getCommondNumber() {
        return "changeTreeWidth";
    }
}
