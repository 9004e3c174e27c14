/*
 * Static helpers for form plugins: write a field value in init mode and refresh the view, toggle a
 * field's required flag and its empty-value tip, open a modal popup that carries a serialized tree
 * node, resolve entity metadata, and clear business-changed flags on entry rows. Each method acts
 * only on the view, model or object passed in and keeps no state of its own.
 */
package kd.bd.mpdm.common.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class ControlUtil {

    /**
     * Private constructor; the class only holds static methods.
     */
    private ControlUtil() {
    }

    /**
     * 设置控件值
     *
     * @param fv 动态表单对象
     * @param dm 动态表单模型对象
     * @param propertyValueCDDE 数据模型对象
     * @param propertyName 数据模型对象字段名
     * @param oldObject 更新后值
     */
    public static void setOldValue(IFormView fv, IDataModel dm, DynamicObject propertyValueCDDE, String propertyName,
        Object oldObject) {
        // The model and the object are both put into init mode around the write, so the assignment
        // happens as initialization rather than as an ordinary edit. The view is then refreshed
        // for that field so the screen shows the new value.
        dm.beginInit();
        // When the object is null nothing is written, but the view is still refreshed for the
        // field.
        if (propertyValueCDDE != null) {
            propertyValueCDDE.beginInit();
            propertyValueCDDE.set(propertyName, oldObject);
            propertyValueCDDE.endInit();
        }
        dm.endInit();
        fv.updateView(propertyName);
    }

    /**
     * 设置控件值[含默认值，FlexPanel带行号]
     *
     * @param fv 动态表单对象
     * @param dm 动态表单模型对象
     * @param propertyValueCDDE 数据模型对象
     * @param propertyName 数据模型字段名
     * @param oldObject 更新后值
     * @param row 行号
     */
    public static void setOldValue(IFormView fv, IDataModel dm, DynamicObject propertyValueCDDE, String propertyName,
        Object oldObject, int row) {
        dm.beginInit();
        if (propertyValueCDDE != null) {
            propertyValueCDDE.beginInit();
            propertyValueCDDE.set(propertyName, oldObject);
            propertyValueCDDE.endInit();
        }
        dm.endInit();
        // Refreshes only the given row of the field, for entries or flex panels that repeat the
        // field once per row.
        fv.updateView(propertyName, row);
    }

    /**
     * 设置控件必填
     *
     * @param fv 动态表单对象
     * @param controlName 控件标识
     * @param tip 控件为空时提示内容
     * @param isMustInput 是否必填
     */
    @SdkDeprecated
    public static void setControlMustInput(IFormView fv, String controlName, String tip, boolean isMustInput) {
        // Returns quietly when no control has this key. Otherwise the must-input flag is set on
        // the control, and the empty tip is sent to the client as control metadata shaped {item:
        // {emptytip: tip}}.
        FieldEdit fieldEdit = (FieldEdit)fv.getControl(controlName);
        if (fieldEdit == null) {
            return;
        }
        IDataEntityProperty dp = fieldEdit.getProperty();
        FieldProp fieldProp = dp instanceof FieldProp ? (FieldProp)dp : null;
        BasedataProp basedataProp = dp instanceof BasedataProp ? (BasedataProp)dp : null;
        Map itemMap = new HashMap();
        Map ctlMap = new HashMap();
        fieldEdit.setMustInput(isMustInput);
        itemMap.put("emptytip", tip);
        ctlMap.put("item", itemMap);
        fv.updateControlMetadata(controlName, ctlMap);
    }

    /**
     * 设置控件必填[含默认值，FlexPanel带行号]
     *
     * @param fv 动态表单对象
     * @param controlName 控件标识
     * @param tip 控件值未空时提示误
     * @param isMustInput 是否必填
     * @param index 行号
     */
    public static void setControlMustInput(IFormView fv, String controlName, String tip, boolean isMustInput,
        int index) {
        // Looks the control up in the flex panel at the given index, while the metadata update
        // below is addressed by the control key alone.
        FieldEdit fieldEdit = (FieldEdit)fv.getFlexControl(controlName, index);
        if (fieldEdit == null) {
            return;
        }
        IDataEntityProperty dp = fieldEdit.getProperty();
        FieldProp fieldProp = dp instanceof FieldProp ? (FieldProp)dp : null;
        BasedataProp basedataProp = dp instanceof BasedataProp ? (BasedataProp)dp : null;
        Map itemMap = new HashMap();
        Map ctlMap = new HashMap();
        fieldEdit.setMustInput(isMustInput);
        itemMap.put("emptytip", tip);
        ctlMap.put("item", itemMap);
        fv.updateControlMetadata(controlName, ctlMap);
    }

    /**
     * 显示取单据体字段弹窗
     *
     * @param entityNode 单据体节点对象
     * @param formId 弹窗动态标识
     * @param customParmsName 弹窗对象参数名
     * @param callbackKey 弹窗回调标识
     * @param fv 动态表单对象
     * @param plugin 动态表单插件
     */
    public static void showEntityFieldForm(TreeNode entityNode, String formId, String customParmsName,
        String callbackKey,
        IFormView fv, IFormPlugin plugin) {
        // The tree node travels to the popup as JSON under customParmsName. The popup's close
        // result comes back to the plugin's close callback tagged with callbackKey, so the plugin
        // can tell this popup apart from others.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        String nodesJson = SerializationUtils.toJsonString(entityNode);
        showParameter.getCustomParams().put(customParmsName, nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, callbackKey));
        // 以模态方式打开，使当前界面不可操作，避免误操作
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 打开界面
        fv.showForm(showParameter);
    }

    /**
     * Returns null for a null entity. Otherwise the metadata service is asked for the type named
     * by the entity's primary-key value as text, so the object passed in must carry an entity key
     * as its primary key.
     */
    public static MainEntityType getMainEntityType(DynamicObject entity) {
        MainEntityType dataEntityType = null;
        if (entity != null) {
            Object billentityPkValue = entity.getPkValue();
            dataEntityType =
                    MetadataServiceHelper.getDataEntityType(billentityPkValue.toString());
            return dataEntityType;
        }
        return dataEntityType;
    }

    /**
     * 清理局部数据集中的非法bizChanged标记，忽略指定属性值变化<br>
     * 批量单据体赋值时使用，避免数据集中BIZCHANGED标记出错，可能导致重复计算或更新失败<br>
     *
     * @param dataEntity 单据数据集
     * @param entryKey 单据体标识
     * @param entryProperties 需要清理的单据体字段
     */
    public static void setEntryFieldBizChanged(DynamicObject dataEntity,
        String entryKey, List<String> entryProperties) {

        // Missing data, a blank entry key or a null name list leave everything unchanged. An empty
        // list passes this check, but the loops below then clear nothing.
        if (dataEntity == null
            || StringUtils.isEmpty(entryKey)
            || entryProperties == null) {
            return;
        }

        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection(entryKey);
        if (entryEntity == null || entryEntity.isEmpty()) {
            return;
        }

        // For each row, each listed field found in the row's type has its bizChanged bit cleared
        // by ordinal, and names the row type lacks are skipped. Example: for ["qty", "material"]
        // where material is a basedata field, the bits for qty, material and material_id are
        // cleared.
        for (DynamicObject dy : entryEntity) {
            IDataEntityType dt = dy.getDataEntityType();
            DataEntityPropertyCollection properties = dt.getProperties();
            for (String name : entryProperties) {
                IDataEntityProperty property = properties.get(name);
                if (property != null) {
                    int ordinal = property.getOrdinal();
                    dy.getDataEntityState().setBizChanged(ordinal, false);
                    if (property instanceof BasedataProp) {
                        // 基础资料类型，额外再处理下id字段
                        property = properties.get(name + "_id");
                        Optional.ofNullable(property)
                            .ifPresent(p -> dy.getDataEntityState().setBizChanged(p.getOrdinal(), false));
                    }
                }
            }
        }
    }

}
