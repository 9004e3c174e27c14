package kd.bd.mpdm.formplugin.skill;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Edit form plugin for skill definitions. It closes the view after a successful delete and
 * defaults the organisation fields on new records.
 */
public class SkillDefineEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // After a successful delete the record shown here no longer exists, so the view is closed
        // rather than left open on it.
        switch (operateKey) {
            case "delete":
                if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                    getView().close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new record starts with both the creating and using organisation set to the org of the
        // current request.
        RequestContext context = RequestContext.get();
        long orgId = context.getOrgId();
        this.getModel().setItemValueByID("createorg", orgId);
        this.getModel().setItemValueByID("useorg", orgId);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "delete":
                // The acting org id is put on the form's show parameter as a decimal string before
                // the delete operation runs.
                getView().getFormShowParameter().setCustomParam("useorgId", String.valueOf(RequestContext.get().getOrgId()));
                break;
            default:
                break;
        }
    }
}
