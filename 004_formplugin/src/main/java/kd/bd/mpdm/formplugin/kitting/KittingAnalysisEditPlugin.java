/*
 * Form plugin for the kitting analysis condition. On both new and loaded records it rebuilds the
 * supply scope entry from the resource data config rows of config group QT-SUPRES, ordered by
 * number. For a loaded record, kittingoperation stays checked on rows whose data source number was
 * checked before. A copied record loses its default flag, and the audit and disable fields are
 * redrawn after those operations.
 */
package kd.bd.mpdm.formplugin.kitting;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bd.mpdm.common.kitting.util.KittingAnalysisUtil;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * description: 齐套分析条件界面插件
 */
public class KittingAnalysisEditPlugin extends AbstractBasePlugIn {

    public void afterCopyData(EventObject e) {
        // A copy must not become a second default template.
        this.getModel().setValue("isdefault", false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initSupplyScopeEntry(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initSupplyScopeEntry(true);
        // A new condition takes the production domain from the current view through
        // KittingAnalysisUtil.
        KittingAnalysisUtil.setProductionDomain(this.getView());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        // 如果点击的是审核、反审核、禁用，启用 操作，需要主动刷新界面
        if ("audit".equalsIgnoreCase(operateKey) || "unaudit".equalsIgnoreCase(operateKey)
            || "disable".equalsIgnoreCase(operateKey)
            || "enable".equalsIgnoreCase(operateKey)) {
            // These four fields are redrawn explicitly after the listed operations so the stamps
            // they set show without a reload.
            this.getView().updateView("auditor");
            this.getView().updateView("audittime");
            this.getView().updateView("disabler");
            this.getView().updateView("disabledate");
        }
    }

    private void initSupplyScopeEntry(boolean isNewCreate) {
        Set<String> kittingoperationNumbers = new HashSet<>();
        // Checked rows are remembered by data source number, not by row, because the entry is
        // deleted and rebuilt below.
        if (!isNewCreate) {
            DynamicObjectCollection collections = this.getModel().getEntryEntity("supplyscopeentry");
            for (DynamicObject collection : collections) {
                if (collection.getBoolean("kittingoperation")) {
                    kittingoperationNumbers.add(collection.getString("datasourcenumber"));
                }
            }
        }

        DynamicObjectCollection resourceDataconfig =
            QueryServiceHelper.query("mrp_resource_dataconfig",
                "id,number,name,billfieldtransfer,billfieldtransfer.srcbill.id,billfieldtransfer.srcbill.name,filter_tag,creator.id,createtime,modifier.id,modifytime,issystemdesign",
                new QFilter("cgnumber.number", "=", "QT-SUPRES").toArray(), "number");

        // If no config rows are found, the existing entry is left untouched.
        if (resourceDataconfig != null && !resourceDataconfig.isEmpty()) {
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            // beginInit and endInit wrap the delete and bulk insert so the rows are written as
            // initial data rather than user edits.
            model.beginInit();
            model.deleteEntryData("supplyscopeentry");

            TableValueSetter vs = new TableValueSetter();
            vs.addField("kittingoperation");
            vs.addField("datasourceid");
            vs.addField("datasourcenumber");
            vs.addField("supplytype");

            for (DynamicObject collection : resourceDataconfig) {
                // New records always start unchecked; on a loaded record, a config row whose
                // number was not checked before, or did not exist, comes in unchecked.
                boolean isKittingOperation = !isNewCreate && kittingoperationNumbers.contains(collection.getString("number"));
                vs.addRow(isKittingOperation, collection.getString("id"), collection.getString("number"),
                    collection.getString("billfieldtransfer.srcbill.name"));
            }
            model.batchCreateNewEntryRow("supplyscopeentry", vs);
            model.endInit();
            this.getView().updateView("supplyscopeentry");
        }
    }

}
