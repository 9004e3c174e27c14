/*
 * Turns a workbench configuration record into a tabbed page. When new data is created, it hides
 * the tabs the configuration marks invisible and activates one preferred tab. The first time a tab
 * is selected, it opens the configured form or list inside that tab. Both paths load the same
 * record through getWorkBenchConfig. The page cache records which tab keys are already filled, so
 * a tab's content is opened once per page.
 */
package kd.bd.mpdm.formplugin.segresbench;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @desc 拆分重构调整工作台-表单
 */
public class SegmentRestructWorkFormPlugin extends AbstractFormPlugin implements TabSelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here lets tabSelected fire for every tab of the segmentrestruc container,
        // including the one activated in afterCreateNewData.
        Tab tab = this.getView().getControl("segmentrestruc");
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Null means no matching configuration record, so the page keeps its designed layout.
        DynamicObject workBench = getWorkBenchConfig();
        if (workBench == null) {
            return;
        }
        DynamicObjectCollection entryEntities = workBench.getDynamicObjectCollection("workbenchlayout");
        if (entryEntities.isEmpty()) {
            return;
        }
        // An empty string means no tab has been chosen yet, and the checks below depend on that.
        String activeTab = "";
        for (DynamicObject entryEntity : entryEntities) {
            if (!entryEntity.getBoolean("isvisible")) {
                // 页面配置如果不可见，则隐藏该分录的页面
                getView().setVisible(false, new String[]{entryEntity.getString("pagekey")});
                continue;
            }
            // Only the first visible preset entry is taken, because activeTab is no longer empty
            // after it. For example, with A invisible, B visible, and C visible and preset, A is
            // hidden and C is activated.
            if (entryEntity.getBoolean("isvisible") && entryEntity.getBoolean("islayoutpreset") && activeTab.isEmpty()) {
                // 如果启用布局预设，则优先展示该页签
                activeTab = entryEntity.getString("pagekey");
            }
        }
        // Fallback: with B and C both visible and neither preset, B, the first visible entry in
        // entry order, is activated.
        if (activeTab.isEmpty()) {
            // 没有布局预设的页面时，取可见页面
            for (DynamicObject entryEntity : entryEntities) {
                if (entryEntity.getBoolean("isvisible")) {
                    // 选择可见的第一个页面展示
                    activeTab = entryEntity.getString("pagekey");
                    break;
                }
            }
        }
        if (activeTab.isEmpty()) {
            // 如果连可见的页面都没有，就没有展示必要了
            return;
        }
        Tab tab = this.getView().getControl("segmentrestruc");
        tab.activeTab(activeTab);

        getView().sendFormAction(this.getView());
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        String tabKey = event.getTabKey();
        // Any non-null cache value means this tab was already loaded earlier on this page.
        if (getPageCache().get(tabKey) != null) {
            return;
        }
        DynamicObject workBench = getWorkBenchConfig();
        if (workBench == null) {
            // These early returns leave the cache unset, so the configuration is queried again on
            // the next selection.
            return;
        }
        DynamicObjectCollection entryEntities = workBench.getDynamicObjectCollection("workbenchlayout");
        if (entryEntities.isEmpty()) {
            return;
        }
        // Maps page key to metadata number. Entries whose model type is DynamicFormModel open as
        // forms, and all other types open as lists. If two entries share a page key, the later one
        // overwrites the earlier.
        HashMap<String, String> fromMap = new HashMap<>();
        HashMap<String, String> listMap = new HashMap<>();
        for (DynamicObject entryEntity : entryEntities) {
            DynamicObject metaData = entryEntity.getDynamicObject("metadata");
            String pageKey = entryEntity.getString("pagekey");
            String modelType = metaData.getString("modeltype");
            if ("DynamicFormModel".equals(modelType)) {
                fromMap.put(pageKey, metaData.getString("number"));
            } else {
                listMap.put(pageKey, metaData.getString("number"));
            }
        }
        if (fromMap.containsKey(tabKey)) {
            showForm(tabKey, fromMap.get(tabKey));
        }
        if (listMap.containsKey(tabKey)) {
            showList(tabKey, listMap.get(tabKey));
        }

        // The tab is marked loaded even when no entry matched its key, so an unmatched tab is not
        // looked up again.
        getPageCache().put(tabKey, String.valueOf(true));

    }

    /**
     * 显示单据表单
     */
    private void showForm(String tabKey ,String configValue){
        // Embeds the form in the tab's container, keyed by the tab key, in edit status.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(tabKey);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setFormId(configValue);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 显示单据列表
     */
    private void showList(String tabKey ,String configValue){
        // Embeds the list in the tab in view status, not as a lookup.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(configValue);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(tabKey);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setLookUp(false);
        // The custom parameters pass this workbench's entity name and page id to the opened list.
        showParameter.setCustomParam("metadata", this.getModel().getDataEntityType().getName());
        showParameter.setCustomParam("workbenchview", this.getView().getPageId());
        this.getView().showForm(showParameter);
    }

    /**
     * 获取工作台配置信息
     */
    private DynamicObject getWorkBenchConfig(){
        // Matches on this form's entity name and app id, status C and enable 1. Sorting by
        // ispreset descending with a limit of 1 prefers a preset record over non-preset ones.
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        String name = dataEntityType.getName();
        String appId = dataEntityType.getAppId();
        QFilter qFilter = new QFilter("workbench.number","=",name);
        qFilter.and("appnumber.number","=",appId);
        qFilter.and("status","=", "C");
        qFilter.and("enable","=","1");
        DynamicObject[] workBenchs = BusinessDataServiceHelper.load( "mpdm_workbench",
                "workbench,pagekey,metadata,isvisible,islayoutpreset",
            new QFilter[]{qFilter},"ispreset desc",1);

        // Returns null when nothing matches.
        DynamicObject workBench = null;
        if(workBenchs != null && workBenchs.length > 0){
            workBench = workBenchs[0];
        }
        return workBench;
    }
}
