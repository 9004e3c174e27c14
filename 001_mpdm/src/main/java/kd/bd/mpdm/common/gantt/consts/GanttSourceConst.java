/*
 * Collects the string keys for the msplan_gantt_source entity, its entry rows and its form
 * controls, so that code reading the Gantt source configuration uses one shared name for each
 * property. The class holds only public static final String fields and has no behaviour. Keys are
 * grouped by area: header, cross and label settings, entry rows, then the task, scheme, field,
 * highlight and view blocks. Several constants carry the same string, so editing one value can
 * silently change more than one key.
 */
package kd.bd.mpdm.common.gantt.consts;

public class GanttSourceConst {

	/**
	 * ENTITY is the entity identifier, and the keys that follow in this block are header
	 * properties of that entity. Each value is passed as a plain string to data-object lookups,
	 * such as the highlight entry read in the default Gantt extension, so it must match the
	 * metadata name exactly.
	 */
	public final static String ENTITY = "msplan_gantt_source";
	public final static String ID = "id";
	public final static String NUMBER = "number";
	public final static String NAME = "name";
	public final static String ISCHANGE = "ischange";
	public final static String PAGESIZE = "pagesize";
	public final static String STATUS = "status";
	public final static String CREATOR = "creator";
	public final static String MODIFIER = "modifier";
	public final static String ENABLE = "enable";
	public final static String CREATETIME = "createtime";
	public final static String MODIFYTIME = "modifytime";
	public final static String MASTERID = "masterid";

	public static final String ENTITYSELECT = "entityselect";
	public static final String CROSSSET = "crossset";
	public static final String VIEWSCHEME = "viewscheme";

	public static final String GTENTITY = "gtentity";
	public static final String EENTITY = "entity";
	/**
	 * EENTITY_NUMBER is EENTITY plus ".number", the dotted path form that reaches a property of a
	 * referenced object. If EENTITY's value changes, this prefix must change with it; the same
	 * pairing recurs for ENTRYENTITYNAME, CSVIEWSCHEME, CMVIEWSCHEME, TASKENTITY, CENTITY, RENTITY
	 * and RUPLEVELENTITY.
	 */
	public static final String EENTITY_NUMBER = "entity.number";

	public final static String JOINFILTER = "joinfilter";
	public static final String FILTER = "filter";
	public static final String ISMAPPINGENTITY = "ismappingentity";
	public static final String FILTERTEXT = "filtertext";

	/**
	 * GROUPFILED holds "groupfield", the same value as GROUPFIELD in the task block, so both
	 * constants name one property and must be edited together.
	 */
	public static final String GROUPFILED = "groupfield";
	public static final String CROSSENTITY = "crossentity";
	/**
	 * These two keys have partners STARTDATEFILEDDESC and ENDDATEFILEDDESC in the scheme block,
	 * formed by appending "desc" to the same value.
	 */
	public static final String STARTDATEFILED = "startdatefiled";
	public static final String ENDDATEFILED = "enddatefiled";

	public static final String CROSSFLAGCONTENT = "crossflagcontent";
	public static final String CROSSFLAGDETAILCONTENT = "crossflagdetailcontent";
	public static final String FLAGCONNECTOR = "flagconnector";
	public static final String FLAGDETAILCONNECTOR = "flagdetailconnector";

	public static final String LABLESEAT = "lableseat";
	public static final String LABELKIND = "labelkind";
	public static final String CUSTOMIMPL = "customimpl";
	public static final String LABELDESC = "labeldesc";
	public static final String LABELFLAG = "labelflag";

	public static final String LBLTYPE = "lbltype";
	public static final String LBLFORMAT = "lblformat";

	public static final String LABELCONNECTOR = "labelconnector";

	public static final String ISGROUPCOUNT = "isgroupcount";
	public static final String CROSSOBJ = "crossobj";
	public static final String CROSSTYPE = "crosstype";

	public static final String FILEDENTRYENTITY = "filedentryentity";
	public static final String ENTRYFIELDFLAG = "entryfieldflag";
	public static final String ENTRYFIELDNAME = "entryfieldname";
	public static final String ENTRYENTITYFLAG = "entryentityflag";
	public static final String ENTRYENTITYNAME = "entryentityname";
	/**
	 * Dotted sub-path of ENTRYENTITYNAME, built the same way as EENTITY_NUMBER.
	 */
	public static final String ENTRYENTITYNAME_NUMBER = "entryentityname.number";
	public static final String COLFIELDNAME = "colfieldname";

	public static final String COLFIELDFLAG = "colfieldflag";

	public static final String TABPAGEAP1 = "tabpageap1";
	public static final String TABPAGEAP4 = "tabpageap4";
	public static final String TABPAGEAP3 = "tabpageap3";

	/**
	 * CROSSCONTENTENTRY is an entry key; the three pairs below each put a content key directly
	 * before its connector key (content/connector, fcone/connectorone, detail content/detail
	 * connector).
	 */
	public static final String CROSSCONTENTENTRY = "crosscontententry";
	public static final String CSVIEWSCHEME = "csviewscheme";
	public static final String CSVIEWSCHEME_NUMBER = "csviewscheme.number";
	
