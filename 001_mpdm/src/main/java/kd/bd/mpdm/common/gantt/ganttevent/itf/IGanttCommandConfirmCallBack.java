/*
 * Callback that a command implements to receive its confirmation box's closed event.
 */
package kd.bd.mpdm.common.gantt.ganttevent.itf;

import kd.bos.form.events.MessageBoxClosedEvent;

/**
 * 弹出确认框的甘特图命令：用户确认（是）后按回调标识（即事件标识）回调
 */
public interface IGanttCommandConfirmCallBack {

    void confirmCallBack(MessageBoxClosedEvent event);
}
