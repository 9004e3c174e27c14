/*
 * Drives a state-rule edit form in which clicking a registered field opens a picker dialog, and
 * closedCallBack writes each dialog's result back by matching its action id against the field
 * keys. The field trees shown in the pickers are built by StateHelper from the main entity type of
 * the selected entity and passed to StateUtils dialogs as JSON. The "mm" and "bc" entry grids
 * share the same helpers, each with its own entry, entity and target keys. When the entity on an
 * entry row changes, the cells that depended on it in that row are cleared, so no stale field path
 * or filter is left behind. After binding, preset records get fixed description texts, and empty
 * operation-object value cells are filled from the operation-object cell.
 */
package kd.bd.mpdm.formplugin.state;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.business.state.helper.StateHelper;
import kd.bd.mpdm.common.state.enums.ControlTypeEnum;
import kd.bd.mpdm.common.state.utils.StateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.ButtonAp;

/**
 * 状态设置编辑界面
 */
public class StateRuleEdit extends AbstractFormPlugin {

    /**
     * Every key that click() dispatches on must be registered here. A control left out of this
     * list never raises click().
     */
    @Override
    public void initialize() {
        super.initialize();
        // 单据字段
        addClickListeners(new String[]{"billfielddesc", "matchattribute", "conditionalfilterdesc",
                "calculationformuladesc", "bcmatchattribute", "bcconditionalfilterdesc", "bcoperationobject","bcoperationobjectval","parameter", "bcmethod"});
    }

    /**
     * After each write the changed flag is reset, so the defaults filled in here do not mark a
     * freshly loaded record as modified.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 是否为预置数据
        String number = (String) this.getModel().getValue("number");
        // For a number that StateUtils treats as preset data, this overwrites the bill field
        // description and the calculation formula text of mm row 0 with fixed localized strings.
        // Only row 0 is written.
        if (StateUtils.isPrefabricatedData(number)) {
            this.getModel().setValue("billfielddesc", ResManager.loadKDString("项目状态", "StateRuleEdit_5", "bd-mpdm-formplugin", new Object[]{}));
            this.getModel().setValue("calculationformuladesc", ResManager.loadKDString("“数据状态”等于“已审核”，“使用状态”等于“可用”且“项目状态名称”为“通过”或“财务关闭”。", "StateRuleEdit_6", "bd-mpdm-formplugin", new Object[]{}), 0);
            this.getModel().setDataChanged(false);
        }

        // For an empty bc grid the method returns here, which also skips the loop below.
        int size = this.getModel().getEntryRowCount("bcentryentity");
        if (size == 0){
            return;
        }
        // Any row whose operation-object value is null or "" gets a copy of that row's operation
        // object, so the cell never shows blank when an operation object is set.
        for (int i = 0; i < size; i++) {
            String bcoperationobjectval = (String) this.getModel().getValue("bcoperationobjectval", i);
            if (bcoperationobjectval == null || bcoperationobjectval.isEmpty()) {
                this.getModel().setValue("bcoperationobjectval",getModel().getValue("bcoperationobject",i),i);
                this.getModel().setDataChanged(false);
            }
        }
    }

    /**
     * Dispatches on the control key without regard to case. Each target key passed to a helper
     * matches a case in closedCallBack, so the dialog's result lands back in the same field.
     */
    @Override
    public void click(EventObject e) {
        super.click(e);
        Control srcCtrl = (Control) e.getSource();
        if (srcCtrl.getKey().equalsIgnoreCase("billfielddesc")) {
            billFieldClick();
        } else if (srcCtrl.getKey().equalsIgnoreCase("matchattribute")) {
            matchAttributeClick("mmentryentity", "mmbill", "matchattribute");
        } else if (srcCtrl.getKey().equalsIgnoreCase("conditionalfilterdesc")) {
            conditional("mmentryentity", "mmbill", "conditionalfilterdesc", "conditionalfilter_tag");
        } else if (srcCtrl.getKey().equalsIgnoreCase("calculationformuladesc")) {
            conditional("mmentryentity", "mmbill", "calculationformuladesc", "calculationformula_tag");
        } else if (srcCtrl.getKey().equalsIgnoreCase("bcmatchattribute")) {
            matchAttributeClick("bcentryentity", "bcbill", "bcmatchattribute");
        } else if (srcCtrl.getKey().equalsIgnoreCase("bcconditionalfilterdesc")) {
            conditional("bcentryentity", "bcbill", "bcconditionalfilterdesc", "bcconditionalfilter_tag");
        } else if (srcCtrl.getKey().equalsIgnoreCase("bcoperationobject") || srcCtrl.getKey().equalsIgnoreCase("bcoperationobjectval")) {
            bcOperationObjectClick();
        } else if (srcCtrl.getKey().equalsIgnoreCase("bcmethod")) {
            bcParameterClick();
        }else if(srcCtrl.getKey().equalsIgnoreCase("parameter")){
            btParameterClick();
        }
    }

