/*
 * Builds messages that block deleting preset data, either for the rows a user selected in a form
 * entry grid or for a whole document and its entry rows. Both static methods return an empty
 * string when nothing blocks deletion. Otherwise they return one localized line per preset row,
 * each ending in a newline, so callers can simply test the result for emptiness.
 */
package kd.bd.mpdm.business.splitresworkcheck;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

/**
 * 用于校验分录中行数据是否为预置数据，如果存在预置数据，则不允许删除
 *
 */
public class SplitAndResDelValidator {

    /**
     * 删除前校验分录数据
     * @param view 表单视图
     * @param entry 分录标识
     * @param isPreset 分录预置字段标识
     * @return 校验提示信息，无提示时返回空串
     */
    public static String deleteEntryValidator(IFormView view, String entry, String isPreset){
        IDataModel model = view.getModel();
        StringBuilder sb = new StringBuilder();
        // Selected grid indexes are used directly as positions in this collection, so the grid and
        // the model's entry must list rows in the same order.
        DynamicObjectCollection workbenchinfo= (DynamicObjectCollection)model.getDataEntity(true).getDynamicObjectCollection(entry);
        EntryGrid entryGrid = view.getControl(entry);
        int[] selectRows = entryGrid.getSelectRows();
        // With no selection there is nothing to check, so the method returns before any row is
        // read.
        if (selectRows.length == 0){
            return "";
        }
        Arrays.stream(selectRows).mapToObj(workbenchinfo::get)
                .filter(entryEntity -> entryEntity.getBoolean(isPreset))
                .forEach(entryEntity -> {
                    // The message shows a 1-based row number: a preset row at position 2 is
                    // reported as row 3.
                    int rowIndex = workbenchinfo.indexOf(entryEntity);
                    sb.append(String.format(ResManager.loadKDString("当前选择分录第“%1$s”行为预置数据，不允许删除。", "SplitResConfigDelValidator_0", "bd-mpdm-business", new Object[0]), (rowIndex+1))).append('\n');
                });
        return sb.toString();
    }

    /**
     * 单据删除校验-是否含有预置数据，不允许删除
     * @param rowDataEntity 单据数据
     * @param isPreset 单据预置字段标识
     * @param entryIsPreset 分录预置字段标识
     * @param entry 分录标识
     * @return 校验提示信息，无提示时返回空串
     */
    public static String billPresetDelValidate(ExtendedDataEntity rowDataEntity, String isPreset, String entryIsPreset, String entry) {
        DynamicObject splitResConfig = rowDataEntity.getDataEntity();
        if (splitResConfig!=null){
            // The flag is read only if the document's entity has that property, so documents
            // without a header flag skip straight to the entry check.
            boolean check = splitResConfig.containsProperty(isPreset) && splitResConfig.getBoolean(isPreset);
            // A preset header returns at once, so entry rows are not reported in that case.
            if (check){
                return String.format(ResManager.loadKDString("单据“%1$s”为预置数据，不允许删除。", "SplitResConfigDelValidator_1", "bd-mpdm-business", new Object[0]), splitResConfig.getString("number"));
            }
            DynamicObjectCollection segResConfig = splitResConfig
                    .getDynamicObjectCollection(entry);
            // If the document has no such entry, there are no rows to block.
            if (segResConfig == null){
                return "";
            }
            StringBuilder sb = new StringBuilder();
            segResConfig.stream().filter(sentry -> sentry.getBoolean(entryIsPreset))
                    .forEach(entryEntity -> {
                int row = segResConfig.indexOf(entryEntity);
                sb.append(String.format(ResManager.loadKDString("单据“%1$s”的分录第“%2$s”行为预置数据，不允许删除。", "SplitResConfigDelValidator_2", "bd-mpdm-business", new Object[0]), splitResConfig.getString("number"), row+1)).append('\n');
            });
            return sb.toString();
        }
        return "";
    }
}
