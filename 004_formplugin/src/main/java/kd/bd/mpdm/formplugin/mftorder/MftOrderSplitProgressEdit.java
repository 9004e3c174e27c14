/*
 * Drives a progress page that splits the rows selected in the parent form's split grid. Once data
 * is bound, it collects those rows, seeds page-cache keys and submits a split task to a background
 * pool. Each progress-bar poll then reads the cache to render state. This plugin writes dealnum,
 * opProgressStop, opProgressPro, opexception and bfexceptionTag, and reads progress back from
 * opProgressPro and failures from opexception. Closing asks a yes/no question unless the run
 * finished or failed. Once a close is allowed, per-row results keyed by order entry id and
 * sequence are copied into the parent's page cache.
 */
package kd.bd.mpdm.formplugin.mftorder;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bd.mpdm.business.mftorder.MyTaskSplitOrder;
import kd.bd.mpdm.business.mftorder.TaskSplitOrder;
import kd.bd.mpdm.business.mftorder.splitmodel.OmSplitTaskImpl;
import kd.bd.mpdm.business.mftorder.splitmodel.PcbPomSplitTaskImplExt;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class MftOrderSplitProgressEdit extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Static, so this one pool of five threads is shared by every instance of this plugin rather
     * than created per page.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("POMMftOrderSplitProgressEdit", 5);
    private static final Log logger = LogFactory.getLog(MftOrderSplitProgressEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is registered here so the bar's polling reaches onProgress; the bar itself
        // is only started later, in start().
        final ProgressBar bar = (ProgressBar)this.getView().getControl("progressbarap");
        bar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The split begins as soon as the page has bound its data, without any user action.
        this.start();
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // opProgressStop is blank before start() runs, "0" while running and "1" after the user
        // agreed to leave.
        final String isStop = (String)this.getPageCache().get("opProgressStop");
        if (StringUtils.isBlank(isStop)) {// 未开始
            progressEvent.setProgress(0);
            progressEvent.setText(ResManager.loadKDString(" 未开始 ","MftOrderSplitProgressEdit_0",
                "bd-mpdm-formplugin",new Object[0]));
            return;
        }
        int pro = 0;
        String text = ResManager.loadKDString(" 进行中 ...","MftOrderSplitProgressEdit_1","bd-mpdm-formplugin",new Object[0]);
        final String bfexception = (String)this.getPageCache().get("opexception");
        // start() resets opexception to empty, so any non-empty text here means the task failed.
        // Setting bfexceptionTag to "1" lets beforeClosed skip the exit question.
        if (!"".equals(bfexception)) {
            this.setProgressTip(
                ResManager.loadKDString("生成过程出现异常，请联系系统管理员查看日志。","MftOrderSplitProgressEdit_2","bd-mpdm-formplugin",new Object[0]));
            progressEvent.setText(ResManager.loadKDString("出现异常 ","MftOrderSplitProgressEdit_3","bd-mpdm-formplugin",new Object[0]));
            this.getPageCache().put("bfexceptionTag", "1");
            logger.info("工单拆分异常：" + bfexception);
            return;
        }
        final String opProgressPro = (String)this.getPageCache().get("opProgressPro");
        if (StringUtils.isNotBlank(opProgressPro)) {
            pro = Integer.parseInt(opProgressPro);
        }
        // Progress is capped at 99 so the bar never shows full; reaching 100 instead marks
        // completion and closes the page, which lets beforeClosed pass without a question.
        if (pro >= 100) {
            pro = 99;
            text = ResManager.loadKDString(" 完成 ","MftOrderSplitProgressEdit_4","bd-mpdm-formplugin",new Object[0]);
            this.complete();
        }
        // A cancel request overrides the running text, even when the same poll just reached 100.
        if ("1".equals(isStop)) {
            text = ResManager.loadKDString("已取消执行。","MftOrderSplitProgressEdit_5","bd-mpdm-formplugin",new Object[0]);
            progressEvent.setText(text);
            this.setProgressTip(
                ResManager.loadKDString("当前任务已经终止，正在准备日志，请稍后。","MftOrderSplitProgressEdit_6","bd-mpdm-formplugin",new Object[0]));
            return;
        }
        final String numStr = (String)this.getPageCache().get("dealnum");
        final int num = (numStr == null) ? 0 : Integer.parseInt(numStr);
        // Integer arithmetic gives the number of rows shown as done: 8 selected rows at 50 percent
        // show 4/8, while 3 rows at 50 percent show 1/3 because the result is truncated.
        int indexNum = num * pro / 100;
        this.setProgressTip(String.format(ResManager.loadKDString("处理进度：%1$d/%2$d","MftOrderSplitProgressEdit_7","bd-mpdm-formplugin",new Object[0]), indexNum, num));
        progressEvent.setProgress(pro);
        progressEvent.setText(text);
    }

    /**
     * Snapshots the selected rows of the parent's spittreeentryentity grid and the whole
     * treeentryentity collection, then seeds the cache flags before submitting the task, so the
     * first poll finds a consistent state.
     */
    private void start() {
        final IFormView parentView = this.getView().getParentView();
        final String operateKey = (String)this.getView().getFormShowParameter().getCustomParam("operateKey");
        final EntryGrid entryGrid = parentView.getControl("spittreeentryentity");
        final int[] selectRows = entryGrid.getSelectRows();
        final List<DynamicObject> selectDym = new ArrayList<DynamicObject>(selectRows.length);
        for (int i = 0; i < selectRows.length; ++i) {
            selectDym.add(parentView.getModel().getEntryRowEntity("spittreeentryentity", selectRows[i]));
        }
        DynamicObjectCollection orderEntrys = parentView.getModel().getEntryEntity("treeentryentity");
        // dealnum is the denominator for the progress tip built in onProgress.
        this.getView().getPageCache().put("dealnum", Integer.toString(selectRows.length));
        this.getView().getPageCache().put("opexception", "");
        final ProgressBar progressBar = this.getView().getControl("progressbarap");
        progressBar.setPercent(0, ResManager.loadKDString(" 开始执行 ...","MftOrderSplitProgressEdit_8","bd-mpdm-formplugin",new Object[0]));
        progressBar.start();
        progressBar.run(true);
        // Moving opProgressStop from blank to "0" takes onProgress out of its not-started branch;
        // these flags are set before the task is submitted.
        this.getPageCache().put("opProgressStop", "0");
        this.getPageCache().put("opProgressPro", "0");
        this.getPageCache().put("bfexceptionTag", "0");
        
        Runnable task = this.getSplitTask(selectDym,orderEntrys);
        // The task runs asynchronously, so start() returns at once and onProgress learns of
        // progress only through the page cache.
        threadPool.execute(task);
        // beforeClosed hands results back to the parent only when operateKey is present in this
        // cache.
        this.getView().getPageCache().put("operateKey", operateKey);
        this.setProgressTip(String.format(ResManager.loadKDString("处理进度：0/%1$s。","MftOrderSplitProgressEdit_11","bd-mpdm-formplugin",new Object[0]), selectRows.length));
    }

    private void complete() {
        // This flag is set before closing so that beforeClosed skips the exit question.
        this.getPageCache().put("iscomplete", "1");
        this.getView().close();
    }

    private void setProgressTip(final String tip) {
        final Label lblTip = this.getControl("lblprogress");
        lblTip.setText(tip);
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        super.beforeClosed(e);
        final boolean isComplete = "1".equals(this.getPageCache().get("iscomplete"));
        // Ask only while the run is still active: not completed, not already confirmed, and no
        // failure shown. Cancelling the event keeps the page open until the user answers.
        if (!isComplete && !"1".equals(this.getPageCache().get("afterconfirm")) && "0".equals(this.getPageCache().get("bfexceptionTag"))) {
            final ConfirmCallBackListener listener = new ConfirmCallBackListener("checkContinue", this);
            this.getView()
                .showConfirm(ResManager.loadKDString("退出将终止当前任务，是否继续？","MftOrderSplitProgressEdit_10","bd-mpdm-formplugin",new Object[0]),
                    MessageBoxOptions.YesNo, listener);
            e.setCancel(true);
        } else {
            // After a confirmed exit, results are handed back only if splitOrderLog is present in
            // this page's cache.
            if ("1".equals(this.getPageCache().get("afterconfirm")) && null == this.getPageCache().get("splitOrderLog")) {
                return;
            }
            final String operateKey = (String)this.getPageCache().get("operateKey");
            if (operateKey == null) {
                return;
            }
            // hand the per-row split results back to the parent page cache
            final IFormView parentView = this.getView().getParentView();
            final EntryGrid entryGrid = parentView.getControl("spittreeentryentity");
            // The parent's selection is read again at close time, not taken from the snapshot made
            // in start().
            final int[] selectRows = entryGrid.getSelectRows();
            for (int i = 0; i < selectRows.length; ++i) {
                final DynamicObject entry = parentView.getModel().getEntryRowEntity("spittreeentryentity", selectRows[i]);
                // For example, entry id 1001 at seq 3 gives the key SOR:1001@seq:3, and the value
                // under that key in this cache is copied to the same key in the parent's cache.
                final String key = "SOR:" + entry.getString("splitmftorderentryid") + "@seq:" + entry.getInt("seq");
                this.getView().getParentView().getPageCache().put(key, this.getPageCache().get(key));
            }
            // Passing opexception up lets the parent see the failure text, or the empty value
            // start() stored.
            this.getView().getParentView().getPageCache().put("opexception", this.getPageCache().get("opexception"));
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        final String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("checkContinue".equals(callBackId)) {
            final MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Any answer other than No counts as consent. The close itself stays cancelled; the
            // next close passes because afterconfirm is now "1", and opProgressStop "1" makes
            // onProgress show the cancelled state.
            if (!MessageBoxResult.No.equals(result)) {
                this.getPageCache().put("afterconfirm", "1");
                this.getPageCache().put("opProgressStop", "1");
            }
        }
    }
    
    /**
     * Picks the split implementation. The om_ordersplitprogress page takes precedence over the PCB
     * flag and does not pass orderEntrys. Otherwise a checked pcb_ext field selects the PCB
     * extension, and anything else uses MyTaskSplitOrder. Each receives the current request
     * context and this page's id.
     */
    private Runnable getSplitTask(List<DynamicObject> selectDym,DynamicObjectCollection orderEntrys) {
        // the PCB extension applies only when the parent form has a checked pcb_ext field
        IDataModel model = getView().getParentView().getModel();
        DataEntityPropertyCollection properties =
            model.getDataEntity().getDataEntityType().getProperties();
        // The name check runs first, so the value is read only when the field exists; a parent
        // form without pcb_ext yields false.
        Boolean pcbExt = properties.stream().anyMatch(x -> x.getName().equalsIgnoreCase("pcb_ext"))
            && DynamicObjDataUtil.getDataModelBooleanData(model, "pcb_ext");
        logger.info("---kd.bd.mpdm.formplugin.mftorder.MftOrderSplitProgressEdit.getSplitTask-pcbExt" + pcbExt);
        if("om_ordersplitprogress".equalsIgnoreCase(this.getView().getEntityId())) {
            logger.info("---kd.bd.mpdm.formplugin.mftorder.MftOrderSplitProgressEdit.getSplitTask-OmSplitTaskImpl");
            return new TaskSplitOrder(
                new OmSplitTaskImpl(RequestContext.get(), selectDym, this.getView().getPageId()));
        }else if (pcbExt) {
            logger.info("---kd.bd.mpdm.formplugin.mftorder.MftOrderSplitProgressEdit.getSplitTask-PcbPomSplitTaskImplExt");
            return new TaskSplitOrder(new PcbPomSplitTaskImplExt(RequestContext.get(), selectDym,
                this.getView().getPageId(),orderEntrys));
        }else {
            logger.info("---kd.bd.mpdm.formplugin.mftorder.MftOrderSplitProgressEdit.getSplitTask-MyTaskSplitOrder");
            return new MyTaskSplitOrder(RequestContext.get(), this.getView().getPageId(), selectDym, orderEntrys);
        }
    }

}
