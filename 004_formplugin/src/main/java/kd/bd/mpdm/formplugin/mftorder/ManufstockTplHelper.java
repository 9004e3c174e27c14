/*
 * Holds the component list form's field-key tables: the entry fields locked when downstream bills
 * exist, the other editable entry fields, the header detail change fields, and a map from header
 * detail key to entry key. The map is filled once in the static initializer and afterwards only
 * read through getEntryFieldName, so a header key missing from the pair table resolves to null.
 */
package kd.bd.mpdm.formplugin.mftorder;

import java.util.HashMap;
import java.util.Map;

/**
 * 组件清单界面字段：表头明细字段与分录字段的对应，以及分录锁定字段。
 */
public class ManufstockTplHelper {

    /**
     * 存在下游单据时，分录中不允许修改的关键字段
     */
    public static final String[] entryLockfields = new String[]{"materialid", "materialunitid", "childbomversion",
            "childauxpropertyid", "supplymode", "supplyorgid", "warehouseid", "location", "issuemode", "isbackflush"};

    /**
     * 分录中其余可编辑字段
     */
    public static final String[] entryfields = new String[]{"qtytype", "useratio", "qtynumerator", "qtydenominator",
            "fixscrap", "scraprate", "supplierid", "outorgunitid", "outwarehouseid", "outlocation", "backflushtime",
            "iskeypart", "considerminbatch", "overissuecontrl", "issinhighlimit", "extraratioqty", "issinlowlimit",
            "lackraitioqty", "leadtime", "demanddate", "setuplocation", "childremarks", "isstockallot",
            "isbulkmaterial"};

    /**
     * 表头明细字段中的变更字段（对应 entryfields），存在下游单据时仍可修改
     */
    public static final String[] xentryfields = new String[]{"supplierfield", "outorgunitfield", "outwarehousefield",
            "outlocationfield", "backflushtimefield", "iskeypartfield", "considerminbatchfield", "overissuecontrlfield",
            "issinhighlimitfield", "extraratioqtyfield", "issinlowlimitfield", "lackraitioqtyfield", "leadtimefield",
            "demanddatefield", "setuplocationfield", "childremarksfield", "isstockallotfield", "isbulkmaterialfield"};

    /**
     * Keyed by header detail field, with entry field keys as values; it holds 36 pairs.
     */
    private static final Map<String, String> ENTRY_FIELD_NAMES = new HashMap<>(64);

    static {
        // Most header keys are the entry key plus "field", but several differ (materielfield to
        // materialid, bomversionfield to childbomversion, backflushfield to isbackflush), so the
        // mapping cannot be derived by stripping the suffix. Every key of xentryfields maps to a
        // member of entryfields; for example, supplierfield maps to supplierid.
        String[][] pairs = {{"materielfield", "materialid"}, {"materialunitidfield", "materialunitid"},
                {"bomversionfield", "childbomversion"}, {"auxpropertyfield", "childauxpropertyid"},
                {"supplymodefield", "supplymode"}, {"supplierfield", "supplierid"}, {"batchnofield", "batchno"},
                {"supplyorgfield", "supplyorgid"}, {"warehousefield", "warehouseid"},
                {"locationfield", "location"}, {"outorgunitfield", "outorgunitid"},
                {"outwarehousefield", "outwarehouseid"}, {"outlocationfield", "outlocation"},
                {"issuemodefield", "issuemode"}, {"isbulkmaterialfield", "isbulkmaterial"},
                {"isstockallotfield", "isstockallot"}, {"backflushfield", "isbackflush"},
                {"backflushtimefield", "backflushtime"}, {"iskeypartfield", "iskeypart"},
                {"overissuecontrlfield", "overissuecontrl"}, {"issinhighlimitfield", "issinhighlimit"},
                {"extraratioqtyfield", "extraratioqty"}, {"issinlowlimitfield", "issinlowlimit"},
                {"lackraitioqtyfield", "lackraitioqty"}, {"considerminbatchfield", "considerminbatch"},
                {"leadtimefield", "leadtime"}, {"demanddatefield", "demanddate"},
                {"setuplocationfield", "setuplocation"}, {"childremarksfield", "childremarks"},
                {"rejectedqtyfield", "rejectedqty"}, {"feedingqtyfield", "feedingqty"},
                {"scrapqtyfield", "scrapqty"}, {"wipqtyfield", "wipqty"}, {"useqtyfield", "useqty"},
                {"cansendqtyfield", "cansendqty"}, {"beginworkbffield", "beginworkbf"}};
        // A later pair with the same header key would overwrite an earlier one; the table has no
        // repeated keys.
        for (String[] pair : pairs) {
            ENTRY_FIELD_NAMES.put(pair[0], pair[1]);
        }
    }

    /**
     * The private constructor leaves only the static tables and the lookup in use.
     */
    private ManufstockTplHelper() {
    }

    /**
     * 表头明细字段对应的分录字段，没有对应时返回 null
     */
    public static String getEntryFieldName(String key) {
        // The lookup is exact and case-sensitive: "leadtimefield" gives "leadtime", while
        // "leadtime" itself gives null.
        return ENTRY_FIELD_NAMES.get(key);
    }
}
