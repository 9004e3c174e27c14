/*
 * Gathers, with no logic of its own, the string keys naming the replacement-plan entities and
 * entries, the BOM and plan fields that get updated, the log fields and the keys of a returned
 * check result, plus one fixed config id. The only shared state is three public static HashMap
 * caches keyed by String, each created empty with capacity 64. Final fixes only the reference, so
 * every caller in the class loader sees and changes the same contents. HashMap does no locking, so
 * callers writing from several threads must coordinate themselves. Many keys repeat one value
 * under different names, so changing one leaves its twins unchanged.
 */
package kd.bd.mpdm.common.bombasedata;

import java.util.HashMap;
import java.util.Map;

/**
 * 替代方案常量类
 */
public class ReplacePlanConsts {

    //实体
    public final static String ENTITY_REPLACEPLAN = "mpdm_replaceplan";

    /**
     * Log entity name, whose fields are the KEY_LOG_* keys. KEY_LOG_DETIALLOG_TAG is detiallog
     * plus the suffix _tag, and RESULT_MSG_TAG is msg plus _tag, giving detiallog_tag and msg_tag.
     * Each tag key is a separate literal, so renaming its base key leaves the tag key as it was.
     * KEY_LOG_ENTRYSEQ holds seq, the same string as KEY_BOM_SEQ and KEY_PROGRAME_SEQ.
     */
    public final static String ENTITY_REPLACEPLANLOG = "mpdm_replaceplan_log";

    /**
     * Config entity name, paired with the fixed id BOMREPCONFIGID. That id is a Long object far
     * outside the -128 to 127 range that Long.valueOf caches. So compare it with equals or unbox
     * it first: == between two separately boxed Longs of this size compares references and yields
     * false even when the numbers match.
     */
    public final static String ENTITY_BOMREPCONFIG = "mpdm_bomrepconfig";

    /**
     * The header keys carry no prefix, and neither do the base-data keys material, bomversion,
     * isreplace, unit, mole, deno, useratio, auxpty and replaceratio. The KEY_REP* keys repeat
     * most of these with a rep prefix, as in repmaterial, repbomversion, repunit, repmole,
     * repdeno, repuseratio, repauxpty and repreplaceratio. Isreplace breaks the pattern, since its
     * rep form is isrep, so the prefix rule cannot be applied blindly.
     */
    public final static String ENTITY_MAINMATERENTRY = "mainmaterentry";

    /**
     * The KEY_REP* keys also hold repeffectdate, repinvaliddate, repqtytype, repfixscrap and
     * repscraprate. These mirror the entry-prefixed keys entryeffectdate, entryinvaliddate,
     * entryqtytype, entryfixscrap and entryscraprate, so a field added on one side needs its own
     * key on the other.
     */
    public final static String ENTITY_REPMATERENTRY = "repmaterentry";

    /**
     * Every KEY_QTYENTRY* value starts with this same string, qtyentry, followed by the field
     * part. For example, qtyentrybatchstartqty and qtyentrybatchendqty hold the two ends of a
     * batch range, while qtyentryqtynumerator and qtyentryqtydenominator hold the two parts of one
     * usage fraction.
     */
    public final static String ENTITY_QTYENTRY = "qtyentry";

    /**
     * BOM entity; its entry collection is ENTITY_BOMENTRY and its fields are the KEY_BOM_* keys.
     * Among these, KEY_BOM_ID and KEY_BOM_NUMBER hold id and number, the same strings as the plan
     * header's KEY_ID and KEY_NUMBER. A lookup by either key therefore reads a field of that name
     * from whichever entity it is applied to.
     */
    public final static String ENTITY_BOM = "pdm_mftbom";

    /**
     * The KEY_PROGRAME_* keys hold the same strings as the matching KEY_BOM_* keys, with one
     * exception. KEY_PROGRAME_MATERIALID is entrymaterial while KEY_BOM_MATERIALID is
     * entrymaterialid, so the two key sets cannot be swapped for the material field. The log key
     * KEY_LOG_ENTRYMATERIALID matches the BOM form, entrymaterialid.
     */
    public final static String ENTITY_PROGRAME = "fmm_programe";

    /**
     * Material entity name. The caches matInfoMap and matMap, keyed by String, are declared next
     * to it, and nothing in this class fills or clears them. Entries therefore stay until some
     * caller removes them, and a stale entry is returned as it was stored.
     */
    public final static String ENTITY_MATERIAL = "bd_material";