	public static final String ENTRYCROSSFLAGCONTENT = "entrycrossflagcontent";
	public static final String ENTRYFLAGCONNECTOR = "entryflagconnector";
	
	public static final String ENTRYCROSSFCONE = "entrycrossfcone";
	public static final String ENTRYFLAGCONNECTORONE = "entryflagconnectorone";

	public static final String ENTRYCROSSFLAGDETAILCONTE = "entrycrossflagdetailconte";
	public static final String ENTRYFLAGDETAILCONNECTOR = "entryflagdetailconnector";
	
	/**
	 * Keys for the cross-move entry; CMVIEWSCHEME_NUMBER follows the same dotted pattern as
	 * CSVIEWSCHEME_NUMBER above.
	 */
	public static final String CROSSMOVEENTRY = "crossmoveentry";
	public static final String CMVIEWSCHEME = "cmviewscheme";
	public static final String CMVIEWSCHEME_NUMBER = "cmviewscheme.number";
	public static final String ENTIRETYMOVE = "entiretymove";
	public static final String PARTMOVE = "partmove";

	public static final String CROSSICONSET = "crossiconset";
	public static final String TASKPOP = "taskpop";
	public static final String TASKPOPFILED = "taskpopfiled";
	public static final String TASKPROPVALUE = "taskpropvalue";
	public static final String ICONURL = "iconurl";
	public static final String PICTUREURL = "pictureurl";

	public static final String ENTITYFILTER = "entityfilter";
	public static final String ENTITYCOND = "entitycond";
	public static final String ENTITYCONDSET = "entitycondset";
	public static final String ENTITYCONDALIGN = "entitycondalign";

	public static final String MAPPINGFILED = "mappingfiled";
	public static final String MAPPINGENTITY = "mappingentity";

	/**
	 * The relation keys form two parallel sets of four, flag, name, entity and relation, one set
	 * with the pre prefix and one with post, so a change to one side usually needs the mirrored
	 * change on the other.
	 */
	public final static String ENTRYENTITY_GROUP = "entryentity_group";
	public static final String GROUPENTITYFLAG = "groupentityflag";
	public static final String LEVEL = "level";
	public static final String PRERALATIONFLAG = "preralationflag";
	public static final String PRERALATIONNAME = "preralationname";
	public static final String PREENTITY = "preentity";
	public static final String PRERALATION = "preralation";
	public static final String POSTRALATIONFLAG = "postralationflag";
	public static final String POSTRALATIONNAME = "postralationname";
	public static final String POSTENTITY = "postentity";
	public static final String POSTRALATION = "postralation";
	public static final String RALATIONENTITY = "ralationentity";

	/**
	 * UPGROUPFIELD and UPUPGROUPFIELD extend GROUPFIELD by one and two "up" prefixes; the same
	 * three-level naming recurs for the group entity keys and the group field desc keys in the
	 * task block.
	 */
	public static final String LANDMARKSFILED = "landmarksfiled";
	public static final String UPGROUPFIELD = "upgroupfield";
	public static final String UPUPGROUPFIELD = "upupgroupfield";
	public static final String TOFILTERFLAG = "tofilterflag";
	
	public static final String CHILDENTITYFLAG = "childentityflag";

	public final static String TABAP = "tabap";
	
	public final static String GANTTTYPE = "gantttype";
	public final static String LTYPE="ltype";
	public final static String LTYPEONE = "ltypeone";
	public final static String LTYPEONEWO = "ltypeonewo";
	public final static String ENTITYLAYOUT = "entitylayout";
	
	/**
	 * HIGHLIGHTGROUPENTRY is the entry collection that GanttExtendDefaultImpl.changeTaskModel
	 * reads from the source object. Its rows are read there through the literal key
	 * entryhighlightgroupflag, not through HIGHLIGHTGROUPFLAG.
	 */
	public final static String COLORENTITY = "colorentity";
	public final static String HIGHLIGHTGROUPENTRY = "highlightgroupentry";
	public final static String HIGHLIGHTGROUP = "highlightgroup";
	public final static String HIGHLIGHTGROUPFLAG = "highlightgroupflag";
	public final static String HIGHCOLORVALUE = "highcolorvalue";
	
	
    /** task_entity */
	public final static String TASKENTITY = "taskentity";
	/**
	 * Dotted sub-path of TASKENTITY, the key declared just above.
	 */
	public final static String TASKENTITY_NUMBER = "taskentity.number";
	/**
	 * The stored value is "ttimefield", with a leading extra t, and TIMEFIELDDESC likewise is
	 * "ttimefielddesc". Lookups use the value, not the constant name.
	 */
	public final static String TIMEFIELD = "ttimefield";
	public final static String TIMEFIELDDESC = "ttimefielddesc";
	
