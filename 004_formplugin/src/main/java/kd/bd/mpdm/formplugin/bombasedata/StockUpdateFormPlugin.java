/*
 * Runs a dialog that collects an expand-BOM time and hands it to the page that opened it. Clicking
 * btnok checks that the time is filled in, marks the dialog as confirmed and closes it. On close,
 * and only when confirmed, beforeClosed stores the formatted time as a custom parameter on the
 * parent view, runs the parent's updatestock operation and sends the parent's actions back to the
 * client.
 */
package kd.bd.mpdm.formplugin.bombasedata;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class StockUpdateFormPlugin extends AbstractFormPlugin {

    private static final String UPDATE_STOCK = "updatestock";
	//展开BOM参数
    public static final String EXPEND_BOM_TIME = "expendbomtime";
    /**
     * This is set only by a valid btnok click. Closing the dialog in any other way leaves it
     * false, so the parent is not touched.
     */
    private boolean confirmed = false;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // With no time entered, an error is shown and the dialog stays open.
            Date expendBomTime = (Date) this.getModel().getDataEntity().get(EXPEND_BOM_TIME);
            if (expendBomTime == null) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("“展BOM时间”不能为空。", "stockUpdateFormPlugin_0",
                        "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            confirmed = true;
            this.getView().close();

        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if(confirmed){
            try {
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    //在父界面上执行操作
                    Date expendBomTime = (Date) this.getModel().getDataEntity().get(EXPEND_BOM_TIME);
                    // The time is passed as text in the pattern "yyyy-MM-dd HH:mm:ss", so the
                    // updatestock operation has to read the custom parameter in that format.
                    parentView.getFormShowParameter().setCustomParam(
                        EXPEND_BOM_TIME, expendBomTime != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(expendBomTime) :  null);
                    parentView.invokeOperation(UPDATE_STOCK);
                    // The operation runs on the parent view while this dialog is handling its
                    // close, so the parent's actions are sent explicitly to update it.
                    this.getView().sendFormAction(parentView);
                }
            } finally {
                // Resetting the flag in finally means a later close cannot run updatestock again,
                // even if the parent operation threw.
                confirmed = false;
            }
        }
    }
}