    /**
     * BOM entry collection name. Most KEY_BOM_* values are this prefix plus a field part, such as
     * entrymaterialid, entryversion and entryreplaceplan. Four carry no prefix: reppriority, id,
     * seq and number. KEY_ENTRYREPLACEMETHOD, KEY_ENTRYBYRATIO and KEY_ENTRYINVALIDDATE hold the
     * same strings as their KEY_BOM_ twins. KEY_ENTRYEFFECTDATE differs from
     * KEY_BOM_ENTRYVALIDDATE: the strings are entryeffectdate and entryvaliddate.
     */
    public final static String ENTITY_BOMENTRY = "entry";

    /**
     * Two-character separator, a carriage return followed by a line feed. Used with String.split
     * it acts as a regex matching exactly that pair, so "a\r\nb" splits into two parts, while
     * "a\nb", with a bare line feed, stays in one part. Joining "a" and "b" with it gives a
     * four-character string.
     */
    public final static String SPLITCHAR = "\r\n";

    //固定ID
    public final static Long BOMREPCONFIGID = 1742916443785135104L;

    //物料信息缓存
    public final static Map<String, Object> matInfoMap = new HashMap<>(64);

    //物料缓存
    public final static Map<String, Object> matMap = new HashMap<>(64);

    //BOM版本缓存
    public final static Map<String, Object> bomVerMap = new HashMap<>(64);

    /**
     * 方案表头启用状态
     */
    public final static String KEY_ENABLE = "enable";

    /**
     * 方案表头状态
     */
    public final static String KEY_STATUS = "status";

    /**
     * 方案表头创建组织
     */
    public final static String KEY_CREATEORG = "createorg";

    /**
     * 方案表头ID
     */
    public final static String KEY_ID = "id";

    /**
     * 方案表头编号
     */
    public final static String KEY_NUMBER = "number";

    /**
     * 方案表头替代策略
     */
    public final static String KEY_REPLACESTRA = "replacestra";

    /**
     * 方案表头替代方式
     */
    public final static String KEY_REPLACEMETHOD = "replacemethod";

    /**
     * 方案表头是否按比例替代
     */
    public final static String KEY_BYRATIO = "byratio";

    /**
     * 方案表头是否全局替代
     */
    public final static String KEY_ISGLOBALREP = "isglobalrep";

    /**
     * 方案表头优先级
     */
    public final static String KEY_PRIORITY = "priority";

    /**
     * 基础数据区域物料
     */
    public final static String KEY_MATERIAL = "material";

    /**
     * 基础数据区域物料版本
     */
    public final static String KEY_BOMVERSION = "bomversion";

    /**
     * 基础数据区域是否替代件
     */
    public final static String KEY_ISREPLACE = "isreplace";

    /**
     * 基础数据区域单位
     */
    public final static String KEY_UNIT = "unit";

    /**
     * 基础数据区域用量分子
     */
    public final static String KEY_MOLE = "mole";

    /**
     * 基础数据区域用量分母
     */
    public final static String KEY_DENO = "deno";

    /**
     * 基础数据区域用料比例
     */
    public final static String KEY_USERATIO = "useratio";

    /**
     * 基础数据区域辅助属性
     */
    public final static String KEY_AUXPTY = "auxpty";

    /**
     * 基础数据区域替代数量
     */
    public final static String KEY_REPLACERATIO = "replaceratio";

    /**
     * 单据行某策略的替代方式
     */
    public final static String KEY_ENTRYREPLACEMETHOD = "entryreplacemethod";

    /**
     * 单据行某策略的按用量比例
     */
    public final static String KEY_ENTRYBYRATIO = "entrybyratio";

    /**
     * 单据行某策略的数量类型
     */
    public final static String KEY_ENTRYQTYTYPE = "entryqtytype";

    /**
     * 单据行某策略的生效日期
     */
    public final static String KEY_ENTRYEFFECTDATE = "entryeffectdate";

    /**
     * 单据行某策略的失效日期
     */
    public final static String KEY_ENTRYINVALIDDATE = "entryinvaliddate";

    /**
     * 单据行某策略的是否固定损耗
     */
    public final static String KEY_ENTRYFIXSCRAP = "entryfixscrap";

    /**
     * 单据行某策略的损耗率
     */
    public final static String KEY_ENTRYSRCAPRATE = "entryscraprate";

    /**
     * 单据行某策略的单据内替代对象替代组
     */
    public final static String KEY_REPBYNUM = "repbynum";

    /**
     * 单据行某策略的零星领料替代组
     */
    public final static String KEY_GROUPREPCLASS = "grouprepclass";

    /**
     * 单据行某策略的齐套投料替代组
     */
    public final static String KEY_KITTINGREPCLASS = "kittingrepclass";

