// Stand-in for the platform's kd.bos.form.events.ClosedCallBackEvent: a shown form closed: its action id and the data it returned.
package kd.bos.form.events;

import kd.bos.form.IFormView;

public class ClosedCallBackEvent extends java.util.EventObject {
    private String actionId;
    private Object returnData;
    private IFormView view;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
