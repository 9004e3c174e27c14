/*
 * Gathers fixed string keys for one entity, its entry collection and its fields, plus one fixed
 * record id, with no logic, shared state or call order. INITID is a boxed Long, so compare it with
 * equals; == on two separately boxed Longs this large compares references.
 */
package kd.bd.mpdm.common.bombasedata;

/**
 * 替代高级设置初始化常量类
 */
public class RepAdvanceInitConsts {

    //实体
    public final static String ENTITY_INIT = "mpdm_replaceadvanceinit";

    //entity
    public final static String ENTRY = "entryentity";

    //固定ID
    public final static Long INITID = 2083620399551101952L;

    /**
     * 初始化状态字段
     */
    public final static String KEY_INITSTATUS = "initstatus";

    /**
     * 是否开启高级设置
     */
    public final static String KEY_ISSTARTADVANCE = "isstartadvance";

    //master
    public final static String KEY_ID = "id";

    public final static String KEY_NUMBER = "number";

    public final static String KEY_NAME = "name";

    public final static String KEY_DESCRIPTION = "description";

    /**
     * Two number/name key pairs follow, one prefixed rep and one prefixed main, each pair
     * differing only by suffix.
     */
    public final static String KEY_REPENTRYFIELDNUMBER = "repentryfieldnumber";

    public final static String KEY_REPENTRYFIELDNAME = "repentryfieldname";

    public final static String KEY_MAINENTRYFIELDNUMBER = "mainentryfieldnumber";

    public final static String KEY_MAINENTRYFIELDNAME = "mainentryfieldname";

    public final static String KEY_ISSYSSET = "issysset";

    public final static String KEY_OTHEREXTDEAL = "otherextdeal";

}
