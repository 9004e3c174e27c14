/*
 * Builds one manufacturing change-log record, holding a single log entry row, from one entry of a
 * production order change bill. Each mapped field is recorded as localized text, either the new
 * value alone or an "old -> new" pair. The public method checks the entry and picks the pom or
 * prop order and log entities from the change bill's entity name. It then resolves the source
 * order id and entry sequence, fills the log header and hands the entry row to a chain of private
 * helpers. Per-call settings (change type, old-value comparison, decimal precision and rounding,
 * entry sequence) live in static fields that the public method writes and the helpers read, so the
 * helpers only hold meaning inside that call, which is synchronized on the class.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.consts.ManuBillConsts;
import kd.bd.mpdm.common.mftorder.consts.XMftOrderChangeLogConsts;
import kd.bd.mpdm.common.mftorder.entity.ChangeObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 制造变更单变更日志对象处理
 **/
public class XMftOrderChangeLogUtils {

    /**
     * 声明精度
     */
    private static int precision = 2;
    /**
     * 精度舍入规则
     */
    private static int deal = BigDecimal.ROUND_HALF_UP;
    /**
     * 是否对比原值，只有修改才有
     */
    private static boolean isCheckOldValue = false;
    /**
     * 变更单分录变更类型
     */
    private static String entrychangetype;
    /**
     * 变更生产工单分录序号
     */
    private static int srcbillseq;

    /**
     * Synchronized because every call overwrites the static fields that the helpers read, and two
     * calls at once would otherwise mix each other's change type, precision or sequence. The
     * returned log is built but not saved here. The caller should pass the same addSeqMap for all
     * entries of one change bill so that added rows get consecutive sequences for each source
     * order.
     */
    public static synchronized DynamicObject makeUpXMftorderChangeLog(String changeStatus, DynamicObject xmtforderChangeBill,
                                                         DynamicObject xmtfOrderChangeEntry, Map<String, Integer> addSeqMap, Date bookDate) {
        String changeBillname = xmtforderChangeBill.getDataEntityType().getName();
        String ordername = "pom_mftorder";
        String changelogname = "pom_xmftorderlog";

        // Only a change bill named "prop_xmftorder" switches to the prop order and log entities;
        // every other change bill uses the pom ones.
        if ("prop_xmftorder".equals(changeBillname)) {
            ordername = "prop_mftorder";
            changelogname = "prop_xmftorderlog";
        }

        DynamicObject xmftOrderlog = BusinessDataServiceHelper.newDynamicObject(changelogname);


        // Kept in a static field so that dealXMftOrderChangeLog and makeUpChangeList see the same
        // change type as this call.
        entrychangetype = xmtfOrderChangeEntry.getString("changetype");
        if (StringUtils.isEmpty(entrychangetype)) {
            throw new KDBizException(ResManager.loadKDString("请填写变更单分录的“变更类型”。", "XMftOrderChangeLogUtils_9", "bd-mpdm-common"));
        }
        if (StringUtils.isEmpty(changeStatus)) {
            throw new KDBizException(ResManager.loadKDString("变更状态未设置。", "XMftOrderChangeLogUtils_10", "bd-mpdm-common"));
        }

        // Only type "B" turns on old-value comparison, so dealCombineValue renders "old -> new".
        // Every other type records the new value alone.
        if (StringUtils.equals("B", entrychangetype)) {
            isCheckOldValue = true;
        } else {
            isCheckOldValue = false;
        }

        // Precision and rounding are replaced only when the entry has a unit with a precision;
        // otherwise the values already in the static fields are used as they stand.
        DynamicObject materialUnitid = xmtfOrderChangeEntry.getDynamicObject("unit");
        if (null != materialUnitid && materialUnitid.get("precision") != null) {
            precision = materialUnitid.getInt("precision");
            String precisionaccount = materialUnitid.getString("precisionaccount");
            // A precisionaccount of "2" rounds down, "3" rounds up and anything else rounds half
            // up. The mode is applied when dealCombineValue rescales decimals.
            switch (precisionaccount) {
                case "2":
                    deal = BigDecimal.ROUND_DOWN;
                    break;
                case "3":
                    deal = BigDecimal.ROUND_UP;
                    break;
                default:
                    deal = BigDecimal.ROUND_HALF_UP;
                    break;
            }
        }
        // 获取变更生产工单PK
        String srcBillID = xmtfOrderChangeEntry.getString("srcbillid");
        // 变更生产工单编号
        String srcBillNo = xmtfOrderChangeEntry.getString("srcbillno");

        // When the entry carries only a bill number, the order id is looked up by billno and
        // written back to the entry. The header's srcbillid and the old-value load in
        // makeUpChangeList both read srcbillid from the entry.
        if (StringUtils.isEmpty(srcBillID)) {
            if (StringUtils.isNotEmpty(srcBillNo)) {
                QFilter filter = new QFilter("billno", "=", srcBillNo);
                List<QFilter> filters = new ArrayList<>();
                filters.add(filter);
                QFilter[] filterArray = new QFilter[filters.size()];
                DynamicObject dynamicObject = BusinessDataServiceHelper
                        .loadSingle(ordername, "id", filters.toArray(filterArray));
                if (dynamicObject != null) {
                    srcBillID = dynamicObject.getPkValue().toString();
                }
                xmtfOrderChangeEntry.set("srcbillid", srcBillID);
            }
            // If no order can be resolved, the new log object is returned with neither header nor
            // entry data filled in.
            if (StringUtils.isEmpty(srcBillID)) {
                // DynamicObject xmftOrderlog 为返回对象，此时直接返回这个对象。
                return xmftOrderlog;
            }
        }


        // A blank sequence becomes 0; for added rows it is replaced below.
        srcbillseq = (StringUtils.isBlank(xmtfOrderChangeEntry.get("srcbillentryseq")))
                ? 0 : xmtfOrderChangeEntry.getInt("srcbillentryseq");

        // Added rows have no position in the order yet, so they get a sequence after the existing
        // rows. Example: the order has 3 tree entries and two add entries arrive with the same
        // map; the first gets 3 + 1 = 4, and the second finds 4 in the map and gets 5.
        if (StringUtils.equals("A", entrychangetype)) {
            DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(Long.parseLong(srcBillID), ordername);
            DynamicObjectCollection srcBillEntry = srcBill.getDynamicObjectCollection("treeentryentity");
            // 判断生产工单分录是否为空
            if (srcBillEntry.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("生产工单分录为空。", "XMftOrderChangeLogUtils_12", "bd-mpdm-common"));
            }

            if (addSeqMap.containsKey(srcBillID) && addSeqMap.get(srcBillID) != null) {
                addSeqMap.put(srcBillID, addSeqMap.get(srcBillID) + 1);
            } else {
                addSeqMap.put(srcBillID, srcBillEntry.size() + 1);
            }
            srcbillseq = addSeqMap.get(srcBillID);

        }

