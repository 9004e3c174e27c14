/*
 * Runs an order split over a SplitModel built from the given rows. run() is the background-thread
 * path, which reports failure through the page cache. dealData() is the synchronous path, which
 * copies the model's per-row results and quantities into caller-supplied maps. Both build the
 * model the same way, adding order entries and dispatch source only when they were supplied.
 */
package kd.bd.mpdm.business.mftorder;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.splitmodel.PomSplitTaskImpl;
import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.util.ExceptionUtils;

/**
 * 生产工单拆分任务：由拆分进度界面在线程中运行，或由拆分服务同步调用（dealData）。
 * 以生产工单拆分模型直接执行拆分，不经扩展点替换。
 */
public class MyTaskSplitOrder implements Runnable {

    private static final Log logger = LogFactory.getLog(MyTaskSplitOrder.class);

    private RequestContext requestContext;
    private String pageId;
    private List<DynamicObject> selectDynamicObjs;
    private DynamicObjectCollection orderEntrys;
    /** 拆分来源，如 mps_scheduleplan（计划下达） */
    private String dispatchSource;

    public MyTaskSplitOrder() {
    }

    public MyTaskSplitOrder(RequestContext requestContext, String pageId, List<DynamicObject> selectDynamicObjs,
                            DynamicObjectCollection orderEntrys) {
        this.requestContext = requestContext;
        this.pageId = pageId;
        this.selectDynamicObjs = selectDynamicObjs;
        this.orderEntrys = orderEntrys;
    }

    public void setDispatchSource(String dispatchSource) {
        this.dispatchSource = dispatchSource;
    }

    @Override
    public void run() {
        // Copies the caller's request context onto this thread; newSplitModel then reads it back
        // through RequestContext.get().
        RequestContext.copyAndSet(requestContext);
        try {
            SplitModel splitModel = newSplitModel(selectDynamicObjs, pageId);
            new TaskSplitOrder(splitModel).doTask(splitModel);
        } catch (Exception e) {
            // Errors are not rethrown from the thread; the page with pageId can read the message
            // from its cache under "opexception".
            new PageCache(pageId).put("opexception", e.toString());
            logger.error("MyTaskSplitOrder Exception" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * 同步拆分：每行的处理结果按行号写入 res，实际拆分数量按来源分录写入 actSplitQtyMap。
     */
    public void dealData(Set<Long> srcEntryIds, List<DynamicObject> billEntryList, String pageId,
                         Map<Integer, String> res, Map<Long, BigDecimal> actSplitQtyMap) {
        // A null pageId becomes an empty string, so the model is always given a non-null page id.
        SplitModel splitModel = newSplitModel(billEntryList, pageId == null ? "" : pageId);
        // Source entry ids are gathered from the model before the split runs; res and
        // actSplitQtyMap are filled only after dealData returns.
        srcEntryIds.addAll(splitModel.getSrcEntryIdInSplitEntrys());
        new TaskSplitOrder(splitModel).dealData(splitModel);
        res.putAll(splitModel.getRes());
        actSplitQtyMap.putAll(splitModel.getSrcEntryActSplitQtyMap());
    }

    private SplitModel newSplitModel(List<DynamicObject> selectDynamicObjs, String pageId) {
        SplitModel splitModel = new PomSplitTaskImpl(RequestContext.get(), selectDynamicObjs, pageId);
        // orderEntrys is set only by the four-argument constructor; with the no-argument
        // constructor it stays null and is not passed on.
        if (orderEntrys != null) {
            splitModel.setOrderEntrys(orderEntrys);
        }
        // A blank dispatch source leaves the model's own default in place.
        if (StringUtils.isNotBlank(dispatchSource)) {
            splitModel.setMforder(dispatchSource);
        }
        return splitModel;
    }
}
