/*
 * Handles bar selection: it parses the selected bar from the event args and stores its object id
 * in the page cache under the select-task key, where other code can read it later.
 */
package kd.bd.mpdm.formplugin.gantt.command;

import com.alibaba.fastjson.JSON;

import kd.bd.mpdm.common.gantt.consts.GanttCacheConst;
import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.resource.ResManager;

/**
 * 选中横道：记住选中的任务（页面缓存 selectTaskId）
 */
public class BarSelectCommand extends AbstractGanttCommand {

    /**
     * The args carry the selected bar under "item", as a bar click does; the bar's bill id is kept.
     */
    @Override
    public void execute(GanttCommandContext ctx) {
        GanttTaskModel task = GanttUtils.getGanttTaskModel(JSON.parseObject(ctx.geteArgs()).getString("item"));
        // Each selection overwrites the earlier one, so only the last selected bar's id stays in
        // the cache.
        GanttCacheUtils.cache(ctx.getPageCache(), GanttCacheConst.SELECTTASKID, task.getObjId());
    }

    @Override
    public String getCommondNumber() {
        return "selectTask";
    }

    @Override
    public String getCommondName() {
        return ResManager.loadKDString("选中横道", "BarSelectCommand_0", "bd-mpdm-gantt", new Object[0]);
    }
}
