/*
 * Mutable context handed to AbstractGanttCommand.execute. It bundles the form view, its page
 * cache, the plugin, the command name, the raw event argument string, a result map and the filter
 * argument. Unlike the other models it is not Serializable, and it holds live view and plugin
 * references.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 甘特图命令的执行上下文：视图、页面缓存、插件、命令名、事件参数与过滤参数
 */
public class GanttCommandContext {

    private String commandName;
    private IFormView view;
    private IPageCache pageCache;
    private IFormPlugin plugin;
    /**
     * Event arguments are kept as one String, so each command parses what it needs from it.
     */
    private String eArgs;
    /**
     * Starts null, so a map must be set before any command writes results into it.
     */
    private Map<String, Object> reResult;
    private GanttFilterArg filterArg;

    public String getCommandName() {
        return commandName;
    }

    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public void setPlugin(IFormPlugin plugin) {
        this.plugin = plugin;
    }

    public String geteArgs() {
        return eArgs;
    }

    public void seteArgs(String eArgs) {
        this.eArgs = eArgs;
    }

    public Map<String, Object> getReResult() {
        return reResult;
    }

    public void setReResult(Map<String, Object> reResult) {
        this.reResult = reResult;
    }

    public GanttFilterArg getFilterArg() {
        return filterArg;
    }

    public void setFilterArg(GanttFilterArg filterArg) {
        this.filterArg = filterArg;
    }
}
