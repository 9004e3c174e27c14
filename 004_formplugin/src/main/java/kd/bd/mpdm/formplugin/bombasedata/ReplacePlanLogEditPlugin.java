/*
 * Drives the view page of a replacement-plan update log, showing progress while the background run
 * is going. registerListener connects the progress bar and the entry grid to this plugin.
 * afterBindData starts the bar when the status is "B". Each onProgress call runs updateData, and
 * updateData calls refreshData to pull the header status, the percentage and the entry rows again
 * from mpdm_replaceplan_log. Once the status is neither "A" nor "B", the bar is stopped, and its
 * label, images and color are switched to the failed or succeeded state. A page-cache flag marks
 * when a refresh is under way, and beforeClosed blocks closing while the status is "B".
 */
package kd.bd.mpdm.formplugin.bombasedata;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description: 替代方案更新日志编辑页面
 */
public class ReplacePlanLogEditPlugin extends AbstractBillPlugIn implements ProgresssListener, HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(ReplacePlanLogEditPlugin.class);

    private static final String KEY_ORG = "org";
    private static final String PROGRESS_BARAP = "progressbarap";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String CREATEORG = "org";
    private static final String CALCULATE_STATUS = "runstatus";
    private static final String CALCULATE_PRO = "calculatepro";
    private static final String LABELAP = "labelap";
    private static final String IMAGE_FAIL = "image_fail";
    private static final String IMAGE_SUCCESS = "image_success";
    private static final BigDecimal ONE_HUNDRED = new BigDecimal("100");

    /**
     * Both controls must be hooked here so that onProgress and hyperLinkClick receive events. The
     * bar's null check lets the page work without a bar, but the grid is used without one.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = (ProgressBar) this.getControl(PROGRESS_BARAP);
        if (progressBar != null) {
            progressBar.addProgressListener(this);
        }
        EntryGrid grid = this.getControl(ENTRY_ENTITY);
        grid.addHyperClickListener(this);
    }


    /**
     * Both link columns read the same "bomid" column of the clicked row. The column name only
     * picks the target form: bomnumber opens pdm_mftbom and programenumber opens fmm_programe.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e){
        if (e == null || e.getFieldName() == null) {
            return;
        }
        String fieldName = e.getFieldName();
        if("bomnumber".equals(fieldName) || "programenumber".equals(fieldName)){
            int rowIndex = e.getRowIndex();
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", rowIndex);
            if(dynamicObject == null){
                return;
            }
            // A missing id or an id of 0 means the row has no linked bill, so nothing is opened.
            Long bomId = dynamicObject.getLong("bomid");
            if(bomId == null || bomId.equals(0L)){
                return;
            }
            openBillInfoShowPage("bomnumber".equals(fieldName) ? "pdm_mftbom" : "fmm_programe", bomId);
        }
    }

    /**
     * 打开单据详情页
     * @param billNumber 单据标识
     * @param billId 单据id
     */
    public void openBillInfoShowPage(String billNumber, Long billId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(billNumber);
        showParameter.setPkId(billId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    /**
     * Sets up the progress bar for the first display of the data. The refresh flag makes it skip
     * this whenever refreshData has set the flag to "true".
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (!getIsRefreshData()) {
            ProgressBar progressBar = (ProgressBar) this.getControl(PROGRESS_BARAP);
            if (progressBar != null) {
                String calculatestatus = (String) this.getModel().getValue(CALCULATE_STATUS);
                if (StringUtils.equalsIgnoreCase(calculatestatus, "B")) {
                    progressBar.start();
                }
                // The percentage is applied in every state, not only "B". A finished run therefore
                // shows its stored value, and the label and images are set to match the status.
                BigDecimal calculatepro = (BigDecimal) this.getModel().getValue(CALCULATE_PRO);
                progressBar.setPercent(calculatepro.intValue());
                setProgressBarColorAndStatus(calculatestatus);
            }
        }
    }

    /**
     * 更新进度
     *
     * @param view 表单视图
     * @return 更新后的进度值
     */
    public int updateData(IFormView view) {
        // The model is refreshed first so that the status and percentage read below are current.
        // The return value becomes the progress reported in onProgress.
        ProgressBar progressBar = (ProgressBar) view.getControl(PROGRESS_BARAP);
        this.refreshData();
        String status = (String) view.getModel().getValue(CALCULATE_STATUS);
        BigDecimal percent = (BigDecimal) view.getModel().getValue(CALCULATE_PRO);
        int newPercent = percent.intValue();
        progressBar.setPercent(newPercent);
        // "A" and "B" keep polling, and every other status stops the bar. An empty status, which
        // refreshData writes when the query finds no rows, also ends polling.
        if (!"A".equalsIgnoreCase(status) && !"B".equalsIgnoreCase(status)) {
            this.endCalculat(progressBar);
        } else {
            setProgressBarColorAndStatus((String) this.getModel().getValue(CALCULATE_STATUS));
        }
        return newPercent;
    }

    /**
     * 结束前台的定时运算
     *
     * @param progressBar 进度progressBar控件
     */
    private void endCalculat(ProgressBar progressBar) {
        // Stopping the bar ends the periodic onProgress calls. The final label and color are then
        // drawn from the status that refreshData has just written.
        progressBar.stop();
        setProgressBarColorAndStatus((String) this.getModel().getValue(CALCULATE_STATUS));
    }

    /**
     * 查看当前是否运行中
     *
     * @return 是否运行中
     */
    private boolean isRunningStatus() {
        String status = (String) this.getModel().getValue(CALCULATE_STATUS);
        return "B".equals(status);
    }

    /**
     * 设置进度条颜色及运行状态
     *
     * @param cStatus 计算状态
     */
    private void setProgressBarColorAndStatus(String cStatus) {

        // This default bar color is kept for every status except "D", which switches to the rgba
        // color.
        String color = "#1BA854";
        Label lab = this.getControl(LABELAP);
        if (StringUtils.equalsIgnoreCase(cStatus, "A")
                || StringUtils.equalsIgnoreCase(cStatus, "B")) {
            if (StringUtils.equalsIgnoreCase(cStatus, "A")) {
                lab.setText(ResManager.loadKDString("未开始", "ReplacePlanLogEditPlugin_01", "bd-mpdm-formplugin", new Object[0]));
            } else {
                lab.setText(ResManager.loadKDString("运行中...", "ReplacePlanLogEditPlugin_02", "bd-mpdm-formplugin", new Object[0]));
            }
            // While the run is not started or still running, neither result image is shown.
            this.getView().setVisible(Boolean.FALSE, new String[]{IMAGE_FAIL, IMAGE_SUCCESS});
        } else {
            // "D" is the only failure status; any other value, including an empty one, is shown as
            // success.
            if (StringUtils.equalsIgnoreCase(cStatus, "D")) {
                color = "rgba(255,0,0,0.7)";
                lab.setText(ResManager.loadKDString("运行失败","ReplacePlanLogEditPlugin_03", "bd-mpdm-formplugin", new Object[0]));
                this.getView().setVisible(Boolean.FALSE, new String[]{IMAGE_SUCCESS});
                this.getView().setVisible(Boolean.TRUE, new String[]{IMAGE_FAIL});
            } else {
                lab.setText(ResManager.loadKDString("运行成功","ReplacePlanLogEditPlugin_04", "bd-mpdm-formplugin", new Object[0]));
                this.getView().setVisible(Boolean.FALSE, new String[]{IMAGE_FAIL});
                this.getView().setVisible(Boolean.TRUE, new String[]{IMAGE_SUCCESS});
            }
            // The bar's color metadata is only rewritten in the finished branches, so "A" and "B"
            // leave the existing color in place.
            Map<String, Object> fieldMap = new HashMap<String, Object>();
            fieldMap.put("fc", color);
            this.getView().updateControlMetadata(PROGRESS_BARAP, fieldMap);
        }
    }


    /**
     * Called through the listener added in registerListener. The value set here is the percentage
     * that updateData has just loaded.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        progressEvent.setProgress(this.updateData(this.getView()));
    }


    /**
     * Closing is cancelled for as long as the model status is "B".
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (isRunningStatus()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("当前运算进行中，不允许关闭。","ReplacePlanLogEditPlugin_05", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
        }
        // Turning off the data-change check stops the values written by refreshData from being
        // treated as unsaved edits when the page closes.
        e.setCheckDataChange(false);
    }

    /**
     * 刷新进度
     */
    private void refreshData() {
        // The flag stays "true" until this method ends, and while it is set afterBindData skips
        // its progress bar setup.
        this.setIsRefreshData("true");
        // The query flattens the header and its entries into one row per entry. Each row therefore
        // repeats runstatus and calculatepro next to that entry's fields.
        String selectFields = "runstatus,calculatepro,entryentity.id entryid,entryentity.begindate begindate,entryentity.enddate enddate,"
                + "entryentity.exectimelong exectimelong,entryentity.entryexecstatus entryexecstatus,entryentity.detiallog detiallog,"
                + "entryentity.detiallog_tag detiallog_tag";

        Object id = this.getModel().getValue("id");
        DynamicObjectCollection coll = QueryServiceHelper.query("mpdm_replaceplan_log", selectFields,
                new QFilter[] { new QFilter("id", "=", id) });

        // If the query returns no rows, runstatus stays "" and calculatepro stays 0. Otherwise the
        // header values from the last row are used, and each row is indexed by its entry id.
        int size = coll.size();
        String runstatus = "";
        BigDecimal calculatepro =  BigDecimal.ZERO;
        Map<Long, DynamicObject> cacheMap = new HashMap<>(16);
        for(int i = 0; i < size; i++){
            DynamicObject entry = coll.get(i);
            Long entryId = entry.getLong("entryid");
            runstatus = entry.getString("runstatus");
            calculatepro = entry.getBigDecimal("calculatepro");
            cacheMap.put(entryId, entry);
        }
        this.getModel().setValue("runstatus", runstatus);
        // A running log is capped at 99. For example, status "B" with a stored 100 shows 99, so
        // the bar never reads complete before the status changes.
        if (StringUtils.equalsIgnoreCase(runstatus, "B")
                && ONE_HUNDRED.compareTo(calculatepro) <= 0) {
            calculatepro = new BigDecimal("99");
        }
        this.getModel().setValue("calculatepro",  calculatepro);
        // Only entries already in the model are updated, matched by primary key. Rows that are in
        // the query but not in the model are ignored, and rows in the model but not in the query
        // keep their old values.
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        for(int i = 0; i < entrys.size(); i++){
            DynamicObject entry = entrys.get(i);
            Long entryId = (Long)entry.getPkValue();
            DynamicObject newEntry = cacheMap.get(entryId);
            if(newEntry != null){
                entry.set("begindate", newEntry.get("begindate"));
                entry.set("enddate", newEntry.get("enddate"));
                entry.set("detiallog", newEntry.get("detiallog"));
                entry.set("detiallog_tag", newEntry.get("detiallog_tag"));
                entry.set("entryexecstatus", newEntry.get("entryexecstatus"));
                entry.set("exectimelong", newEntry.get("exectimelong"));
            }
        }
        // The views are refreshed after all values are set, so the grid and both header fields
        // redraw once with the new data.
        this.getView().updateView(ENTRY_ENTITY);
        this.getView().updateView("runstatus");
        this.getView().updateView("calculatepro");
        this.setIsRefreshData("false");
    }

    /**
     * The value is kept in the page cache as the string "true" or "false", so it persists between
     * separate event calls on the same page.
     */
    private void setIsRefreshData(String value){
        this.getPageCache().put("isRefreshData", value);
    }

    /**
     * Only a cached value equal to "true", in any letter case, counts as set; a missing value
     * reads as false.
     */
    private boolean getIsRefreshData(){
        String data = this.getPageCache().get("isRefreshData");
        return (data != null && "true".equalsIgnoreCase(data)) ? true : false;
    }
}
