/*
 * Runs the replace-plan BOM update for one run log on a background thread, under the request
 * context captured when the runner was created.
 */
package kd.bd.mpdm.formplugin.bombasedata;

import kd.bd.mpdm.business.bom.ReplacePlanBusiness;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 后台执行替代方案批量更新BOM/配方：按运算日志逐组更新，并把进度和结果写回日志。
 */
public class ReplacePlanUpdateBomRunner implements Runnable {

    private static final Log logger = LogFactory.getLog(ReplacePlanUpdateBomRunner.class);

    private final RequestContext requestContext;
    private final Long logId;

    public ReplacePlanUpdateBomRunner(RequestContext requestContext, Long logId) {
        this.requestContext = requestContext;
        this.logId = logId;
    }

    @Override
    public void run() {
        // The captured context is installed on this thread before the update, so the business code
        // runs with the caller's request context.
        RequestContext.copyAndSet(requestContext);
        try {
            new ReplacePlanBusiness().updateBomEntryByLog(logId);
        } catch (Exception e) {
            // Failures are only logged and not rethrown, so the thread ends without signalling an
            // error.
            logger.error(e);
        }
    }
}
