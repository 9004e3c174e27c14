/*
 * Holds the string keys that address the im_mdc_mftmanuinbill entity, its billentry entry and
 * their fields, plus a few fixed code values. Every member is a public static final String set
 * from a literal, so the compiler copies each value into the classes that use it, and dependent
 * modules must be recompiled to see a changed value. Several keys appear twice, once with a KEY_
 * or KEY_ENTRY_ prefix and once without, and both copies hold the same text.
 */
package kd.bd.mpdm.common.mftorder.consts;

/**
 * Contains only constants and the implicit public no-argument constructor; no state is read or
 * written at run time.
 */
public class ImMdcMftManuinBillConsts {
    /**
     * Holds the same text as ENTITY, so the two can be used interchangeably, and renaming the
     * entity means changing both.
     */
    public final static String KEY_ENTITYID = "im_mdc_mftmanuinbill";
    /**
     * Same text as BILLENTRY.
     */
    public final static String KEY_ENTITYID_ENTRY = "billentry";

    /**
     * The three constants after this are one-letter codes rather than field names, the only such
     * values in this group.
     */
    public final static String KEY_ENTRY_QUALITYSTATUS = "qualitystatus";
    public final static String KEY_ENTRY_QUALITYSTATUS_QUALIFY  = "A";
    public final static String KEY_ENTRY_QUALITYSTATUS_UNQUALIFY = "B";
    /**
     * The codes are A, B and D, not consecutive letters, so compare against these constants and do
     * not assume a sequence.
     */
    public final static String KEY_ENTRY_QUALITYSTATUS_SCRAPPED = "D";
    public final static String KEY_ENTRY_SRCBILLENTRYID = "srcbillentryid";
    /**
     * Although the name ends in ENTRY, the text is srcbillentity, identical to SRCBILLENTITY,
     * while the entry id key is KEY_ENTRY_SRCBILLENTRYID.
     */
    public final static String KEY_ENTRY_SRCBILLENTRY = "srcbillentity";
    /**
     * receivalqty here and receivedqty below are two distinct keys whose texts differ only in
     * their endings.
     */
    public final static String KEY_ENTRY_RECEIVALQTY = "receivalqty";

    /**
     * These three hold the same texts as BASEQTY, QTY and QTYUNIT2ND further down.
     */
    public final static String KEY_ENTRY_BASEQTY = "baseqty";
    public final static String KEY_ENTRY_QTY = "qty";
    public final static String KEY_ENTRY_QTYUNIT2ND = "qtyunit2nd";

    public final static String KEY_ENTRY_RECEIVEDQTY = "receivedqty";
    /**
     * Same text as INVSTATUS; OUTINVSTATUS is a separate key.
     */
    public final static String KEY_ENTRY_INVSTATUS = "invstatus";

    public final static String ENTITY = "im_mdc_mftmanuinbill";

    /**
     * From here through BILLENTRY_LK, the text of each constant is its own name in lower case, so
     * the key can be read straight off the constant name.
     */
    public final static String ID = "id";
    public final static String BILLNO = "billno";
    public final static String BILLSTATUS = "billstatus";
    public final static String CREATOR = "creator";
    public final static String MODIFIER = "modifier";
    public final static String AUDITOR = "auditor";
    public final static String AUDITDATE = "auditdate";
    public final static String MODIFYTIME = "modifytime";
    public final static String CREATETIME = "createtime";
    public final static String ORG = "org";
    public final static String BILLENTRY = "billentry";
    public final static String BILLTYPE = "billtype";
    public final static String BIZORG = "bizorg";
    public final static String BIZDEPT = "bizdept";
    public final static String DEPT = "dept";
    public final static String OPERATORGROUP = "operatorgroup";
    public final static String OPERATOR = "operator";
    public final static String BIZOPERATORGROUP = "bizoperatorgroup";
    public final static String BIZOPERATOR = "bizoperator";
    public final static String BIZTIME = "biztime";
    public final static String BIZTYPE = "biztype";
    public final static String INVSCHEME = "invscheme";
    public final static String COMMENT = "comment";
    public final static String ISVIRTUALBILL = "isvirtualbill";
    public final static String SPLITORRESTRUCT = "splitorrestruct";
    public final static String BILLCRETYPE = "billcretype";
    public final static String BOOKDATE = "bookdate";
    public final static String ASYNCSTATUS = "asyncstatus";
    public final static String ISCHARGEOFFED = "ischargeoffed";
    public final static String ISCHARGEOFF = "ischargeoff";
    public final static String LASTUPDATEUSER = "lastupdateuser";
    public final static String LASTUPDATETIME = "lastupdatetime";
    public final static String UNITSRCTYPE = "unitsrctype";
    public final static String SETTLECURRENCY = "settlecurrency";
    public final static String PRODUCTIONORG = "productionorg";
    public final static String COSTCENTER = "costcenter";
    public final static String SHIPPER = "shipper";
    public final static String BILLENTITY = "billentity";
    public final static String PRODUCTIONDOMAIN = "productiondomain";
    /**
     * Keeps the underscore in both the name and the text, as BILLENTRY_LK does at the end of the
     * class.
     */
    public final static String BILLHEAD_LK = "billhead_lk";
    public final static String SEQ = "seq";
    public final static String MATERIAL = "material";
    public final static String UNIT = "unit";
    public final static String QTY = "qty";
    public final static String UNIT2ND = "unit2nd";
    public final static String BASEUNIT = "baseunit";
    public final static String QTYUNIT2ND = "qtyunit2nd";
    public final static String BASEQTY = "baseqty";
    public final static String WAREHOUSE = "warehouse";
    public final static String LOCATION = "location";
    public final static String INVSTATUS = "invstatus";
    public final static String LOT = "lot";
    public final static String PRODUCEDATE = "producedate";
    public final static String EXPIRYDATE = "expirydate";
    public final static String ENTRYCOMMENT = "entrycomment";
    public final static String OWNERTYPE = "ownertype";
    public final static String KEEPERTYPE = "keepertype";
    public final static String OWNER = "owner";
    public final static String KEEPER = "keeper";
    public final static String LOTNUMBER = "lotnumber";
    public final static String AUXPTY = "auxpty";
    public final static String INVTYPE = "invtype";
    public final static String PROJECT = "project";
    /**
     * SRCBILLENTITY, SRCBILLENTRYID, QTY, BASEQTY, QTYUNIT2ND, INVSTATUS, QUALITYSTATUS,
     * RECEIVEDQTY and RECEIVALQTY repeat KEY_ENTRY_ constants above with the same text, so code
     * may use either spelling.
     */
    public final static String SRCBILLENTITY = "srcbillentity";
    public final static String SRCBILLID = "srcbillid";
    public final static String SRCBILLENTRYID = "srcbillentryid";
    public final static String SRCBILLNUMBER = "srcbillnumber";
    public final static String SRCBILLENTRYSEQ = "srcbillentryseq";
    /**
     * Each OUT-prefixed key is a separate field from its unprefixed counterpart (INVSTATUS,
     * INVTYPE, OWNERTYPE, OWNER, KEEPERTYPE, KEEPER) and has its own text.
     */
    public final static String OUTINVSTATUS = "outinvstatus";
    public final static String OUTINVTYPE = "outinvtype";
    public final static String OUTOWNERTYPE = "outownertype";
    public final static String OUTOWNER = "outowner";
    public final static String OUTKEEPERTYPE = "outkeepertype";
    public final static String OUTKEEPER = "outkeeper";
    public final static String LOGISTICSBILL = "logisticsbill";

