/*
 * List plugin that opens the replacement settings form when the "repconfig" operation runs.
 * beforeDoOperation detects the key, getConfigSetId looks up a record with enable "1", and
 * showConfigSetForm opens mpdm_bomrepconfig as a 1080 by 600 modal dialog. When a record is found,
 * the form opens in edit status on that record's id with a "view" custom parameter set to true.
 * Otherwise it opens as a new record.
 */
package kd.bd.mpdm.opplugin.bombasedata;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormConfig;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReplacePlanConfigSetOp extends AbstractListPlugin
{
    public ReplacePlanConfigSetOp() {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Only this operation key opens the settings form; all other operations pass through with
        // only the parent handling.
        if ("repconfig".equals(operateKey)) {
            DynamicObject configSetObj = getConfigSetId();
            showConfigSetForm(configSetObj);
        }

    }

    private void showConfigSetForm(DynamicObject configSetObj) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        FormConfig formConfig = new FormConfig();
        formConfig.setHeight(new LocaleString("600px"));
        formConfig.setWidth(new LocaleString("1080px"));
        formConfig.setEntityTypeId("mpdm_bomrepconfig");
        baseShowParameter.setFormConfig(formConfig);
        baseShowParameter.setFormId("mpdm_bomrepconfig");
        baseShowParameter.setShowTitle(true);
        baseShowParameter.setCaption(ResManager.loadKDString("替代设置", "ReplacePlanConfigSetOp_0", "bd-mpdm-opplugin", new Object[0]));
        // New-record status is the default; only a found enabled record switches it to edit and
        // supplies the id.
        OperationStatus operationStatus = OperationStatus.ADDNEW;
        if (configSetObj != null) {
            baseShowParameter.setPkId(configSetObj.getLong("id"));
            baseShowParameter.setCustomParam("view", Boolean.TRUE);
            operationStatus = OperationStatus.EDIT;
        }

        baseShowParameter.setStatus(operationStatus);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(baseShowParameter);
    }

    private DynamicObject getConfigSetId() {
        QFilter filter = new QFilter("enable", "=", "1");
        // Only the id of the returned row is used. A null result, meaning no enabled record, leads
        // showConfigSetForm to open a blank new record.
        return QueryServiceHelper.queryOne("mpdm_bomrepconfig", "id,createtime", new QFilter[]{filter});
    }
}
