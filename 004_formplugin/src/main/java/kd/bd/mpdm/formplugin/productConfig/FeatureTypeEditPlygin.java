/*
 * Handles the edit form of a feature type bill: it ties the basic unit field to the type field,
 * narrows the feature picker in the entry grid, puts a confirmation in front of the updateconfig
 * operation, and checks rows on import. afterBindData and propertyChanged both call
 * isBasicUnitMustInput, so the unit field is shown and required only while type is "A". Otherwise
 * the field is cleared and hidden. Updateconfig runs in two passes. beforeDoOperation cancels it
 * and asks for confirmation when ProductConfigUtils.isNeedDelete says so, and confirmCallBack runs
 * it again with the view's "isFirst" custom parameter set to "false", so the second pass skips
 * that check. After a successful run, afterDoOperation shows any error text built for the saved
 * entity.
 */
package kd.bd.mpdm.formplugin.productConfig;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.productConfig.ProductConfigUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class FeatureTypeEditPlygin extends AbstractBillPlugIn implements BeforeF7SelectListener{
    private static final String HEAD_BASIC_UNIT = "basicunit";
    private static final String ENTRY_FEATURE_NUM = "featurenum";

    @Override
    public void registerListener(EventObject e) {
        // Registering on the feature number picker lets beforeF7Select hide features that are
        // already used. The null check lets the plugin run on layouts that lack this control.
        BasedataEdit matInfoEdit = this.getControl(ENTRY_FEATURE_NUM);
        if (matInfoEdit != null) {
            matInfoEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e){
        String type = String.valueOf(this.getModel().getValue("type"));
        isBasicUnitMustInput(HEAD_BASIC_UNIT,type);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        ChangeData[] changeDatas = e.getChangeSet();

        // A change counts when either side is null or when the string forms differ ignoring case.
        // For example, old "a" and new "A" is skipped, but null to "A" is passed on.
        for (ChangeData changeData : changeDatas) {
            Object oldObject = changeData.getOldValue();
            Object newObject = changeData.getNewValue();
            if(oldObject == null || newObject == null){
                propertyChanged(propertyName, changeData);
            }else if(!oldObject.toString().equalsIgnoreCase(newObject.toString())){
                propertyChanged(propertyName, changeData);
            }
        }

    }


    public void propertyChanged(String propertyName, ChangeData changeData) {
        // Only "type" is handled. String.valueOf turns a null new value into "null", which takes
        // the hide branch below.
        if("type".equals(propertyName)){
            Object newObject = changeData.getNewValue();
            isBasicUnitMustInput(HEAD_BASIC_UNIT,String.valueOf(newObject));
        }



    }

    /**
     * Sets the field's state instead of returning a flag. For "A" it shows the field and marks it
     * required. For any other value, including "null", it clears the value first, so a hidden
     * field keeps no stale unit, then hides the field and drops the required mark so save is not
     * blocked. The cast expects a BasedataEdit control.
     */
    private void isBasicUnitMustInput(String fieldName,String type){
        BasedataEdit fieldEdit = (BasedataEdit)this.getView().getControl(fieldName);
        if("A".equals(type)){
            this.getView().setVisible(true, new String[]{fieldName});
            fieldEdit.setMustInput(true);
        }else{
            this.getModel().setValue(fieldName, null);
            this.getView().setVisible(false, new String[]{fieldName});
            fieldEdit.setMustInput(false);
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        List<QFilter> qFilterList = new ArrayList<>();
        String fieldName = e.getProperty().getName();
        ListShowParameter listShowParam = (ListShowParameter)e.getFormShowParameter();
        ListFilterParameter listFilters = listShowParam.getListFilterParameter();
        if (ENTRY_FEATURE_NUM.equals(fieldName)) {
            // Gathers the features already in the grid, so each feature can be picked only once
            // per bill.
            Set<Long> existFeatureIds = getExistFutureInEntry();
            if (! existFeatureIds.isEmpty()) {
                // The filter is added only when at least one row already holds a feature.
                QFilter filter = new QFilter("id", "not in", existFeatureIds);
                qFilterList.add(filter);
            }
        }

        if (!qFilterList.isEmpty()) {
            // The filter is appended to the list's existing filters, so filters set elsewhere stay
            // in force.
            listFilters.getQFilters().addAll(qFilterList);
        }
    }

    /**
     * Reads every row of "entryentity" and skips rows with no feature. The HashSet collapses
     * duplicate ids.
     */
    private Set<Long> getExistFutureInEntry(){
        DynamicObjectCollection entryCol = this.getModel().getEntryEntity("entryentity");
        Set<Long> set = new HashSet<>(10);
        for(int i =0; i<entryCol.size(); i++){
            DynamicObject entryObj =  entryCol.get(i);
            DynamicObject featureObj =  entryObj.getDynamicObject(ENTRY_FEATURE_NUM);
            if (featureObj == null) {
                continue;
            }
            long featureObjId = featureObj.getLong("id");
            set.add(featureObjId);
        }
        return set;
    }

    /**
     * 更新配置
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        if ("updateconfig".equals(source.getOperateKey())) {
            // A missing parameter (null) or any value other than "false" marks the first pass,
            // which runs the reference check.
            String isFirst = (String) this.getView().getFormShowParameter().getCustomParam("isFirst");
            if (!"false".equals(isFirst)) {
                // getDataEntity(true) returns the current bill, which is wrapped in a one-element
                // array because the shared helper takes an array.
                DynamicObject [] load = new DynamicObject[] {this.getModel().getDataEntity(true)};
                if (ProductConfigUtils.isNeedDelete(load)) {
                    // Cancelling stops this run. The operation runs again only if the user
                    // confirms in confirmCallBack.
                    args.setCancel(true);
                    String tips = ResManager.loadKDString("存在特征已被引用，确定是否删除。", "FeatureTypeEditPlygin_1", "bd-mpdm-formplugin", new Object[0]);
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("firstUpdate", this);
                    this.getView().showConfirm(tips, MessageBoxOptions.OKCancel, confirmCallBacks);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        // Runs only after a successful updateconfig. The helper's message is shown as a tip only
        // when it is not blank.
        if ("updateconfig".equals(operateKey) && args.getOperationResult().isSuccess()) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            String errorMsg = ProductConfigUtils.getFeatureUpdateErrorMsg(new DynamicObject[]{dataEntity});
            if (StringUtils.isNotBlank(errorMsg)) {
                this.getView().showTipNotification(errorMsg);
            }
        }

    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        boolean checkFail = false;
        StringBuilder msgInfo = new StringBuilder();
        // A missing type or number becomes an empty string, so the checks and the message format
        // below do not fail on null.
        String featureType = sourceData.get("type") == null ? "" : sourceData.get("type").toString();

        Object basicUnit = sourceData.get("basicunit");

        String number = sourceData.get("number") == null ? "" : sourceData.get("number").toString();

        // For type "A", the unit must be present and its map must carry a non-blank "number". The
        // cast means the unit is expected to arrive as a HashMap.
        if ("A".equals(featureType) && (basicUnit == null || StringUtils.isBlank(((HashMap) basicUnit).get("number")))) {
            checkFail = true;
            msgInfo.append(String.format(ResManager.loadKDString("特征类定义“%1$s”的类型为选项类时，基本单位必须指定。", "FeatureTypeEditPlygin_0", "bd-mpdm-formplugin", new Object[0]), number));
        }

        if (checkFail) {
            List<String> msgs = new ArrayList<>(1);
            msgs.add(msgInfo.toString());
            // Cancels this import with the collected message and turns off the after-import event
            // for it.
            e.setCancel(true);
            e.setCancelMessages(0, 0, msgs);
            e.setFireAfterImportData(false);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if ("firstUpdate".equals(callBackId) && evt.getResult() == MessageBoxResult.Yes) {
            // The flag goes to "false" so the nested beforeDoOperation skips the confirmation,
            // then back to "true" so the next run the user starts checks again. Without the reset,
            // later runs would never ask.
            this.getView().getFormShowParameter().setCustomParam("isFirst", "false");
            this.getView().invokeOperation("updateconfig");
            this.getView().getFormShowParameter().setCustomParam("isFirst", "true");
        }
    }



}