    public final static String MVERSION = "mversion";
    public final static String SRCSYSTEM = "srcsystem";
    public final static String SRCSYSBILLID = "srcsysbillid";
    public final static String SRCSYSBILLENTRYID = "srcsysbillentryid";
    public final static String SERIALNUMBER = "serialnumber";
    public final static String TRACKNUMBER = "tracknumber";
    public final static String CONFIGUREDCODE = "configuredcode";
    public final static String NOUPDATEINVFIELDS = "noupdateinvfields";
    public final static String ECOSTCENTER = "ecostcenter";
    public final static String MATERIALMASTERID = "materialmasterid";
    public final static String BIZCOOPNO = "bizcoopno";
    public final static String BIZCOOPENTRYID = "bizcoopentryid";

    public final static String WBS = "wbs";
    public final static String REQUIRETYPE = "requiretype";
    public final static String LINETYPE = "linetype";
    public final static String MATERIALNAME = "materialname";
    public final static String MAINDEPT = "maindept";
    public final static String PRICE = "price";
    public final static String AMOUNT = "amount";
    public final static String RETURNQTY = "returnqty";
    public final static String RETURNBASEQTY = "returnbaseqty";
    /**
     * Remaining-return keys come as a base-quantity key and a quantity key, matching the pair
     * RETURNQTY and RETURNBASEQTY just above.
     */
    public final static String REMAINRETURNBASEQTY = "remainreturnbaseqty";
    public final static String REMAINRETURNQTY = "remainreturnqty";
    public final static String PRODUCTNUM = "productnum";
    public final static String GROUPNUMBER = "groupnumber";
    public final static String GROUPSEQ = "groupseq";
    public final static String MANUBILL = "manubill";
    public final static String MANUBILLID = "manubillid";
    public final static String MANUENTRY = "manuentry";
    public final static String MANUENTRYID = "manuentryid";
    public final static String WORKCENTER = "workcenter";
    public final static String WORKSHOP = "workshop";
    /**
     * WORKSHOPID and WORKCENTERID are separate keys from WORKSHOP and WORKCENTER.
     */
    public final static String WORKSHOPID = "workshopid";
    public final static String MAINBILLENTRYSEQ = "mainbillentryseq";
    public final static String MAINBILLENTITY = "mainbillentity";
    public final static String MAINBILLID = "mainbillid";
    public final static String MAINBILLENTRYID = "mainbillentryid";
    public final static String MAINBILLNUMBER = "mainbillnumber";
    public final static String PRODUCTTYPE = "producttype";
    public final static String QUALITYSTATUS = "qualitystatus";
    public final static String RECEIVEDQTY = "receivedqty";
    public final static String ISCOPY = "iscopy";
    public final static String MATERIALATTR = "materialattr";
    public final static String RECEIVALQTY = "receivalqty";
    public final static String WORKCENTERID = "workcenterid";
    public final static String ISADD = "isadd";
    public final static String SHIFT = "shift";
    public final static String PRODUCEDEPT = "producedept";
    public final static String PURINID = "purinid";
    public final static String PURINENTRYID = "purinentryid";
    public final static String BACKFLUSHSTATUS = "backflushstatus";
    public final static String PURINNO = "purinno";
    public final static String DOWNRETURNQTY = "downreturnqty";

    public final static String PID = "pid";
    public final static String ENTRUSTDEPT = "entrustdept";
    public final static String ENTRYSETTLEORG = "entrysettleorg";
    public final static String PRODUCTLINE = "productline";
    public final static String MANFTECHENTRYID = "manftechentryid";
    public final static String MANFTECHTYPE = "manftechtype";
    public final static String BILLENTRY_LK = "billentry_lk";

    /**
     * The text bos_org does not follow the lower-case-name pattern of the keys above, so this
     * value cannot be derived from the constant's name.
     */
    public static final String OWNERTYPE_ORG = "bos_org";
}