    /**
     * 单据行来源BOM单据体的分录ID，记录该行生成的来源
     */
    public final static String KEY_SRCENTRYID = "srcentryid";

    /**
     * 单据行来源BOM单据体的分录序号，记录该行生成的来源
     */
    public final static String KEY_SRCENTRYSEQ = "srcentryseq";

    /**
     * 该方案设置的替代优先级
     */
    public final static String KEY_REPPRIORITY = "reppriority";

    /**
     * 替代行物料
     */
    public final static String KEY_REPMATERIAL = "repmaterial";

    /**
     * 替代行某策略的辅助属性
     */
    public final static String KEY_REPAUXPTY = "repauxpty";

    /**
     * 替代行某策略的物料版本
     */
    public final static String KEY_REPBOMVERSION = "repbomversion";

    /**
     * 替代行某策略的是否替代件
     */
    public final static String KEY_ISREP = "isrep";

    /**
     * 替代行某策略的单位
     */
    public final static String KEY_REPUNIT = "repunit";

    /**
     * 替代行某策略的用量分子
     */
    public final static String KEY_REPMOLE = "repmole";

    /**
     * 替代行某策略的用量分母
     */
    public final static String KEY_REPDENO = "repdeno";

    /**
     * 替代行某策略的生效日期
     */
    public final static String KEY_REPEFFECTDATE = "repeffectdate";

    /**
     * 替代行某策略的失效日期
     */
    public final static String KEY_REPINVALIDDATE = "repinvaliddate";

    /**
     * 替代行某策略的用料比例%
     */
    public final static String KEY_REPUSERATIO = "repuseratio";

    /**
     * 替代行某策略的数量类型
     */
    public final static String KEY_REPQTYTYPE = "repqtytype";

    /**
     * 替代行某策略的固定损耗
     */
    public final static String KEY_REPFIXSCRAP = "repfixscrap";

    /**
     * 替代行某策略的损耗率%
     */
    public final static String KEY_REPSCRAPRATE = "repscraprate";

    /**
     * 替代行某策略的替代数量/替代比例
     */
    public final static String KEY_REPREPLACERATIO = "repreplaceratio";

    /**
     * 数量行批量开始数量
     */
    public final static String KEY_QTYENTRYBATCHSTARTQTY = "qtyentrybatchstartqty";

    /**
     * 数量行批量结束数量
     */
    public final static String KEY_QTYENTRYBATCHENDQTY = "qtyentrybatchendqty";

    /**
     * 数量行是否分步固定用量
     */
    public final static String KEY_QTYENTRYISSTEPFIX = "qtyentryisstepfix";

    /**
     * 数量行用量分子
     */
    public final static String KEY_QTYENTRYQTYNUMERATOR = "qtyentryqtynumerator";

    /**
     * 数量行用量分母
     */
    public final static String KEY_QTYENTRYQTYDENOMINATOR = "qtyentryqtydenominator";

    /**
     * 数量行固定损耗
     */
    public final static String KEY_QTYENTRYFIXSCRAP = "qtyentryfixscrap";

    /**
     * 数量行损耗率
     */
    public final static String KEY_QTYENTRYSCRAPRATE = "qtyentryscraprate";

    /**
     * BOM实体替代物料字段Key值
     */
    public final static String KEY_BOM_MATERIALID = "entrymaterialid";

    /**
     * BOM实体替代BOM版本字段Key值
     */
    public final static String KEY_BOM_BOMBERSIONID = "entryversion";

    /**
     * BOM实体BOM用量分子字段Key值
     */
    public final static String KEY_BOM_QTYNUMERATOR = "entryqtynumerator";

    /**
     * BOM实体BOM用量分母字段Key值
     */
    public final static String KEY_BOM_QTYDENOMINATOR = "entryqtydenominator";

    /**
     * BOM实体生效日期Key值
     */
    public final static String KEY_BOM_ENTRYVALIDDATE = "entryvaliddate";

    /**
     * BOM实体失效日期Key值
     */
    public final static String KEY_BOM_ENTRYINVALIDDATE = "entryinvaliddate";

    /**
     * BOM实体是否替代件Key值
     */
    public final static String KEY_BOM_ENTRYISREPLACE = "entryisreplace";

    /**
     * BOM实体替代方案Key值
     */
    public final static String KEY_BOM_ENTRYREPLACEPLAN = "entryreplaceplan";

    /**
     * BOM实体替代方案组Key值
     */
    public final static String KEY_BOM_ENTRYREPLACEGROUP = "entryreplacegroup";

    /**
     * BOM实体是否按替代方案替代Key值
     */
    public final static String KEY_BOM_ENTRYISREPLACEPLANMM = "entryisreplaceplanmm";