	public final static String SEQ = "seq";
	/**
	 * Same value as GROUPFILED above; both constants resolve to the one groupfield property.
	 */
	public final static String GROUPFIELD = "groupfield";
	public final static String GROUPENTITY = "groupentity";
	public final static String UPGROUPENTITY = "upgroupentity";
	public final static String UPUPGROUPENTITY = "upupgroupentity";
	public final static String ENTITYCONDITION = "entitycondition";
	public static final String GROUPFIELDDESC = "groupfielddesc";
	public static final String UPGROUPFIELDDESC = "upgroupfielddesc";
	public static final String UPUPGROUPFIELDDESC = "upupgroupfielddesc";
	public static final String TASKENTITYFLAGDESC = "taskentityflagdesc";
	public final static String TASKENTITYFLAG = "taskentityflag";
	
	
	/** schem_entity */
	public final static String DEFAULTVIEW="defaultview";
	/**
	 * Scheme block keys; CENTITY and RENTITY each come with a dotted ".number" sub-path, and
	 * RENTITY also with flag, flag desc and entry flag variants.
	 */
	public static final String ENTITYRELATION = "entityrelation";
	public final static String CENTITY="centity";
	public final static String CENTITY_NUMBER = "centity.number";
	public final static String CFILTERTEXT="cfiltertext";
	public final static String CFILTER="cfilter";
	/**
	 * CFILTER_TAG appends "_tag" to CFILTER's value, the same suffix pattern as
	 * ICONCONDITIONVALUE_TAG in the view block.
	 */
	public final static String CFILTER_TAG = "cfilter_tag";
	
	public final static String FIELDSORT = "fieldsort";
	public final static String VERSIONFILED = "versionfiled";
	public final static String FIELDSORTFLAG = "fieldsortflag";
	
	public final static String RENTITY="rentity";
	public final static String RENTITY_NUMBER = "rentity.number";
	public final static String RENTITYFLAG = "rentityflag";
	public final static String RENTITYFLAGDESC = "rentityflagdesc";
	public final static String RENTRYFLAG = "rentryflag";
	
	public final static String RUPLEVELENTITY="ruplevelentity";
	public final static String RUPLEVELENTITY_NUMBER = "ruplevelentity.number";
	public static final String STARTDATEFILEDDESC = "startdatefileddesc";
	public static final String ENDDATEFILEDDESC = "enddatefileddesc";
	public static final String CROSSFLAGCONTENTDESC = "crossflagcontentdesc";
	public static final String CROSSFLAGDETAILDESC = "crossflagdetaildesc";
	public static final String CROSSFCONE = "crossfcone";
	public static final String CROSSFCDESCONE = "crossfcdescone";
	public static final String FLAGCONNECTORONE = "flagconnectorone";
	public final static String ENTRYFIELDALIGN = "entryfieldalign";
	public final static String ENTITYCONDFILTER = "entitycondfilter";
	public final static String SUBENTRYENTITY = "subentryentity";
	public static final String ISUNLIMITED = "isunlimited";
	public final static String ISMULTI = "ismulti";
	public static final String ENTITYCONDALIGNDESC = "entitycondaligndesc";
	/**
	 * Four range keys distinguished only by the ordinal word at the end of the value.
	 */
	public final static String CONTROLRANGEONE = "controlrangeone";
	public final static String CONTROLRANGETWO = "controlrangetwo";
	public final static String CONTROLRANGETHREE = "controlrangethree";
	public final static String CONTROLRANGEFOUR = "controlrangefour";
	public final static String TOFILTERFLAGDESC = "tofilterflagdesc";
	
	/** field_entity */
	public final static String FIELDNAME = "fieldname";
	/**
	 * Field block keys; FILEDID keeps the spelling "filedid" in its value, so lookups must use
	 * that exact string.
	 */
	public final static String HIDECOL = "hidecol";
	public final static String REQUIREDITEM = "requireditem";
	public final static String FIELDFLAG = "fieldflag";
	public final static String FILEDID = "filedid";
	public final static String REFBASEFIELDID = "refbasefieldid";
	public final static String TYPE = "type";
	
	/** highlight_entity */
	public final static String COLORVALUE="colorvalue";
	public final static String COLOR="color";
	public final static String COLORCONDITON = "colorconditon";
	public static final String COLORCONDFILTER = "colorcondfilter";
	
	/**
	 * Three type/format pairs: the base pair, then the ONE and TWO variants, each with matching
	 * suffixes on both keys.
	 */
	public final static String LABELTYPE="labeltype";
	public final static String LABELFORMAT="labelformat";
	public final static String LABELTYPEONE="labeltypeone";
	public final static String LABELFORMATONE="labelformatone";
	public final static String LABELTYPETWO="labeltypetwo";
	public final static String LABELFORMATTWO="labelformattwo";
	
	/** View_entity */
	public final static String VIEWALIAS = "viewalias";
	public final static String MVIEWALIAS = "mviewalias";
	public final static String VIEWID = "viewid";
	/**
	 * VIEWENTRYID holds "id", the same string as ID, so both resolve to the id property of
	 * whichever object they are read from.
	 */
	public final static String VIEWENTRYID = "id";
	public final static String CVIEWID = "cviewid";
	public final static String TVIEWID = "tviewid";
	public static final String ICONCONDITION = "iconcondition";
	public static final String ICONCONDITIONVALUE_TAG = "iconconditionvalue_tag";
	
}
