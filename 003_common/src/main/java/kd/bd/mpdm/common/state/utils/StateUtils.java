/*
 * Helps edit state rules by opening picker forms (a given form with parameters, the field picker
 * or the condition form) as modal dialogs whose close callback carries the caller's action id back
 * to the given plugin. It writes the condition JSON returned by the condition form into the
 * current entry row. It also recognises preset rules by their number prefix and resolves a bill's
 * entity type.
 */
package kd.bd.mpdm.common.state.utils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 状态规则编辑：打开字段、按钮、条件选择界面，接收所选条件
 */
public class StateUtils {

    /** 预置状态规则的编码前缀 */
    private static final String PREFAB_PREFIX = "SYS";

    /** 字段选择界面 */
    private static final String FIELD_SELECT_FORM = "mpdm_billfieldselect";

    /** 条件设置界面 */
    private static final String CONDITION_FORM = "mpdm_conditionset";

    /**
     * The prefix check ignores case, so "sys01" counts as preset, and a null number gives false.
     */
    public static boolean isPrefabricatedData(String number) {
        return StringUtils.startsWithIgnoreCase(number, PREFAB_PREFIX);
    }

    /**
     * 单据（实体对象）对应的主实体类型
     */
    public static MainEntityType getMainEntityType(DynamicObject bill) {
        // The bill's number field is used as the entity key passed to the metadata cache.
        return EntityMetadataCache.getDataEntityType(bill.getString("number"));
    }

    /**
     * 以参数打开选择界面，关闭时回调 actionId
     */
    public static void showBillFieldForm(Map<String, String> params, String formId, String actionId, IFormView view, IFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // The entries are copied into the form's own parameter map; the caller's map itself is not
        // kept.
        parameter.getCustomParams().putAll(params);
        show(parameter, actionId, view, plugin);
    }

    /**
     * 以字段树打开字段选择界面，关闭时回调 actionId
     */
    public static void showBillFieldForm(String fieldNodes, String actionId, IFormView view, IFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FIELD_SELECT_FORM);
        parameter.setCustomParam("treenodes", fieldNodes);
        show(parameter, actionId, view, plugin);
    }

    /**
     * 打开条件设置界面，带入已有条件、实体与字段树，关闭时回调 actionId
     */
    public static void showConditionForm(String conditionJson, String entityNumber, String fieldNodes, String actionId,
                                         IFormView view, IFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(CONDITION_FORM);
        parameter.setCustomParam("condition", conditionJson);
        parameter.setCustomParam("entitynumber", entityNumber);
        parameter.setCustomParam("treenodes", fieldNodes);
        show(parameter, actionId, view, plugin);
    }

    private static void show(FormShowParameter parameter, String actionId, IFormView view, IFormPlugin plugin) {
        // Every picker opens as a modal dialog, and the callback pairs the plugin with actionId so
        // its close handler can tell which picker returned.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        view.showForm(parameter);
    }

    /**
     * 条件界面返回的 JSON 存入分录当前行的标签字段，其中的描述（desc）存入描述字段
     */
    public static void receiveCondition(String returnData, String entryKey, String tagField, String descField, IDataModel model) {
        // A null result leaves the model untouched; otherwise the raw JSON goes into tagField and
        // its desc member into descField, both on the entry's current row.
        if (returnData == null) {
            return;
        }
        int row = model.getEntryCurrentRowIndex(entryKey);
        model.setValue(tagField, returnData, row);
        JSONObject condition = JSON.parseObject(returnData);
        model.setValue(descField, condition.getString("desc"), row);
    }
}
