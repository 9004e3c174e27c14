/*
 * Customizes the list of replacement-plan update log entries, opened from either a BOM or a
 * programe. The caller's custom parameters decide two things: whether the common filter columns
 * are cleared, and which of the two link columns is removed. Clicking a bomnumber or
 * programenumber link replaces the default navigation. The plugin looks up the entry's bomid in
 * mpdm_replaceplan_log and opens the matching bill read-only in a new tab.
 */
package kd.bd.mpdm.formplugin.bombasedata;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @description: 替代方案更新BOM日志列表插件
 */
public class ReplacePlanUpdateBomListPlugin extends AbstractListPlugin {


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Marks the list as already permitted before the filter columns are adjusted.
        formShowParameter.setHasRight(true);
        String isshowtoolbarap = (String) formShowParameter.getCustomParam("istmctracebillop");
        // Only the exact custom parameter value "yes" clears the common filter columns; any other
        // value or a missing one leaves them.
        if (null != isshowtoolbarap && "yes".equals(isshowtoolbarap)) {
            List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
            commonFilterColumns.clear();
        }
    }

    /**
     * Removes at most one column, whose key is given by getReplaceMethodField. An empty key leaves
     * the column list untouched.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
        super.beforeCreateListColumns(e);

        List<IListColumn> list = (List<IListColumn>)e.getListColumns();
        if(list == null || list.isEmpty()){
            return;
        }
        String hideColumn = getReplaceMethodField();
        if (StringUtils.isEmpty(hideColumn)) {
            return;
        }
        // The loop stops right after the removal, because continuing a for-each over the list it
        // just changed would break the iteration.
        for (IListColumn listColumn : list) {
            if (hideColumn.equalsIgnoreCase(listColumn.getListFieldKey())) {
                list.remove(listColumn);
                break;
            }
        }
    }

    /**
     * The source bill decides which link column is not relevant. "bom" hides programenumber and
     * "programe" hides bomnumber; a missing parameter or any other value gives "", so nothing is
     * hidden.
     */
    private String getReplaceMethodField(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter == null || formShowParameter.getCustomParam("sourcebill") == null) {
            return "";
        }
        if ("bom".equals(formShowParameter.getCustomParam("sourcebill").toString())) {
            return "programenumber";
        } else if ("programe".equals(formShowParameter.getCustomParam("sourcebill").toString())) {
            return "bomnumber";
        }
        return "";
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e){
        super.billListHyperLinkClick(e);
        if (e == null || e.getFieldName() == null) {
            return;
        }
        String fieldName = e.getFieldName();
        if("bomnumber".equals(fieldName) || "programenumber".equals(fieldName)){
            // The default link handling is cancelled before any checks. A row without an entry key
            // therefore opens nothing at all.
            e.setCancel(true);
            BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent)e.getHyperLinkClickEvent();
            ListSelectedRow currentRow = event.getCurrentRow();
            if(currentRow.getEntryPrimaryKeyValue() == null){
                return;
            }
            Long pkEntryId = (Long)currentRow.getEntryPrimaryKeyValue();
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("bomnumber".equals(fieldName) ? "pdm_mftbom" : "fmm_programe");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            // The bill id comes from the log entry's bomid whichever column was clicked; only the
            // form id differs between the two links.
            showParameter.setPkId(getBomId(pkEntryId, fieldName));
            showParameter.setCloseCallBack(new CloseCallBack(this, fieldName));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Finds the first log row whose entry id matches and returns its bomid. It returns 0 when
     * nothing matches, and in that case showForm still receives a primary key of 0.
     */
    public Long getBomId(Long entryId, String fieldName){
        //根据entryId获取bomId
        DynamicObjectCollection coll = QueryServiceHelper.query("mpdm_replaceplan_log", "entryentity.bomid bomid",
                new QFilter[] { new QFilter("entryentity.id", "=", entryId) });
        if(coll != null && !coll.isEmpty()){
            return ((DynamicObject)coll.get(0)).getLong("bomid");
        }
        return 0L;
    }
}