        // 处理制造变更日志数据
        dealXMftOrderChangeLog(changeStatus, xmftOrderlog, xmtforderChangeBill, xmtfOrderChangeEntry, bookDate);
        // 处理制造变更日志分录数据
        dealXMftOrderChangeLogEntry(xmftOrderlog, xmtfOrderChangeEntry, ordername);
        return xmftOrderlog;
    }

    /**
     * 处理制造变更日志数据
     *
     * @param changeStatus 状态
     * @param xmftOrderlog 制造变更日志
     * @param xmtforderChangeBill 变更单
     * @param xmtfOrderChangeEntry 变更单分录
     * @param bookDate 入账日期
     */
    private static void dealXMftOrderChangeLog(String changeStatus, DynamicObject xmftOrderlog, DynamicObject xmtforderChangeBill, DynamicObject xmtfOrderChangeEntry, Date bookDate) {
        xmftOrderlog.set("changestatus", changeStatus);
        xmftOrderlog.set("changetype", entrychangetype);
        xmftOrderlog.set("xbillid", xmtforderChangeBill.getPkValue());
        xmftOrderlog.set("xbillno", xmtforderChangeBill.get("billno"));
        xmftOrderlog.set("biztime", xmtforderChangeBill.get("billdate"));
        xmftOrderlog.set("beginbookdate", bookDate);
        xmftOrderlog.set("xreason", xmtforderChangeBill.get("reason"));
        xmftOrderlog.set("org", xmtforderChangeBill.get("org"));
        xmftOrderlog.set("srcbillid", xmtfOrderChangeEntry.get("srcbillid"));
        // For the prop change bill, the source bill number comes from the entry's mftorder
        // reference rather than from its srcbillno field.
        String entitynum = xmtforderChangeBill.getDataEntityType().getName();
        if ("prop_xmftorder".equals(entitynum)) {
            DynamicObject mftorder = xmtfOrderChangeEntry.getDynamicObject("mftorder");
            xmftOrderlog.set("srcbillno", mftorder.getString("billno"));
        } else {
            xmftOrderlog.set("srcbillno", xmtfOrderChangeEntry.get("srcbillno"));
        }
        // A blank source entry id is stored as 0 rather than left empty.
        xmftOrderlog.set("srcbillentryid", (StringUtils.isBlank(xmtfOrderChangeEntry.get("srcbillentryid")))
                ? 0 : xmtfOrderChangeEntry.get("srcbillentryid"));
        // Uses the sequence worked out in makeUpXMftorderChangeLog, which for added rows is the
        // newly assigned position.
        xmftOrderlog.set("srcbillentryseq", srcbillseq);
        xmftOrderlog.set("xbillentryid", xmtfOrderChangeEntry.getPkValue());
        xmftOrderlog.set("xbillentryseq", xmtfOrderChangeEntry.get("seq"));
        xmftOrderlog.set("creator", xmtforderChangeBill.get("creator"));
    }

    /**
     * 处理制造变更日志分录数据
     *
     * @param xmftOrderlog 制造变更日志
     * @param xmtfOrderChangeEntry 变更单分录
     * @param ordername 工单对象
     */
    private static void dealXMftOrderChangeLogEntry(DynamicObject xmftOrderlog, DynamicObject xmtfOrderChangeEntry, String ordername) {
        // Each call adds exactly one log entry row, and xMftOrderChangeLogEntryMod then fills its
        // mapped fields.
        DynamicObjectCollection entryentity = xmftOrderlog.getDynamicObjectCollection("entryentity");
        DynamicObject addNew = entryentity.addNew();
        addNew.set("producttype", xmtfOrderChangeEntry.getString("producttype"));

        // 分录产品
        DynamicObject materialProdInfo = xmtfOrderChangeEntry.getDynamicObject("material");
        // Material is stored as the object itself. The loop in xMftOrderChangeLogEntryMod skips
        // material and material_id so that text never overwrites this reference.
        addNew.set("material", materialProdInfo);
        // Same choice as in the header but keyed on the order entity: "prop_mftorder" is selected
        // exactly when the change bill is "prop_xmftorder".
        if ("prop_mftorder".equals(ordername)) {
            DynamicObject mftorder = xmtfOrderChangeEntry.getDynamicObject("mftorder");
            addNew.set("srcbillnoentry", mftorder.getString("billno"));
        } else {
            addNew.set("srcbillnoentry", xmtfOrderChangeEntry.get("srcbillno"));
        }
        addNew.set("srcbillseqentry", srcbillseq);

        xMftOrderChangeLogEntryMod(addNew, xmtfOrderChangeEntry, ordername);

    }


    /**
     * xMftOrderChangeLogEntryMod:(处理生产工单变更单变更日志分录数据). <br/>
     *
     * @param addNew 分录
     * @param xmtfOrderChangeEntry 生产工单变更单表体
     * @param ordername 工单对象
     */
    private static void xMftOrderChangeLogEntryMod(DynamicObject addNew,
                                                   DynamicObject xmtfOrderChangeEntry, String ordername) {
        // 生产工单变更表体及对应的生产工单分录里所有字段
        List<ChangeObject> changeList = makeUpChangeList(xmtfOrderChangeEntry, addNew, ordername);
        //  生产工单变更字段及其当前工单分录中存在字段的集合
        Map<String, String> xmftLogAndOrderCorrespodingMap = XMftOrderChangeLogConsts.getXMFTLogMap(addNew);

        // 通过生产工单变更字段获取生产工单变更日志字段集合
        for (Map.Entry<String, String> m : xmftLogAndOrderCorrespodingMap.entrySet()) {
            // 日志分录字段
            String xMftOrderChangeLogColName = m.getKey();
            // 变更单分录字段
            String xmtforderChangeBillColName = m.getValue();
            // ChangeObject column names are mapping keys, as set in makeUpChangeList and
            // makeUpChangeObject. A log field is therefore filled when its mapping's value equals
            // the key of some produced change. The first match wins, and fields with no match are
            // left unset.
            for (ChangeObject changeObject : changeList) {
                String colName = String.valueOf(changeObject.getColName());
                if (StringUtils.equals(xmtforderChangeBillColName, colName)) {
                    if (!"material".equals(xMftOrderChangeLogColName) && !"material_id".equals(xMftOrderChangeLogColName)) {
                        addNew.set(xMftOrderChangeLogColName, changeObject.getCombinValue());
                    }
                    break;
                }
            }
        }
    }


    /**
     * makeUpChangeList:(制造生产工单变更日志分录原值和新值). <br/>
     *
     * @param xmtfOrderChangeEntry 变更单分录
     * @param addNew 分录对象
     * @param ordername 工单对象
     * @return 返回变更单分录对象 List
     */
    private static List<ChangeObject> makeUpChangeList(DynamicObject xmtfOrderChangeEntry, DynamicObject addNew, String ordername) {
        // The list gets at most one object per mapping, so the map size is enough capacity.
        Map<String, String> xmftLogAndOrderCorrespodingMap = XMftOrderChangeLogConsts.getXMFTLogMap(addNew);
        List<ChangeObject> changelist = new ArrayList<>(xmftLogAndOrderCorrespodingMap.size());
        // 新增
        if (StringUtils.equals("A", entrychangetype)) {
            for (Map.Entry<String, String> m : xmftLogAndOrderCorrespodingMap.entrySet()) {
                ChangeObject changeObject = new ChangeObject();
                String xmtforderChangeLogColName = m.getKey();
                // 变更单分录字段
                String xmtforderChangeBillColName = m.getValue();
                changeObject.setColName(xmtforderChangeLogColName);
                if (xmtfOrderChangeEntry.containsProperty(xmtforderChangeLogColName)) {
                    // The property is read by the mapping key, while getValue gets the mapping
                    // value as the field name; the name only affects "materialid" lookups.
                    changeObject.setCombinValue(dealCombineValue(null, getValue(xmtforderChangeBillColName, xmtfOrderChangeEntry.get(xmtforderChangeLogColName))));
                    changelist.add(changeObject);
                }
            }
            // 修改或删除
        } else {
            // Limits the load to the order's tree entry fields, plus the entry itself and its
            // material fields. Example: fields ["a", "", "b"] give
            // "treeentryentity.a,treeentryentity.b,treeentryentity,treeentryentity.material,treeentryentity.materielmasterid".
            // If no non-empty field comes back, the select string stays empty.
            List<String> srcBillFieldsList = Arrays.asList(ManuBillConsts.getEntryFields(ordername, "b"));
            List<String> srcBillFieldsListNew = new ArrayList<>(srcBillFieldsList.size());
            String srcBillFields = "";
            for (String string : srcBillFieldsList) {
                if (StringUtils.isNotEmpty(string)) {
                    srcBillFieldsListNew.add("treeentryentity." + string);
                }
            }
            if (srcBillFieldsListNew.size() > 0) {
                srcBillFieldsListNew.add("treeentryentity");
                srcBillFieldsListNew.add("treeentryentity.material");
                srcBillFieldsListNew.add("treeentryentity.materielmasterid");
                srcBillFields = StringUtils.join(srcBillFieldsListNew.toArray(), ",");
            }

            // srcbillid is filled at this point, because makeUpXMftorderChangeLog returns early
            // when it cannot be resolved.
            String srcBillPK = xmtfOrderChangeEntry.getString("srcbillid");
            // 没有分录PK时按行号定位分录PK
            String srcBillEntryPK = xmtfOrderChangeEntry.get("srcbillentryid") == null ? null : xmtfOrderChangeEntry.getString("srcbillentryid");
            // 传入字段
            DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(Long.parseLong(srcBillPK), ordername, srcBillFields);
            // 生产工单分录
            DynamicObjectCollection srcEntry = srcBill.getDynamicObjectCollection("treeentryentity");
            // 通过行号确定分录PK
            if (StringUtils.isEmpty(srcBillEntryPK)) {
                // The fallback picks the row by the 1-based source sequence, only when that
                // sequence is positive and within the row count; for example, seq 2 with 5 rows
                // takes index 1. A blank or out-of-range sequence leaves the PK empty, so no row
                // matches and the change list stays empty.
                String seq = xmtfOrderChangeEntry.getString("srcbillentryseq");
                if (StringUtils.isNotBlank(seq) && Integer.parseInt(seq) > 0 && srcEntry.size() >= Integer.parseInt(seq)) {
                    DynamicObject entry = (DynamicObject) srcEntry.get(Integer.parseInt(seq) - 1);
                    srcBillEntryPK = entry.getPkValue().toString();
                }
            }
            int size = srcEntry.size();
            // Each row whose PK equals the resolved entry PK is compared; null rows are skipped.
            for (int i = 0; i < size; i++) {
                DynamicObject srcBillEntryRow = (DynamicObject) srcEntry.get(i);
                if (srcBillEntryRow != null) {
                    if (StringUtils.equals(srcBillEntryRow.getPkValue().toString(), srcBillEntryPK)) {
                        makeUpChangeObject(srcBillEntryRow, xmtfOrderChangeEntry, changelist, addNew, ordername);
                    }
                }
            }
        }
        return changelist;
    }


    /**
     * makeUpChangeObject:(处理修改或删除的变更日志). <br/>
     *
     * @param srcBillEntryRow 工单分录对象
     * @param xmtfOrderChangeEntry 生产工单变更单表体
     * @param changelist 更新记录集合
     * @param addNew 日志分录
     * @param ordername 生产工单对象
     */
    private static void makeUpChangeObject(DynamicObject srcBillEntryRow, DynamicObject xmtfOrderChangeEntry,
                                           List<ChangeObject> changelist, DynamicObject addNew, String ordername) {
        // A change or delete is refused unless both the order row and the change entry have a
        // material with the same id.
        DynamicObject materialOld = srcBillEntryRow.getDynamicObject("material");
        DynamicObject materialNew = xmtfOrderChangeEntry.getDynamicObject("material");
        // 比较工单物料是否和变更单物料是否一致，不一致提示。
        if (materialOld == null || materialNew == null || !materialOld.getPkValue().equals(materialNew.getPkValue())) {
            throw new KDBizException(ResManager.loadKDString("变更单修改时生产工单与生产工单变更单物料不一致。", "XMftOrderChangeLogUtils_5", "bd-mpdm-common"));
        }

        // 生产工单原单分录所有key
        String[] xFields = ManuBillConsts.getEntryFields(ordername, "b");

        Map<String, String> xmftLogAndOrderCorrespodingMap = XMftOrderChangeLogConsts.getXMFTLogMap(addNew);
        for (Map.Entry<String, String> m : xmftLogAndOrderCorrespodingMap.entrySet()) {
            // 变更单分录字段
            String mtforderChangeBillColName = m.getValue();
            // Finds the order entry field named by the mapping's value and compares the order's
            // current value with the change entry's value for that field. Nulls become "", so
            // dealCombineValue always gets non-null input here and shows an empty side as "无".
            for (int i = 0; i < xFields.length; i++) {
                String propertyName = xFields[i];
                Object srcFieldObject = srcBillEntryRow.get(propertyName);
                Object xFieldObject = xmtfOrderChangeEntry.get(propertyName);
                srcFieldObject = (srcFieldObject == null) ? "" : srcFieldObject;
                xFieldObject = (xFieldObject == null) ? "" : xFieldObject;
                if (StringUtils.equals(propertyName, mtforderChangeBillColName)) {
                    String xmtforderChangeBillColName = m.getKey();
                    ChangeObject changeObjectTemp = new ChangeObject();
                    changeObjectTemp.setColName(xmtforderChangeBillColName);
                    String combinValue = dealCombineValue(
                            getValue(propertyName, srcFieldObject), getValue(propertyName, xFieldObject));
                    changeObjectTemp.setCombinValue(combinValue);
                    changelist.add(changeObjectTemp);
                    // Only the first matching field for each mapping is used.
                    break;
                }
            }
        }
    }

    /**
     * dealCombineValue:(获取变更原单分录新值组合). <br/>
     *
     * @param srcBillEntryRow 变更生产工单分录行
     * @param xmtfOrderChangeEntry 变更生产工单变更单分录行
     * @return 值：原值 -> 新值
     */
    private static String dealCombineValue(Object srcBillEntryRow, Object xmtfOrderChangeEntry) {
        // The default "无" is returned when there is no new value. It is also the result when
        // comparison is on and both rendered strings are empty.
        String combineValue = ResManager.loadKDString("无", "XMftOrderChangeLogUtils_6", "bd-mpdm-common");

        if (srcBillEntryRow == null && xmtfOrderChangeEntry == null) {
            return combineValue;
        } else if (xmtfOrderChangeEntry == null) {
            return combineValue;
        }
        String oldValueStr = "";
        String newValueStr = "";
        String changeFlag = "";

        // Booleans render as localized yes/no, and the old side is rendered only when comparing.
        if (xmtfOrderChangeEntry instanceof Boolean) {
            if (isCheckOldValue && srcBillEntryRow != null) {
                oldValueStr = transBoolean(srcBillEntryRow);
            }
            newValueStr = transBoolean(xmtfOrderChangeEntry);
        } else if (xmtfOrderChangeEntry instanceof Date) {
            if (isCheckOldValue && srcBillEntryRow instanceof Date) {
                oldValueStr = transDate(srcBillEntryRow);
            }
            newValueStr = transDate(xmtfOrderChangeEntry);
        } else if (xmtfOrderChangeEntry instanceof BigDecimal) {
            // The scale never drops below the new value's own scale, so the new value is only
            // padded; rounding changes only an old value that has more decimals. Example:
            // precision 2, half up, new 1.5 and old 1.456 give scale max(1, 2) = 2, new 1.50 and
            // old 1.46. Old is less than new, so the flag is "↑" and the text is "1.46 -> 1.5↑".
            int scale = ((BigDecimal) xmtfOrderChangeEntry).scale();
            int scalePrecision = (scale > precision) ? scale : precision;
            BigDecimal newValueBigDecimal = ((BigDecimal) xmtfOrderChangeEntry).setScale(scalePrecision, deal);
            if (isCheckOldValue && srcBillEntryRow instanceof BigDecimal) {
                BigDecimal oldValueBigDecimal = ((BigDecimal) srcBillEntryRow).setScale(scalePrecision, deal);
                // Numbers that are equal after rescaling get no arrow.
                int compareResult = oldValueBigDecimal.compareTo(newValueBigDecimal);
                if (compareResult < 0) {
                    changeFlag = "↑";
                } else if (compareResult > 0) {
                    changeFlag = "↓";
                }
                // Trailing zeros are stripped, so 1.50 shows as 1.5; toPlainString keeps 100.00 as
                // 100 rather than 1E+2.
                oldValueStr = oldValueBigDecimal.stripTrailingZeros().toPlainString();
            }
            newValueStr = newValueBigDecimal.stripTrailingZeros().toPlainString();
        } else {
            if (isCheckOldValue && srcBillEntryRow != null) {
                oldValueStr = srcBillEntryRow.toString();
            }
            newValueStr = xmtfOrderChangeEntry.toString();
        }
        // Without comparison, only the new value is shown. With comparison, an unchanged value is
        // shown once, and a changed one as "old -> new" followed by the decimal arrow, if any.
        if (!isCheckOldValue) {
            combineValue = transEmpty(newValueStr);
        } else if (StringUtils.isNotEmpty(oldValueStr) || StringUtils.isNotEmpty(newValueStr)) {
            if (StringUtils.equals(newValueStr, oldValueStr)) {
                combineValue = transEmpty(oldValueStr);
            } else {
                combineValue = transEmpty(oldValueStr) + " -> " + transEmpty(newValueStr) + changeFlag;
            }
        }
        return combineValue;
    }

    private static String transEmpty(String value) {
        // Empty strings show as the localized "无", so neither side of the text is ever blank.
        return (StringUtils.isEmpty(value)) ? ResManager.loadKDString("无", "XMftOrderChangeLogUtils_6", "bd-mpdm-common") : value;
    }

    private static String transDate(Object value) {
        // A new formatter is made on each call, because SimpleDateFormat instances are not
        // thread-safe and so are not shared.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm").format((Date) value);
    }

    private static String transBoolean(Object value) {
        // Works on the string form, so every "true" or "false" in it is replaced by the localized
        // 是 or 否.
        return value.toString().replace("false", ResManager.loadKDString("否", "XMftOrderChangeLogUtils_7", "bd-mpdm-common"))
                .replace("true", ResManager.loadKDString("是", "XMftOrderChangeLogUtils_8", "bd-mpdm-common"));
    }

    /**
     * Turns references into readable values. For the "materialid" field it takes the material
     * master's name; for objects whose string form contains ",name," it takes their name;
     * otherwise it takes the primary key. Plain values pass through unchanged.
     */
    private static Object getValue(String stock, Object changefield) {
        Object value;
        if (changefield instanceof DynamicObject) {
            if ("materialid".equals(stock)) {
                value = ((DynamicObject) changefield).getString("masterid.name");
            } else if (changefield.toString().contains(",name,")) {
                value = ((DynamicObject) changefield).getString("name");
            } else {
                value = ((DynamicObject) changefield).getPkValue();
            }
        } else {
            value = changefield;
        }
        return value;
    }

}
