/*
 * Supports the order "modify time" actions. It turns selected tree rows into row-info objects and
 * builds the modal form parameter whose close callback returns to the calling plugin. It then
 * reduces the form's returned time to a string for the operation. The three methods share no
 * state.
 */
package kd.bd.mpdm.business.mftorder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.entity.ModTimeRowInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 工单“修改关闭时间/下达时间/记账日期”：收集选中行、打开修改界面，并把界面返回的时间转为操作参数。
 */
public class MftOrderModTimeUtils {

    /**
     * 选中行（下标从 0 起）的单据与分录信息。
     */
    public static List<ModTimeRowInfo> makeFormRowInfos(DynamicObject order, int[] selectRows) {
        List<ModTimeRowInfo> rowInfos = new ArrayList<>(selectRows.length);
        DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
        for (int row : selectRows) {
            // Indexes outside the entry collection are skipped without error, so the result can be
            // shorter than selectRows.
            if (row < 0 || row >= entrys.size()) {
                continue;
            }
            DynamicObject entry = entrys.get(row);
            ModTimeRowInfo rowInfo = new ModTimeRowInfo();
            rowInfo.setBillId(order.getLong("id"));
            rowInfo.setBillNo(order.getString("billno"));
            rowInfo.setEntryId(entry.getLong("id"));
            rowInfo.setSeq(entry.getInt("seq"));
            // The entity name is taken from the order itself, so the same row info works for any
            // order entity carrying treeentryentity.
            rowInfo.setEntityName(order.getDataEntityType().getName());
            rowInfos.add(rowInfo);
        }
        return rowInfos;
    }

    /**
     * 以模态方式打开修改界面，关闭时回调到插件，回调标识为 actionId。
     */
    public static FormShowParameter modTimeShowForm(String caption, IFormPlugin plugin, String actionId, String formId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCaption(caption);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The method only builds the parameter and does not show anything. When the form closes,
        // the callback reaches the given plugin tagged with actionId.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        return showParameter;
    }

    /**
     * 界面返回的时间（modtime，记账日期界面为 moddate），格式 yyyy-MM-dd HH:mm:ss；未返回时为空串。
     */
    public static String closedCallBackInvokeParams(Map<String, Object> returnData) {
        // modtime wins when both keys are present; moddate is read only when modtime is null.
        Object time = returnData.get("modtime") != null ? returnData.get("modtime") : returnData.get("moddate");
        // A Date is formatted to the second, for example 14:05:09 on some day becomes "yyyy-MM-dd
        // 14:05:09"; any other value falls back to its toString.
        if (time instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) time);
        }
        return time == null ? "" : time.toString();
    }
}