    /**
     * BOM实体辅助属性Key值
     */
    public final static String KEY_BOM_ENTRYAUXPROPERTY = "entryauxproperty";

    /**
     * BOM实体替代策略Key值
     */
    public final static String KEY_BOM_ENTRYREPLACESTRA = "entryreplacestra";

    /**
     * BOM实体替代方式Key值
     */
    public final static String KEY_BOM_ENTRYREPLACEMETHOD = "entryreplacemethod";

    /**
     * BOM实体单据内替代对象替代组Key值
     */
    public final static String KEY_BOM_ENTRYREPBYNUM = "entryrepbynum";

    /**
     * BOM实体零星领料替代组Key值
     */
    public final static String KEY_BOM_ENTRYGROUPREPCLASS = "entrygrouprepclass";

    /**
     * BOM实体齐套投料替代组Key值
     */
    public final static String KEY_BOM_ENTRYKITTINGREPCLASS = "entrykittingrepclass";

    /**
     * BOM实体替代数量/替代比例Key值
     */
    public final static String KEY_BOM_ENTRYREPLACERATIO = "entryreplaceratio";

    /**
     * BOM实体替代按用量比例Key值
     */
    public final static String KEY_BOM_ENTRYBYRATIO = "entrybyratio";

    /**
     * 替代优先级Key值
     */
    public final static String KEY_BOM_REPPRIORITY = "reppriority";

    /**
     * BOM实体分录内码
     */
    public final static String KEY_BOM_ENTRYID = "entryid";

    /**
     * BOM主实体内码
     */
    public final static String KEY_BOM_ID = "id";

    /**
     * BOM单据头序号
     */
    public final static String KEY_BOM_SEQ = "seq";

    /**
     * BOM单据头编码
     */
    public final static String KEY_BOM_NUMBER = "number";

    /**
     * 方案执行时，待更新BOM的替代优先级
     */
    public final static String KEY_PROGRAME_REPPRIORITY = "reppriority";

    /**
     * 方案执行时，待更新BOM的ID
     */
    public final static String KEY_PROGRAME_ID = "id";

    /**
     * 方案执行时，待更新BOM的替代分录ID
     */
    public final static String KEY_PROGRAME_ENTRYID = "entryid";

    /**
     * 方案执行时，待更新BOM的分录序号
     */
    public final static String KEY_PROGRAME_SEQ = "seq";

    /**
     * 方案执行时，待更新BOM单据头编码
     */
    public final static String KEY_PROGRAME_NUMBER = "number";

    /**
     * 方案执行时，替代分录更新的子项物料
     */
    public final static String KEY_PROGRAME_MATERIALID = "entrymaterial";

    /**
     * 方案执行时，替代分录更新的BOM版本
     */
    public final static String KEY_PROGRAME_BOMBERSIONID = "entryversion";

    /**
     * 方案执行时，替代分录更新的BOM用量分子
     */
    public final static String KEY_PROGRAME_QTYNUMERATOR = "entryqtynumerator";

    /**
     * 方案执行时，替代分录更新的BOM用量分母
     */
    public final static String KEY_PROGRAME_QTYDENOMINATOR = "entryqtydenominator";

    /**
     * 方案执行时，替代分录更新的生效日期
     */
    public final static String KEY_PROGRAME_ENTRYVALIDDATE = "entryvaliddate";

    /**
     * 方案执行时，替代分录更新的失效日期
     */
    public final static String KEY_PROGRAME_ENTRYINVALIDDATE = "entryinvaliddate";

    /**
     * 方案执行时，替代分录更新的是否替代件
     */
    public final static String KEY_PROGRAME_ENTRYISREPLACE = "entryisreplace";

    /**
     * 方案执行时，替代分录更新的替代方案
     */
    public final static String KEY_PROGRAME_ENTRYREPLACEPLAN = "entryreplaceplan";

    /**
     * 方案执行时，替代分录更新的替代组
     */
    public final static String KEY_PROGRAME_ENTRYREPLACEGROUP = "entryreplacegroup";

    /**
     * 方案执行时，替代分录更新的是否按替代方案替代
     */
    public final static String KEY_PROGRAME_ENTRYISREPLACEPLANMM = "entryisreplaceplanmm";

    /**
     * 方案执行时，替代分录更新的辅助属性
     */
    public final static String KEY_PROGRAME_ENTRYAUXPROPERTY = "entryauxproperty";

    /**
     * 方案执行时，替代分录更新的替代策略
     */
    public final static String KEY_PROGRAME_ENTRYREPLACESTRA = "entryreplacestra";

