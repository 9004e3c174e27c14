/*
 * Progress dialog that polls a kitting calculation run. While the bar runs, each onProgress tick
 * calls the mrp IRunCPSService queryLogStatus for the logId passed by the parent. While the status
 * is "D", the bar shows calculatepro; any other status stops the bar, returns the status map to
 * the parent and closes the dialog.
 */
package kd.bd.mpdm.formplugin.kitting;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * description: 齐套分析进度插件
 **/
public class KittingAnalysisProgressEdit extends AbstractFormPlugin implements ProgresssListener {

    private static final String PROGRESSBARAP = "progressbarap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
        // Registering here makes the bar call onProgress on each tick.
        bar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
        // 开始执行
        bar.start();
        // Polling starts only after data binding, once the view and its parameters are ready.
        bar.run(true);
    }

    @Override
    public void onProgress(ProgressEvent event) {

        // The parent must pass logId, since a null value would fail when unboxed below; 0 makes
        // every tick do nothing.
        Long logId = (Long)this.getView().getFormShowParameter().getCustomParam("logId");

        // 刷新进度
        if (logId != 0L) {
            Map<String, Object> calculateResult = (Map)DispatchServiceHelper.invokeBizService("mmc", "mrp", "IRunCPSService",
                "queryLogStatus", new Object[] {logId});
            String caculateLogStatus = calculateResult.get("calculatestatus") + "";
            // 状态D：计算中，继续刷新进度
            if (!"D".equalsIgnoreCase(caculateLogStatus)) {
                ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
                bar.stop();

                // 关闭当前界面
                this.getView().returnDataToParent(calculateResult);
                this.getView().close();
            } else {
                // The fractional part is dropped, e.g. a calculatepro of 45.8 shows as 45.
                int progress = ((BigDecimal)calculateResult.get("calculatepro")).toBigInteger().intValue();
                event.setProgress(progress);
            }
        }

    }
}
