/*
 * Hook whose doTask takes over running a split, given its split model.
 */
package kd.bd.mpdm.business.mftorder;

import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;

/**
 * 生产工单拆分任务的扩展点（BD_MPDM_ITASKSPLITORDEREXT）：替换拆分任务的执行。
 */
public interface ITaskSplitOrderExt {

    void doTask(SplitModel splitModel);
}
