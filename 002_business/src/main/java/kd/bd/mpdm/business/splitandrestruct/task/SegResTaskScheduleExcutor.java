/*
 * Runs a scheduled split-and-restructure job only when params hold "segResBillIds", a
 * comma-separated list of bill ids that is parsed to Longs and cut into batches. Each batch
 * becomes a SegResTask on a static pool shared by every run of this executor, and all tasks get
 * the same latch, error buffer, task id, log id and total id count. The caller thread blocks on
 * the latch, then reports the collected errors, or an interrupt, through BigTaskProcessHelper
 * before honouring a stop request.
 */
package kd.bd.mpdm.business.splitandrestruct.task;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bd.mpdm.common.utils.BigTaskProcessHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class SegResTaskScheduleExcutor extends AbstractTask {
    private static ThreadPool threadPool = ThreadPools.newCachedThreadPool("SegResTaskScheduleExcutor", 2, 5);

    @Override
    public void execute(RequestContext requestContext, final Map<String, Object> params) throws KDException {
        if (params.containsKey("segResBillIds")) {
            StringBuilder errors = new StringBuilder();
            try {
                Long logId = Long.parseLong(params.get("logid").toString());
                BigTaskProcessHelper.hasBeginning(taskId, ResManager.loadKDString("开始执行分割改制任务", "SegResTaskScheduleExcutor_1", "bd-mpdm-business", new Object[0]));
                String idStr = params.get("segResBillIds").toString();
                final List<Long> regResIds = Arrays.stream(idStr.split(",")).map(Long::valueOf).collect(Collectors.toList());
                // Batch size comes from the system property mmc.segres.thread.batchcount; when the
                // property is unset or not an integer, Integer.getInteger falls back to 1000.
                int batchCount = Integer.getInteger("mmc.segres.thread.batchcount", 1000);
                List<List<Long>> batchTask = splitListIntoBatches(regResIds, batchCount);
                // The latch starts at the number of batches, so await returns only after that many
                // countdowns; with zero batches it returns at once.
                CountDownLatch latch = new CountDownLatch(batchTask.size());
                for (List<Long> task : batchTask) {
                    threadPool.execute(new SegResTask(latch, errors, taskId, logId, task, regResIds.size()));
                }
                latch.await();
            } catch (InterruptedException e) {
                BigTaskProcessHelper.hasError(taskId, e.getMessage());
            }
            if (errors.length() > 0) {
                BigTaskProcessHelper.hasError(taskId, errors.toString());
            }
            if (isStop()) {
                this.stop();
            }
        }
    }

    /**
     * Uses ceiling division to get the batch count, e.g. 2500 ids with size 1000 give
     * (2500+999)/1000 = 3 batches covering 0-1000, 1000-2000 and 2000-2500. Batches are subList
     * views of the input, an empty list gives no batches, and a size of 0 throws
     * ArithmeticException.
     */
    public static List<List<Long>> splitListIntoBatches(List<Long> list, int batchSize) {
        return IntStream.range(0, (list.size() + batchSize - 1) / batchSize)
                .mapToObj(i -> list.subList(i * batchSize,
                        Math.min((i + 1) * batchSize, list.size())))
                .collect(Collectors.toList());
    }
}
