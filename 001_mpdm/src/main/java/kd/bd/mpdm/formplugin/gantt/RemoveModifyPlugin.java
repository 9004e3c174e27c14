/*
 * After the base plugin binds the data, hides the bar_modify toolbar item so the opened bill
 * offers no modify button.
 */
package kd.bd.mpdm.formplugin.gantt;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 历史版本单据：甘特图以查看状态打开的历史单据去掉“修改”按钮，使其只能查看
 */
public class RemoveModifyPlugin extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(Boolean.FALSE, "bar_modify");
    }
}
