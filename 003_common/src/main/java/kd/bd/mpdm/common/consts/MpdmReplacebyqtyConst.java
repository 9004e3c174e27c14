/*
 * Keys for the replace-by-quantity entity, named by MPDM_REPLACEBYQTY, and its fields. Unprefixed
 * keys belong to the header: product, organisation, BOM, status. The ENTRYENTITY_ keys cover the
 * replacement-material entry with its quantity, allocated and unallocated amounts. The
 * ENTRYENTITY_LOG_ keys cover a change-log entry whose "src" fields record the values before a
 * change.
 */
package kd.bd.mpdm.common.consts;

/**
 * The LOG_ fields mirror the header one for one, each keeping the earlier value: srcmaterial,
 * srcproduct, srcbom, srcorg, srcunit, srcbillno and srcallocatedqty. SRCROW gives the row number
 * in the log.
 */
public class MpdmReplacebyqtyConst {
	
    /**
	 * 创建组织
	 */
	public static final String CREATEORG="createorg";
	/**
	 * 主制造BOM
	 */
	public static final String BOMID="bomid";
	
	/**
	 * 变更日志分录行号
	 */
	public static final String ENTRYENTITY_LOG_SRCROW="srcrow";
	
	/**
	 * 组织
	 */
	public static final String ORG="org";
	
	/**
	 * 更换前分配数量
	 */
	public static final String ENTRYENTITY_LOG_SRCALLOCATEDQTY = "srcallocatedqty";
	
	/**
	 * 管控策略
	 */
	public static final String CTRLSTRATEGY = "ctrlstrategy";
	
	/**
	 * 变更日志分录
	 */
	public static final String ENTRYENTITY_LOG = "entryentity_log";
	
	/**
	 * 替换物料
	 */
	public static final String ENTRYENTITY_REPLACEMATERIEL = "replacemateriel";
	
	/**
	 * 更换前分录信息
	 */
	public static final String ENTRYENTITY_LOG_SRCENTITY = "srcentity";
	
	/**
	 * 数量替换物料
	 */
	public static final String MPDM_REPLACEBYQTY = "mpdm_replacebyqty";
	
	/**
	 * 更换前单据编码
	 */
	public static final String ENTRYENTITY_LOG_SRCBILLNO = "srcbillno";
	
	/**
	 * 更换前的主制造BOM
	 */
	public static final String ENTRYENTITY_LOG_SRCBOM = "srcbom";
	
	/**
	 * 编码
	 */
	public static final String NUMBER = "number";
	
	/**
	 * 更换前物料
	 */
	public static final String ENTRYENTITY_LOG_SRCMATERIAL = "srcmaterial";
	
	/**
	 * 更换前产品
	 */
	public static final String ENTRYENTITY_LOG_SRCPRODUCT = "srcproduct";
	
	/**
	 * 产品
	 */
	public static final String MATERIAL="material";
	
	/**
	 * 分录
	 */
	public static final String ENTRYENTITY="entryentity";
	
	/**
	 * 是否启用
	 */
	public static final String ENABLE = "enable";
	
	/**
	 * 未分配数量
	 */
	public static final String ENTRYENTITY_UNALLOCATEDQTY = "unallocatedqty";
	
	/**
	 * 替换物料分录:数量
	 */
	public static final String ENTRYENTITY_QTY = "qty";
	
	/**
	 * 更换前单位
	 */
	public static final String ENTRYENTITY_LOG_SRCUNIT = "srcunit";
	
	/**
	 * 名称
	 */
	public static final String NAME = "name";
	
	/**
	 * 分配数量
	 */
	public static final String ENTRYENTITY_ALLOCATEDQTY = "allocatedqty";

	/**
	 * 状态
	 */
	public static final String STATUS = "status";
	
	/**
	 * 更换前组织信息
	 */
	public static final String ENTRYENTITY_LOG_SRCORG = "srcorg";
	
}