    /**
     * Opens the mpdm_parameter dialog seeded with the current bc row's bcmethod value under the
     * key "parameter". closedCallBack writes any non-null result back to bcmethod on the bc row
     * that is current when the dialog closes.
     */
    private void bcParameterClick() {
        int row = this.getModel().getEntryCurrentRowIndex("bcentryentity");
        String BtParameterDy = (String) this.getModel().getValue("bcmethod", row);
        Map<String, String> parameter = new HashMap<>(8);
        parameter.put("parameter", BtParameterDy);
        StateUtils.showBillFieldForm(
                parameter,
                "mpdm_parameter",
                "bcmethod",
                this.getView(), this);
    }

    /**
     * Works like bcParameterClick but reads and fills the "parameter" column of the current
     * btentryentity row.
     */
    private void btParameterClick() {
        int row = this.getModel().getEntryCurrentRowIndex("btentryentity");
        String BtParameterDy = (String) this.getModel().getValue("parameter", row);
        Map<String, String> parameter = new HashMap<>(8);
        parameter.put("parameter", BtParameterDy);
        StateUtils.showBillFieldForm(
                parameter,
                "mpdm_parameter",
                "parameter",
                this.getView(), this);
    }

    /**
     * Ignores null arguments and properties with a blank name. Each entry in the change set is
     * then handled on its own row, because one event can carry changes to several rows.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (e == null) {
            return;
        }
        super.propertyChanged(e);
        IDataEntityProperty dataEntityProperty = e.getProperty();
        String propertyName = dataEntityProperty == null ? null : dataEntityProperty.getName();
        if (StringUtils.isBlank(propertyName)) {
            return;
        }
        ChangeData[] changeDatas = e.getChangeSet();
        for (ChangeData changeData : changeDatas) {
            propertyChanged(changeData, propertyName);
        }
    }

    /**
     * Changes whose old and new values have the same text, ignoring case, are dropped, so "ABC" to
     * "abc" does nothing. A change to or from null always passes. The row index is forwarded so
     * the clearing stays within the changed row.
     */
    private void propertyChanged(ChangeData changeData, String propertyName) {
        Object oldObject = changeData.getOldValue();
        Object newObject = changeData.getNewValue();
        DynamicObject dataEntity = changeData.getDataEntity();
        // 相等时不处理
        if (oldObject != null && newObject != null && oldObject.toString().equalsIgnoreCase(newObject.toString())) {
            return;
        }
        int rowIndex = changeData.getRowIndex();
        if (StringUtils.equalsIgnoreCase(propertyName, "mmbill")) {
            mmBillChange(oldObject, newObject, dataEntity, rowIndex);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "conditionalfilterdesc")) {
            conditionalFilterChange(oldObject, newObject, dataEntity, rowIndex);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "calculationformuladesc")) {
            calculationFormulaChange(oldObject, newObject, dataEntity, rowIndex);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "bcbill")) {
            bcBillChange(oldObject, newObject, dataEntity, rowIndex);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "bcconditionalfilterdesc")) {
            bcConditionalFilterChange(oldObject, newObject, dataEntity, rowIndex);
        } else if(StringUtils.equalsIgnoreCase(propertyName, "bccontroltype")){
            bcControlTypeChange(oldObject, newObject, dataEntity, rowIndex);
        }
    }

    /**
     * Which operation object is valid depends on the control type (a button or a field, see
     * bcOperationObjectClick), so both operation-object cells on the row are cleared. The
     * reference test is true unless both values are null, because equal text has already been
     * filtered out.
     */
    private void bcControlTypeChange(Object oldObject, Object newObject, DynamicObject dataEntity, int rowIndex) {
        if (oldObject != newObject) {
            getModel().setValue("bcoperationobject", null, rowIndex);
            getModel().setValue("bcoperationobjectval", null, rowIndex);
        }
    }

    /**
     * An emptied filter description also clears its tag, which conditional() reads as the stored
     * condition JSON, so the editor does not reopen with the old condition.
     */
    private void bcConditionalFilterChange(Object oldObject, Object newObject, DynamicObject dataEntity, int rowIndex) {
        if (newObject == null || newObject.toString().length() == 0) {
            getModel().setValue("bcconditionalfilter_tag", null, rowIndex);
        }
    }

    /**
     * Field paths, filters and operation objects picked on the old bc entity do not fit the new
     * one, so all five dependent cells on that row are reset. Clearing bcconditionalfilterdesc
     * also fires bcConditionalFilterChange, which nulls the tag a second time.
     */
    private void bcBillChange(Object oldObject, Object newObject, DynamicObject dataEntity, int rowIndex) {
        if (oldObject != newObject) {
            getModel().setValue("bcmatchattribute", null, rowIndex);
            getModel().setValue("bcconditionalfilterdesc", null, rowIndex);
            getModel().setValue("bcconditionalfilter_tag", null, rowIndex);
            getModel().setValue("bcoperationobject", null, rowIndex);
            getModel().setValue("bcoperationobjectval", null, rowIndex);
        }
    }

    /**
     * A blank formula description also clears calculationformula_tag, mirroring
     * conditionalFilterChange.
     */
    private void calculationFormulaChange(Object oldObject, Object newObject, DynamicObject dataEntity, int rowIndex) {
        if (newObject == null || newObject.toString().length() == 0) {
            getModel().setValue("calculationformula_tag", null, rowIndex);
        }
    }

    /**
     * A blank filter description also clears conditionalfilter_tag, so the next edit starts from
     * an empty condition.
     */
    private void conditionalFilterChange(Object oldObject, Object newObject, DynamicObject dataEntity, int rowIndex) {
        if (newObject == null || newObject.toString().length() == 0) {
            getModel().setValue("conditionalfilter_tag", null, rowIndex);
        }
    }

    /**
     * This is the mm counterpart of bcBillChange. The reference test is false only when both
     * values are null.
     */
    private void mmBillChange(Object oldObject, Object newObject, DynamicObject dataEntity, int rowIndex) {
        // 不相等时
        if (oldObject != newObject) {
            getModel().setValue("matchattribute", null, rowIndex);
            getModel().setValue("conditionalfilterdesc", null, rowIndex);
            getModel().setValue("conditionalfilter_tag", null, rowIndex);
            getModel().setValue("calculationformuladesc", null, rowIndex);
            getModel().setValue("calculationformula_tag", null, rowIndex);
        }
    }

    /**
     * Requires an entity on the current bc row and otherwise shows a tip. bccontroltype is read
     * without a row index. A function-operation type lists the entity form's buttons, a
     * field-modification type reuses the field tree picker aimed at bcoperationobject, and any
     * other type opens nothing.
     */
    private void bcOperationObjectClick() {
        int row = this.getModel().getEntryCurrentRowIndex("bcentryentity");
        DynamicObject mmBillDy = (DynamicObject) this.getModel().getValue("bcbill", row);
        if (mmBillDy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("实体不能为空，请先选择实体。", "StateRuleEdit_2", "bd-mpdm-formplugin", new Object[]{}));
            return;
        }
        String bccontroltype = (String) this.getModel().getValue("bccontroltype");
        // 若控制类型为功能操作，列出单据的按钮
        if (ControlTypeEnum.FUNCTION_OPERATION.getValue().equals(bccontroltype)) {
            // The form metadata id is looked up by the entity's number, and the runtime metadata
            // for that id is then read.
            String id = MetadataDao.getIdByNumber(mmBillDy.getString("number"), MetaCategory.Form);
            FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
            List<ControlAp<?>> items = formMeta.getItems();
            Map<String, String> buttons = new HashMap<>(16);
            // Collects button key to localized name, then adds each button's dropdown items under
            // their own keys. The HashMap keeps no order, and a repeated key keeps the last value
            // put, so a dropdown item whose key equals a button's key replaces the button's name
            // with the item's title.
            for (ControlAp<?> item : items) {
                // 若ControlAp为ButtonAp
                if (item instanceof ButtonAp) {
                    String key = item.getKey();
                    String name = item.getName().getLocaleValue();
                    buttons.put(key, name);
                    // 存在可折叠按钮
                    List<DropdownItem> list = ((ButtonAp) item).getDropdownItems();
                    if(list == null || list.isEmpty()){
                        continue;
                    }
                    for (DropdownItem dropdownItem : list) {
                        buttons.put(dropdownItem.getKey(), dropdownItem.getTitle().toString());
                    }
                }
            }
            // closedCallBack accepts either a Map result carrying "key" and "value", or a plain
            // value.
            StateUtils.showBillFieldForm(buttons, "mpdm_billbuttonselect", "bcoperationobject", this.getView(), this);
        } else if (ControlTypeEnum.FIELD_MODIFICATION.getValue().equals(bccontroltype)) {
            matchAttributeClick("bcentryentity", "bcbill", "bcoperationobject");
        }
    }

    /**
     * Opens the condition editor for the entity on the current row of the given grid. It passes
     * the stored condition JSON, the entity number and a field tree that includes the primary key.
     * Unlike matchAttributeClick, it leaves setOnlyPhysicsField at its default.
     */
    private void conditional(String entryentity, String bill, String conditionalDesc, String conditional) {
        // 实体
        int row = this.getModel().getEntryCurrentRowIndex(entryentity);
        DynamicObject mmBillDy = (DynamicObject) this.getModel().getValue(bill, row);
        if (mmBillDy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("实体不能为空，请先选择实体。", "StateRuleEdit_2", "bd-mpdm-formplugin", new Object[]{}));
            return;
        }
        // The tag is read without a row index.
        String conditionalFilterJson = (String) this.getModel().getValue(conditional);
        // 获得单据平台主实体类型
        MainEntityType billMainType = StateUtils.getMainEntityType(mmBillDy);
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(billMainType);
        parameter.setIncludePKField(true);
        String entityNumber = mmBillDy.getString("number");
        TreeNode billTreeNode = StateHelper.buildCalTreeNodes(parameter);
        String fieldNodes = SerializationUtils.toJsonString(billTreeNode);
        StateUtils.showConditionForm(conditionalFilterJson, entityNumber, fieldNodes, conditionalDesc, this.getView(), this);
    }

    /**
     * Unlike conditional and bcOperationObjectClick, this returns silently when the current row
     * has no entity. The tree it builds includes the primary key and non-physical fields, and the
     * target key passed in becomes the field that closedCallBack fills.
     */
    private void matchAttributeClick(String entryentity, String bill, String matchattribute) {
        // 实体
        int row = this.getModel().getEntryCurrentRowIndex(entryentity);
        DynamicObject mmBillDy = (DynamicObject) this.getModel().getValue(bill, row);
        if (mmBillDy == null) {
            return;
        }
        // 获得单据平台主实体类型
        MainEntityType billMainType = StateUtils.getMainEntityType(mmBillDy);
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(billMainType);
        parameter.setIncludePKField(true);
        parameter.setOnlyPhysicsField(false);
        TreeNode billTreeNode = StateHelper.buildCalTreeNodes(parameter);
        String fieldNodes = SerializationUtils.toJsonString(billTreeNode);
        StateUtils.showBillFieldForm(
                fieldNodes,
                matchattribute,
                this.getView(), this);
    }

    /**
     * Builds the same kind of tree as matchAttributeClick, but from the head-level "bill" entity,
     * and shows a tip when no entity is set. The chosen value is stored in both billfielddesc and
     * billfield.
     */
    private void billFieldClick() {

        DynamicObject billDy = (DynamicObject) this.getModel().getValue("bill");
        if (billDy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("目标实体不能为空，请先选择目标实体",
                    "StateRuleEdit_1", "bd-mpdm-formplugin", new Object[]{}));
            return;
        }
        // 获得单据平台主实体类型
        MainEntityType billMainType = StateUtils.getMainEntityType(billDy);
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(billMainType);
        // 是否单据主键
        parameter.setIncludePKField(true);
        parameter.setOnlyPhysicsField(false);
        TreeNode billTreeNode = StateHelper.buildCalTreeNodes(parameter);
        String fieldNodes = SerializationUtils.toJsonString(billTreeNode);
        StateUtils.showBillFieldForm(
                fieldNodes,
                "billfielddesc",
                this.getView(), this);
    }

    /**
     * Entry fields are written to whichever grid row is current when the dialog closes. A null
     * result is still written for billfielddesc and the match-attribute cases, clearing those
     * fields. The operation-object, bcmethod and parameter cases skip null.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        switch (actionId) {
            case "billfielddesc":
                this.getModel().setValue("billfielddesc", returnData);
                this.getModel().setValue("billfield", returnData);
                break;
            case "matchattribute":
                int row = this.getModel().getEntryCurrentRowIndex("mmentryentity");
                this.getModel().setValue("matchattribute", returnData, row);
                break;
            case "conditionalfilterdesc":
                // The returned string is handed to StateUtils.receiveCondition together with the
                // mm grid, tag and description keys.
                StateUtils.receiveCondition((String) e.getReturnData(), "mmentryentity", "conditionalfilter_tag", "conditionalfilterdesc", this.getModel());
                break;
            case "calculationformuladesc":
                StateUtils.receiveCondition((String) e.getReturnData(), "mmentryentity", "calculationformula_tag", "calculationformuladesc", this.getModel());
                break;
            case "bcmatchattribute":
                row = this.getModel().getEntryCurrentRowIndex("bcentryentity");
                this.getModel().setValue("bcmatchattribute", returnData, row);
                break;
            case "bcconditionalfilterdesc":
                StateUtils.receiveCondition((String) e.getReturnData(), "bcentryentity", "bcconditionalfilter_tag", "bcconditionalfilterdesc", this.getModel());
                break;
            // The empty statement falls through, so both operation-object actions share the
            // handling below.
            case "bcoperationobject": ;
            case "bcoperationobjectval":
                row = this.getModel().getEntryCurrentRowIndex("bcentryentity");
                if (returnData != null) {
                    // A Map result, such as one from the button picker, fills both cells from its
                    // "key" and "value" entries. Any other result sets only bcoperationobject, and
                    // afterBindData fills the blank value cell from it on the next bind.
                    if (returnData instanceof Map) {
                        Map<Object, Object> map = (Map<Object, Object>) returnData;
                        this.getModel().setValue("bcoperationobject", map.get("key"), row);
                        this.getModel().setValue("bcoperationobjectval", map.get("value"), row);
                    } else {
                        this.getModel().setValue("bcoperationobject", returnData, row);
                    }
                }
                break;
            case "bcmethod":
                if(returnData != null){
                    row = this.getModel().getEntryCurrentRowIndex("bcentryentity");
                    this.getModel().setValue("bcmethod", returnData, row);
                }
                break;
            case "parameter":
                if(returnData != null){
                    row = this.getModel().getEntryCurrentRowIndex("btentryentity");
                    this.getModel().setValue("parameter", returnData, row);
                }
                break;
        }
    }

}
