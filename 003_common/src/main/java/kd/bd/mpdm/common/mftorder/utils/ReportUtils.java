/*
 * Shared helpers for reports. They pick the user's default organization from permission results,
 * and reshape DataSets with map or filter steps whose new RowMeta is built first and reused for
 * every row. They also compute day and month boundaries and switch a field's enabled state on a
 * form view.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.time.DateUtils;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 报表公共处理：缺省与有权组织、结果集字段转换、辅助属性名称、漏斗过滤、日期范围、字段可用性
 */
public class ReportUtils {

    /** 生产组织视图 */
    private static final String ORG_VIEW = "04";

    /** 查询权限项 */
    private static final String PERM_ITEM_QUERY = "47150e89000000ac";

    /**
     * 当前用户在报表上有查询权限的生产组织
     */
    public static HasPermOrgResult getAllPermOrgs(String appId, String entityNumber) {
        // Passes the current user ID together with the fixed organization view and permission item
        // constants to the permission service.
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), ORG_VIEW, appId, entityNumber,
                PERM_ITEM_QUERY);
    }

    /**
     * 缺省组织：当前组织有权限时取当前组织，否则取第一个有权组织，都没有时为0
     */
    public static Long getDefaultHeadOrg(String appId, String entityNumber) {
        long orgId = RequestContext.get().getOrgId();
        HasPermOrgResult result = getAllPermOrgs(appId, entityNumber);
        List<Long> permOrgs = result.getHasPermOrgs();
        // Holding all-organization permission returns the current organization even when the
        // returned list does not name it.
        if (result.hasAllOrgPerm() || permOrgs.contains(orgId)) {
            return orgId;
        }
        // Current organization 10 with permitted [20, 30] returns 20; an empty list returns 0.
        return permOrgs.isEmpty() ? 0L : permOrgs.get(0);
    }

    /**
     * A DataSet expression that reads the field as 0 where it is null, e.g. for a sum over columns
     * filled by a left join.
     */
    public static String nvlZero(String field) {
        // The field text is inserted twice, so pass a plain column name or an expression that
        // stands alone inside the case.
        return "(case when " + field + " is null then 0 else " + field + " end)";
    }

    /**
     * 把指定的整数字段转为文本字段（行号等以文本显示）
     */
    public static DataSet fieldTypeIntToString(DataSet dataSet, String[] fields) {
        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] resultFields = rowMeta.getFields();
        for (int i = 0; i < resultFields.length; i++) {
            // Only the listed names are retyped; other columns keep their type and position.
            if (ArrayUtils.contains(fields, resultFields[i].getName())) {
                resultFields[i] = new Field(resultFields[i].getName(), DataType.StringType);
            }
        }
        RowMeta resultMeta = new RowMeta(resultFields);
        return dataSet.map(new MapFunction() {
            private static final long serialVersionUID = 1L;

            @Override
            public Object[] map(Row row) {
                // Positions match one to one, because the meta was only retyped and never gained
                // or lost columns.
                Object[] values = new Object[resultFields.length];
                for (int i = 0; i < values.length; i++) {
                    Object value = row.get(i);
                    // Only retyped columns are converted, so 3 becomes "3", and null stays null.
                    values[i] = value != null && resultFields[i].getDataType() == DataType.StringType ? value.toString() : value;
                }
                return values;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return resultMeta;
            }
        });
    }

    /**
     * 按辅助属性ID字段加上（或填写）辅助属性名称字段
     */
    public static DataSet joinAuxProperty(DataSet dataSet, String auxIdField, String auxNameField) {
        Set<Long> auxIds = new HashSet<>(16);
        // Scans a copy so that the original DataSet is still unread when it is mapped below.
        for (Row row : dataSet.copy()) {
            Long auxId = row.getLong(auxIdField);
            // Null and zero IDs are left out, so they never reach the name service.
            if (auxId != null && auxId != 0L) {
                auxIds.add(auxId);
            }
        }
        // Skips the service call when no row has an ID.
        Map<Long, String> auxNames = auxIds.isEmpty() ? new HashMap<>(0) : AuxPropertyHelperUtils.getAuxPropertyStringByIds(auxIds);
        RowMeta rowMeta = dataSet.getRowMeta();
        int nameIndex = rowMeta.getFieldIndex(auxNameField, false);
        Field[] fields = rowMeta.getFields();
        // An existing name column is overwritten in place; otherwise a new text column is appended
        // at the end.
        Field[] resultFields = nameIndex >= 0 ? fields : ArrayUtils.add(fields, new Field(auxNameField, DataType.StringType));
        int targetIndex = nameIndex >= 0 ? nameIndex : fields.length;
        int idIndex = rowMeta.getFieldIndex(auxIdField);
        RowMeta resultMeta = new RowMeta(resultFields);
        return dataSet.map(new MapFunction() {
            private static final long serialVersionUID = 1L;

            @Override
            public Object[] map(Row row) {
                Object[] values = new Object[resultFields.length];
                // Source columns are copied by position, leaving the appended slot, if any, to be
                // filled below.
                for (int i = 0; i < fields.length; i++) {
                    values[i] = row.get(i);
                }
                Long auxId = row.getLong(idIndex);
                // IDs the service did not return, and zero IDs, get a null name.
                values[targetIndex] = auxId == null ? null : auxNames.get(auxId);
                return values;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return resultMeta;
            }
        });
    }

    /**
     * 漏斗过滤：过滤条件中与结果集字段同名且有值的项，只保留取值相等的行（多选值",A,B,"取其中之一）
     */
    public static DataSet funnelFilter(DataSet dataSet, FilterInfo filter, String formId) {
        RowMeta rowMeta = dataSet.getRowMeta();
        Map<Integer, String> conditions = new HashMap<>(4);
        for (Map.Entry<String, Object> item : filter.getItems().entrySet()) {
            int index = rowMeta.getFieldIndex(item.getKey(), false);
            Object value = item.getValue();
            // A reference value is compared by its primary key.
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            // Items that are not a column of the DataSet, or that have a null or empty value, add
            // no condition.
            if (index >= 0 && value != null && !value.toString().isEmpty()) {
                conditions.put(index, value.toString());
            }
        }
        // With no usable condition the same DataSet is returned unfiltered.
        if (conditions.isEmpty()) {
            return dataSet;
        }
        return dataSet.filter(row -> {
            for (Map.Entry<Integer, String> condition : conditions.entrySet()) {
                Object value = row.get(condition.getKey());
                String wanted = condition.getValue();
                // Wanted ",A,B," with value "B" matches because the text contains ",B,", while "C"
                // does not. A lone "," has length 1, so it is compared exactly.
                boolean multi = wanted.length() > 1 && wanted.startsWith(",") && wanted.endsWith(",");
                // A null column value never matches, and every condition must match for the row to
                // be kept.
                if (value == null || !(multi ? wanted.contains("," + value + ",") : wanted.equals(value.toString()))) {
                    return false;
                }
            }
            return true;
        });
    }

    /** 当天零点 */
    public static Date getBeginTime(Date date) {
        return DateUtils.truncate(date, Calendar.DATE);
    }

    /** 当天最后一毫秒 */
    public static Date getEndTime(Date date) {
        // The start of the next day minus one millisecond gives 23:59:59.999 of the given day, in
        // the default time zone.
        return new Date(DateUtils.addDays(DateUtils.truncate(date, Calendar.DATE), 1).getTime() - 1);
    }

    public static Date firstDayOfTheMonth() {
        // Based on the current time and the default time zone.
        return DateUtils.truncate(new Date(), Calendar.MONTH);
    }

    public static Date lastDayOfTheMonth() {
        // One month after the first day, minus one day, gives the last day at midnight, not at its
        // end.
        return DateUtils.addDays(DateUtils.addMonths(firstDayOfTheMonth(), 1), -1);
    }

    public static void setFieldEnable(IFormView view, boolean enable, String field) {
        view.setEnable(enable, field);
    }
}
