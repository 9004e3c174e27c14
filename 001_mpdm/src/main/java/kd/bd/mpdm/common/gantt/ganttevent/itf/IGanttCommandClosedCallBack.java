/*
 * Callback that a command implements to receive the child page's closed event.
 */
package kd.bd.mpdm.common.gantt.ganttevent.itf;

import kd.bos.form.events.ClosedCallBackEvent;

/**
 * 打开子页面的甘特图命令：子页面关闭后按回调标识（即事件标识）回调
 */
public interface IGanttCommandClosedCallBack {

    void closedCallBack(ClosedCallBackEvent event);
}
