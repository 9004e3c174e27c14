/*
 * List plugin for kitting analysis condition templates. It limits the list to the current view's
 * production domain and handles the "fault" operation, which makes one selected template the
 * default. The template must be audited (status "C"), not disabled, and not already the default.
 * If another default exists for the same org and production domain, the user is asked to confirm;
 * on Yes, confirmCallBack sets the new default and clears the old ones.
 */
package kd.bd.mpdm.formplugin.kitting;

import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.common.kitting.util.KittingAnalysisUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * description: 齐套分析条件列表插件
 */

public class KittingAnalysisListPlugin extends AbstractListPlugin {

    /**
     * Entity key used for every load and save in this plugin.
     */
    private static final String MPDM_KITTINGANALYSISCON = "mpdm_kittinganalysiscon";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Each list query is limited to the production domain of the current view.
        e.getQFilters().add(new QFilter("productiondomain", "=", KittingAnalysisUtil.getProductionDomain(this.getView())));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // The "fault" operation key triggers the set-default flow.
        if ("fault".equals(operateKey)) {
            setFault();
        }
    }

    /**
     * 齐套分析条件模板设置默认
     */
    private void setFault() {
        BillList grid = this.getView().getControl("billlistap");
        ListSelectedRowCollection rowCollection = grid.getSelectedRows();
        // Exactly one row must be selected; zero or several rows stop with an error.
        if (rowCollection.size() != 1) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("设置默认只能单行操作。", "KittingAnalysisListPlugin_0", "bd-mpdm-formplugin", new Object[0]));
            return;
        }
        ListSelectedRow row = rowCollection.get(0);
        // The cast assumes the list's primary key is a long.
        long id = (long)row.getPrimaryKeyValue();
        DynamicObject one = BusinessDataServiceHelper.loadSingle(id, MPDM_KITTINGANALYSISCON);
        String enable = one.getString("enable");
        String status = one.getString("status");
        // Only status "C" passes; any other status stops here.
        if (!"C".equals(status)) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("已审核才能设置默认。", "KittingAnalysisListPlugin_1", "bd-mpdm-formplugin", new Object[0]));
            return;
        }
        // An enable value of "0" is treated as disabled.
        if ("0".equals(enable)) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("禁用状态不能设置默认。", "KittingAnalysisListPlugin_2", "bd-mpdm-formplugin", new Object[0]));
            return;
        }
        if (one.getBoolean("isdefault")) {
            this.getView().showErrorNotification(
                String.format(ResManager.loadKDString("齐套分析条件模板%1$s，已设置为默认，请勿重复操作。", "KittingAnalysisListPlugin_3",
                    "bd-mpdm-formplugin", new Object[0]), one.getString("number")));
            return;
        }

        // Existing defaults are looked up in the same org and production domain, so each org and
        // domain pair is meant to have one default.
        DynamicObject createorgInfo = (DynamicObject)one.get("org");
        String productionDomain = KittingAnalysisUtil.getProductionDomain(this.getView());
        DynamicObject[] cols = BusinessDataServiceHelper.load(MPDM_KITTINGANALYSISCON, "id,number,isdefault",
            new QFilter[] {new QFilter("org", "=", createorgInfo.getPkValue()), new QFilter("isdefault", "=", "1"),
                new QFilter("productiondomain", "=", productionDomain)});

        // If a default already exists, the flow moves to confirmCallBack through callback id
        // "confirm"; otherwise the template is saved as default right away.
        if (cols.length > 0) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirm", this);
            String orgName = createorgInfo.getString("name");
            String name = one.getString("name");
            String tipMsg = String.format(
                ResManager.loadKDString("创建组织%1$s已设置默认的%2$s齐套分析条件模板，是否重新设置？", "KittingAnalysisListPlugin_4",
                    "bd-mpdm-formplugin", new Object[0]),
                orgName, name);
            this.getView().showConfirm(tipMsg, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        } else {
            one.set("isdefault", "1");
            SaveServiceHelper.save(new DynamicObject[] {one});
            grid.refresh();
            this.getView().showSuccessNotification(
                ResManager.loadKDString("设置成功。", "KittingAnalysisListPlugin_5", "bd-mpdm-formplugin", new Object[0]));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only a Yes answer to the "confirm" prompt does anything; No or any other callback is
        // ignored.
        if ("confirm".equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            BillList grid = this.getView().getControl("billlistap");
            // The selection is read again when the prompt closes, so it relies on the row still
            // being selected.
            ListSelectedRowCollection rowCollection = grid.getSelectedRows();

            ListSelectedRow row = rowCollection.get(0);
            long id = (long)row.getPrimaryKeyValue();
            DynamicObject one = BusinessDataServiceHelper.loadSingle(id, MPDM_KITTINGANALYSISCON);

            DynamicObject createorgInfo1 = (DynamicObject)one.get("org");
            String productionDomain = KittingAnalysisUtil.getProductionDomain(this.getView());
            DynamicObject[] cols1 = BusinessDataServiceHelper.load(MPDM_KITTINGANALYSISCON, "id,number,isdefault",
                new QFilter[] {new QFilter("org", "=", createorgInfo1.getPkValue()), new QFilter("isdefault", "=", "1"),
                    new QFilter("productiondomain", "=", productionDomain)});

            // Every existing default for this org and domain is set back to "0".
            List<DynamicObject> saveList = new ArrayList<>(cols1.length);
            for (DynamicObject info : cols1) {
                info.set("isdefault", "0");
                saveList.add(info);
            }

            // The new default is saved first, then the cleared rows are saved in a separate call.
            one.set("isdefault", "1");
            SaveServiceHelper.save(new DynamicObject[] {one});

            DynamicObject[] saveLi = new DynamicObject[saveList.size()];
            for (int i = 0; i < saveList.size(); i++) {
                saveLi[i] = saveList.get(i);
            }
            SaveServiceHelper.save(saveLi);
            this.getView().showSuccessNotification(
                ResManager.loadKDString("设置成功。", "KittingAnalysisListPlugin_5", "bd-mpdm-formplugin", new Object[0]));
            grid.refresh();

        }
    }

}
