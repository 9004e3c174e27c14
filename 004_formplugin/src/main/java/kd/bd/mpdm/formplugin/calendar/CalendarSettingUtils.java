/*
 * Static helpers for the calendar setting screens, built around a tree of org, workshop and
 * workcenter nodes and the calendar set records attached to them. Node type "A", "B" or "C" picks
 * which id field (org, workshop, workcenter) a query or key uses, and the same "type + id" string
 * key is built both from tree rows and from calendar set rows so the two can be matched. Other
 * helpers load workshops, workcenters, calendars and sets by id, turn a year into its first and
 * last instants, and flatten an OperationResult into one error text. The class keeps no state
 * besides its logger, so the methods can be called in any order.
 */
package kd.bd.mpdm.formplugin.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bd.mpdm.business.calendar.SyncOrgDataToTreeBusiness;
import kd.bd.mpdm.common.query.helper.OrgQueryHelper;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalendarSettingUtils {

    private static final Log log = LogFactory.getLog(CalendarSettingUtils.class);

    /**
     * Delegates to SyncOrgDataToTreeBusiness, creating a new instance per call.
     */
    public static DynamicObjectCollection getOrgDatas(String appid) {
        SyncOrgDataToTreeBusiness imp = new SyncOrgDataToTreeBusiness();
        return imp.getOrgDatas(appid);
    }

    /**
     * Only null and the zero-length string count as blank; a string of spaces does not.
     */
    public static boolean isBlank(String s) {
        return s == null || "".equals(s);
    }

    /**
     * The key is the node type followed by the id from the field that type selects, e.g. type "B"
     * with workshop 42 gives "B42"; a null row gives "".
     */
    public static String getIdKeysByOrgData(DynamicObject orgData) {
        if (orgData == null) {
            return "";
        }
        return buildKeys(getOrgType(orgData), orgData.getLong("org"), orgData.getLong("workshop"),
            orgData.getLong("workcenter"));
    }

    public static String getOrgType(DynamicObject orgData) {
        if (orgData == null) {
            return "";
        }
        return orgData.getString("type");
    }

    /**
     * Rows are keyed by their "id" value; if two rows share an id, the later one wins.
     */
    public static Map<Long, DynamicObject> buildKeyMap(DynamicObjectCollection orgDatas) {
        Map<Long, DynamicObject> maps = new HashMap<>(orgDatas.size());
        for (DynamicObject orgData : orgDatas) {
            maps.put(orgData.getLong("id"), orgData);
        }
        return maps;
    }

    /**
     * Zero is treated the same as null, so 0 works as "no id" for callers of this class.
     */
    public static boolean isNullLong(Long data) {
        return data == null || data.equals(0L);
    }

    public static DynamicObject getOrg(Long id) {
        return OrgQueryHelper.getDataCacheByID(id);

    }

    public static DynamicObject getWorkCenter(Long id) {
        return BusinessDataServiceHelper.loadSingleFromCache("mpdm_workcentre",
            new QFilter[] {new QFilter("id", "=", id)});
    }

    public static DynamicObject getWorkShop(Long id) {
        return BusinessDataServiceHelper.loadSingleFromCache("mpdm_workshopsetup", getWorkShopSelectProperties(),
            new QFilter[] {new QFilter("id", "=", id)});
    }

    /**
     * Aliases workshoporgnumber and workshoporgname let callers read the workshop org's number and
     * name without loading the org itself.
     */
    private static String getWorkShopSelectProperties() {
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",createorg");
        sb.append(",workshoporg");
        sb.append(",workshoporg.number workshoporgnumber");
        sb.append(",workshoporg.name workshoporgname");
        sb.append(",number");
        sb.append(",name");
        sb.append(",classsystem");
        sb.append(",classsystem.number");
        return sb.toString();
    }

    /**
     * Returns 0 rather than null when no object is given; the cast assumes the primary key is a
     * Long.
     */
    public static Long getDynamicObjectId(DynamicObject dy) {
        Long id = 0L;
        if (dy != null) {
            id = (Long)dy.getPkValue();
        }
        return id;
    }

    /**
     * nodeId must not be null, since equals is called on it; -1 and 0 return 0 without querying.
     */
    public static Long getCalendarSetId(Long nodeId, String type) {
        if (nodeId.equals(-1L) || nodeId.equals(0L)) {
            return 0L;
        }

        // "A" maps to org, "B" to workshop, and any other type, null included, to workcenter.
        String queryField = "A".equals(type) ? "org" : ("B".equals(type) ? "workshop" : "workcenter");
        QFilter qfilter = new QFilter("objecttype", "=", type);
        qfilter.and(new QFilter(queryField, "=", nodeId));
        DynamicObject set = QueryServiceHelper.queryOne("mpdm_calendarset", "id", new QFilter[] {qfilter});
        // 0 means no calendar set exists for this node.
        return set == null ? 0L : set.getLong("id");
    }

    /**
     * 获取当前年份
     */
    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public static DynamicObject getCalendarData(Long id, String selectProperties) {
        // A null or 0 id returns null without touching the cache.
        if (CalendarSettingUtils.isNullLong(id)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(id, "mpdm_calendar", selectProperties);
    }

    public static DynamicObject getCalendarData(QFilter qf, String selectProperties) {
        return BusinessDataServiceHelper.loadSingleFromCache("mpdm_calendar", selectProperties, new QFilter[] {qf});
    }

    /**
     * 判断是否是一个纯数字
     */
    public static boolean isDiagitObject(Object data) {
        // Input that is not a String, null included, yields true; the pattern allows zero digits,
        // so "" is also true, while "123" is true and "12a" false.
        String yearValueStr = "";
        String pattern = "^[0-9]*$";
        boolean patternFlag = true;
        if (data instanceof String) {
            yearValueStr = data.toString();
            patternFlag = Pattern.matches(pattern, yearValueStr);
        }
        return patternFlag;
    }

    /**
     * 判断在指定年份是否设置了日历
     * 
     * @param year 指定年份
     * @return true，设置了；false，未设置
     */
    public static boolean isSetCalendarAtYear(Long calendarId, int year) {
        // A calendar that cannot be found, or a null or 0 id, counts as set for every year.
        DynamicObject calendarInfo = CalendarSettingUtils.getCalendarData(calendarId,
            "id,name,expiringyearfrom,expiringyearto");
        if (calendarInfo == null) {
            return true;
        }
        String start = (String)calendarInfo.get("expiringyearfrom");
        String end = (String)calendarInfo.get("expiringyearto");
        // The bounds are stored as strings; a non-numeric value makes parseInt throw
        // NumberFormatException. The range is inclusive at both ends.
        int startYear = Integer.parseInt(start);
        int endYear = Integer.parseInt(end);
        return year >= startYear && year <= endYear;
    }

    public static Date getFirstDateByYear(int year) {
        // The date is formatted to day precision and parsed back with a 00:00:00 time, so the
        // result is midnight in the default time zone; if parsing fails, the error is logged and
        // the DateUtils value is returned unchanged.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date startDate = DateUtils.getYearFirstDate(year);
        try {
            startDate =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateFormat.format(startDate) + " 00:00:00");
        } catch (ParseException e) {
            log.error(e);
        }
        return startDate;
    }

    public static Date getLastDateByYear(int year) {
        // Same round trip as getFirstDateByYear, but with 23:59:59, so the result is the last
        // whole second of the year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date endDate = DateUtils.getYearLastDate(year);
        try {
            endDate =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateFormat.format(endDate) + " 23:59:59");
        } catch (ParseException e) {
            log.error(e);
        }
        return endDate;
    }

    public static String getErrorMsg(OperationResult operationResult) {
        StringBuilder errMsg = new StringBuilder();
        // Messages from all validation errors are joined with no separator.
        List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
        for (ValidateResult validateResult : validateErrors) {
            List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
            allErrorInfo.forEach(operateErrorInfo -> {
                String message = operateErrorInfo.getMessage();
                errMsg.append(message);
            });
        }

        // Each later fallback runs only while nothing has been gathered, in this order: the
        // result's error info list as text, its message when it failed, the interaction context's
        // simple message, and finally the whole result's toString when it failed.
        if (errMsg.length() < 1 && !operationResult.getAllErrorInfo().isEmpty()) {
            errMsg.append(operationResult.getAllErrorInfo());
        }
        if (errMsg.length() < 1 && !operationResult.isSuccess() && operationResult.getMessage() != null) {
            errMsg.append(operationResult.getMessage());
        }
        if (errMsg.length() < 1 && operationResult.getInteractionContext() != null
            && operationResult.getInteractionContext().getSimpleMessage() != null) {
            errMsg.append(operationResult.getInteractionContext().getSimpleMessage());
        }
        if (errMsg.length() < 1 && !operationResult.isSuccess()) {
            errMsg.append(operationResult.toString());
        }
        // A successful result with no errors and no interaction message gives "".
        return errMsg.toString();
    }

    public static boolean checkIsExistsData(Long calendarSetId) {
        return QueryServiceHelper.exists("mpdm_calendarset", new QFilter[] {new QFilter("id", "=", calendarSetId)});
    }

    /**
     * queryOne returns null when no set has this id, and the next line would then throw, so the id
     * must exist (see checkIsExistsData).
     */
    public static String getNodeIdBySetId(Long calendarSetId) {
        String selectFields = "id,org,workshop,workcenter,objecttype";
        DynamicObject setObj =
            QueryServiceHelper.queryOne("mpdm_calendarset", selectFields, new QFilter[] {new QFilter("id", "=", calendarSetId)});
        String type = setObj.getString("objecttype");
        Long orgId = setObj.getLong("org");
        Long workCenterId = setObj.getLong("workcenter");
        Long workShopId = setObj.getLong("workshop");
        // Produces the same key format as getIdKeysByOrgData, so a calendar set can be matched
        // back to its tree node.
        return buildKeys(type, orgId, workShopId, workCenterId);
    }

    private static String buildKeys(String type, Long orgId, Long workShopId, Long workCenterId) {
        // "C" uses the workcenter id, "B" the workshop id, and any other type the org id; a null
        // type gives "null" followed by the org id.
        return "C".equals(type) ? type + workCenterId : ("B".equals(type) ? type + workShopId : type + orgId);
    }

    public static DynamicObject getOrgAndWcTreeId(Long nodeDataId, String type) {
        // "C" maps to workcenter, "B" to workshop, and anything else to org, which is the reverse
        // default of getCalendarSetId.
        String fieldNumber = "C".equals(type) ? "workcenter" : ("B".equals(type) ? "workshop" : "org");
        String selectFields =
            "id,parent,type,issyncdata,org,org.name orgname,workcenter,workcenter.name workcentername,workshop,workshop.name workshopname";
        QFilter qf = new QFilter("type", "=", type);
        qf.and(new QFilter(fieldNumber, "=", nodeDataId));
        // Returns null when no tree node matches the type and id.
        DynamicObject setObj = QueryServiceHelper.queryOne("mpdm_org_workcenter_tree", selectFields, new QFilter[] {qf});
        return setObj;
    }

    public static boolean checkHasNextNode(Long parentId) {
        // True when any tree row names this id as its parent, meaning the node has children.
        QFilter qf = new QFilter("parent", "=", parentId);
        return QueryServiceHelper.exists("mpdm_org_workcenter_tree", new QFilter[] {qf});
    }

    public static boolean checkHasSetData(Long nodeDataId, String type) {
        String fieldNumber = "C".equals(type) ? "workcenter" : ("B".equals(type) ? "workshop" : "org");
        QFilter qf = new QFilter("objecttype", "=", type);
        qf.and(new QFilter(fieldNumber, "=", nodeDataId));
        // Only sets with at least one entry row whose id is above 0 count, so a set header with no
        // entries returns false.
        qf.and(new QFilter("entryentity.id", ">", 0L));
        return QueryServiceHelper.exists("mpdm_calendarset", new QFilter[] {qf});
    }

}
