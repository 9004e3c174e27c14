/*
 * Opens a print view of the list behind the current gantt chart. The bill's list parameters are
 * built, and the gantt page's custom parameters are copied onto them. A print template form is
 * chosen from the page cache, or a default one is used. Enabled plugins from the source entity
 * form that the template lacks are attached. The cached gantt filters are then rebuilt as default
 * filter columns. The result is passed through the default-scheme handling before the form is
 * shown. It runs as the "printview" gantt command.
 */
package kd.bd.mpdm.formplugin.gantt.command;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttFilterParamModel;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttCommandUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.util.CollectionUtils;

public class PrintViewCommand extends AbstractGanttCommand {
    @Override
    public void execute(GanttCommandContext ctx) {
        // 以当前单据的列表参数打开打印视图
        String billFormId = ((IListView) ctx.getView()).getBillFormId();
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(billFormId, false, 0, false);

        FormShowParameter formShowParameter = ctx.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        listShowParameter.setCustomParams(customParams);
        // The printview flag is set after the bulk copy of custom parameters, so it sits alongside
        // the copied entries.
        listShowParameter.setCustomParam("printview", "true");
        // 查询当前甘特图所用单据的打印模板编码
        String printTpl = GanttCacheUtils.getCache(ctx.getPageCache(), "printTplFlag");
        if (StringUtils.isBlank(printTpl)){
            printTpl = "mpdm_gantt_printlist";
        }
        // From here on, printTpl is the form being opened, so the plugin lookup below reads the
        // template's own configuration.
        listShowParameter.setFormId(printTpl);
        // 把原页面已启用且打印模板中没有的插件加到打印视图
        String entityId = ((IListView) ctx.getView()).getEntityId();
        List<Plugin> orginPagePlugins = FormMetadataCache.getFormConfig(entityId).getPlugins();
        List<Plugin> pagePlugins = FormMetadataCache.getFormConfig(printTpl).getPlugins();
        // The template's plugin class names are matched by exact string. A source plugin whose
        // class the template already declares is not added again, so it runs once.
        List<String> pluginPathList = pagePlugins.stream().map(x -> x.getClassName()).collect(Collectors.toList());
        if(!CollectionUtils.isEmpty(orginPagePlugins)) {
            for (Plugin orginPagePlugin : orginPagePlugins) {
                if (orginPagePlugin.isEnabled() && !pluginPathList.contains(orginPagePlugin.getClassName())) {
                    listShowParameter.addCustPlugin(orginPagePlugin.getClassName());
                }
            }
        }

        // The gantt filter is cached as a JSON string under the page id. Each key names a field,
        // and each value is an object whose "value" member holds the chosen value or values.
        String filterStr = (String) GanttCacheUtils.getCacheBigObject(ctx.getView().getPageId(), "filterStr");
        Map<String, JSONObject> gtFilterMap = JSONObject.parseObject(filterStr, Map.class);
        List<GanttFilterParamModel> filterParamModels = new ArrayList<>(gtFilterMap.size());
        for(Map.Entry<String, JSONObject> entry : gtFilterMap.entrySet()){
            String key = entry.getKey();
            JSONObject ganttQFilterObj = entry.getValue();
            GanttFilterParamModel filterParamModel = new GanttFilterParamModel();
            // Both suffixes are stripped anywhere in the key, so "org.id" becomes "org" and
            // "material.name" becomes "material".
            filterParamModel.setFieldName(key.replace(".id", "").replace(".name", ""));
            if ("sectionresource".equals(filterParamModel.getFieldName())) {
                // 分段资源字段需要带上分录路径
                filterParamModel.setFieldName("entry_repair.sectionresource");
            }
            filterParamModel.setqFilter(null);
            String value = ganttQFilterObj.getString("value");
            List<Object> filterValue = new ArrayList<>();
            try{
                // A JSON array such as ["1","2"] yields two default values. A plain string such as
                // abc fails to parse, and the catch block keeps it as the only value.
                List<String> values = JSONObject.parseArray(value, String.class);
                filterValue.addAll(values);
            }catch (Exception e){
                filterValue.add(value);
            }
            filterParamModel.setDefaultValues(filterValue.stream().map(x -> x.toString()).collect(Collectors.toList()));
            filterParamModel.setHiddenColumn(false);
            filterParamModels.add(filterParamModel);
        }
        // Filter columns reach the print view as one JSON string in the filterColumn custom
        // parameter, next to the page's current summaryshow value.
        listShowParameter.setCustomParam("filterColumn", SerializationUtils.toJsonString(filterParamModels));
        listShowParameter.setCustomParam("summaryshow", ctx.getView().getModel().getValue("summaryshow"));
        // The default-scheme handling runs on the finished parameter, before the form is shown.
        GanttCommandUtils.openGanttDealDefaultScheme(listShowParameter);
        ctx.getView().showForm(listShowParameter);
    }

    @Override
    public String getCommondName() {
        return ResManager.loadKDString("打印视图", "PrintTaskCommand_1", "bd-mpdm-gantt", new Object[0]);
    }

    @Override
    public String getCommondNumber() {
        return "printview";
    }
}