    /**
     * 方案执行时，替代分录更新的替代方式
     */
    public final static String KEY_PROGRAME_ENTRYREPLACEMETHOD = "entryreplacemethod";

    /**
     * 方案执行时，替代分录更新的单据内替代对象替代组
     */
    public final static String KEY_PROGRAME_ENTRYREPBYNUM = "entryrepbynum";

    /**
     * 方案执行时，替代分录更新的零星领料替代组
     */
    public final static String KEY_PROGRAME_ENTRYGROUPREPCLASS = "entrygrouprepclass";

    /**
     * 方案执行时，替代分录更新的齐套投料替代组
     */
    public final static String KEY_PROGRAME_ENTRYKITTINGREPCLASS = "entrykittingrepclass";

    /**
     * 方案执行时，替代分录更新的替代数量/替代比例
     */
    public final static String KEY_PROGRAME_ENTRYREPLACERATIO = "entryreplaceratio";

    /**
     * 方案执行时，替代分录更新的替代按用量比例
     */
    public final static String KEY_PROGRAME_ENTRYBYRATIO = "entrybyratio";

    /**
     * 方案日志日志编号
     */
    public final static String KEY_LOG_BILLNO = "billno";

    /**
     * 方案日志状态
     */
    public final static String KEY_LOG_BILLSTATUS = "billstatus";

    /**
     * 方案日志创建人
     */
    public final static String KEY_LOG_CREATOR = "creator";

    /**
     * 方案日志创建时间
     */
    public final static String KEY_LOG_CREATETIME = "createtime";

    /**
     * 方案日志组织编码
     */
    public final static String KEY_LOG_ORG = "org";

    /**
     * 方案日志执行状态
     */
    public final static String KEY_LOG_RUNSTATUS = "runstatus";

    /**
     * 方案日志关联执行进度
     */
    public final static String KEY_LOG_CALCULATEPRO = "calculatepro";

    /**
     * 方案日志替代业务类型
     */
    public final static String KEY_LOG_BIZTYPE = "biztype";

    /**
     * 方案日志更新模式
     */
    public final static String KEY_LOG_UPDATEMODE = "updatemode";

    /**
     * 方案日志的分录序号
     */
    public final static String KEY_LOG_ENTRYSEQ = "seq";

    /**
     * 方案日志的替代方案
     */
    public final static String KEY_LOG_REPLACEPLAN = "replaceplan";

    /**
     * 方案日志的更新类型
     */
    public final static String KEY_LOG_UPDATETYPE = "updatetype";

    /**
     * 方案日志的BOM内码
     */
    public final static String KEY_LOG_BOMID = "bomid";

    /**
     * 方案日志BOM的分录内码
     */
    public final static String KEY_LOG_BOMENTRYID = "bomentryid";

    /**
     * 方案日志的BOM编码
     */
    public final static String KEY_LOG_BOMNUMBER = "bomnumber";

    /**
     * 方案日志的BOM分录序号
     */
    public final static String KEY_LOG_BOMENTRYSEQ = "bomentryseq";

    /**
     * 方案日志的BOM子项物料
     */
    public final static String KEY_LOG_ENTRYMATERIALID = "entrymaterialid";

    /**
     * 方案日志开始时间
     */
    public final static String KEY_LOG_BEGINDATE = "begindate";

    /**
     * 方案日志结束时间
     */
    public final static String KEY_LOG_ENDDATE = "enddate";

    /**
     * 方案日志耗时
     */
    public final static String KEY_LOG_EXECTIMELONG = "exectimelong";

    /**
     * 方案日志的执行状态
     */
    public final static String KEY_LOG_EXECSTATUS = "entryexecstatus";

    /**
     * 方案日志的执行详情
     */
    public final static String KEY_LOG_DETIALLOG = "detiallog";

    /**
     * 方案日志的执行详情前端Tag
     */
    public final static String KEY_LOG_DETIALLOG_TAG = "detiallog_tag";

    /**
     * 方案日志的替代组
     */
    public final static String KEY_LOG_REPLACEGROUP = "replacegroup";

    /**
     * 方案日志的替代优先级
     */
    public final static String KEY_LOG_PRIORITY = "priority";

    /**
     * 方案日志的更新生产计划
     */
    public final static String KEY_LOG_PROGRAMENUMBER = "programenumber";

    /**
     * 返回的校验结果
     */
    public final static String RESULT_RESULT = "result";

    /**
     * 返回的校验信息
     */
    public final static String RESULT_MSG = "msg";

    /**
     * 返回的校验信息前端Tag
     */
    public final static String RESULT_MSG_TAG = "msg_tag";
}
