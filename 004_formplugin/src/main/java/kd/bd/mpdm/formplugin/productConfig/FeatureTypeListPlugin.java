/*
 * Handles the same two-pass updateconfig flow as the edit form, but on the feature type list,
 * working on the selected rows instead of one open bill. beforeDoOperation loads the selected
 * feature types and, when ProductConfigUtils.isNeedDelete reports a need, cancels and asks for
 * confirmation. confirmCallBack reruns the operation with "isFirst" set to "false", then resets
 * it. afterDoOperation reloads the selection after success and shows any error text.
 */
package kd.bd.mpdm.formplugin.productConfig;

import kd.bd.mpdm.common.productConfig.ProductConfigUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;

public class FeatureTypeListPlugin extends AbstractListPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        if ("updateconfig".equals(source.getOperateKey())) {
            Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
            // With nothing selected, no check is made and the operation goes ahead unchanged.
            if (primaryKeyValues.length == 0) {
                return;
            }
            String isFirst = (String) this.getView().getFormShowParameter().getCustomParam("isFirst");
            if (!"false".equals(isFirst)) {
                // Loads the selected feature types by primary key for the reference check.
                DynamicObject[] load = ProductConfigUtils.loadFeatureType(primaryKeyValues);
                if (ProductConfigUtils.isNeedDelete(load)) {
                    args.setCancel(true);
                    String tips = ResManager.loadKDString("存在特征已被引用，确定是否删除。", "FeatureTypeEditPlygin_1", "bd-mpdm-formplugin", new Object[0]);
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("firstUpdate", this);
                    this.getView().showConfirm(tips, MessageBoxOptions.OKCancel, confirmCallBacks);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if ("firstUpdate".equals(callBackId) && evt.getResult() == MessageBoxResult.Yes) {
            // Setting "false" lets the rerun skip the check. Setting "true" afterwards restores it
            // for the next run the user starts.
            this.getView().getFormShowParameter().setCustomParam("isFirst", "false");
            this.getView().invokeOperation("updateconfig");
            this.getView().getFormShowParameter().setCustomParam("isFirst", "true");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        if ("updateconfig".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // Reads the selection again and reloads the bills after the operation, so the error
            // text reflects what was stored.
            Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
            if (primaryKeyValues.length == 0) {
                return;
            }
            DynamicObject[] load = ProductConfigUtils.loadFeatureType(primaryKeyValues);
            String errorMsg = ProductConfigUtils.getFeatureUpdateErrorMsg(load);
            if (StringUtils.isNotBlank(errorMsg)) {
                this.getView().showTipNotification(errorMsg);
            }

        }

    }



}
