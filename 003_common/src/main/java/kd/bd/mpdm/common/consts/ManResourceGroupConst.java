/*
 * String keys for the human resource group entity and its fields, with no behaviour of their own.
 * They cover master data (number, name, status, enable), audit and change tracking, organisation
 * control (org, useorg, ctrlstrategy, bitindex) and the resource entry fields.
 */
package kd.bd.mpdm.common.consts;

/**
 * Entity name first, then header fields, then the per-row resource fields KEYRESOURCE, CANUSEQTY,
 * SEQ and MANPERSON.
 */
public class ManResourceGroupConst {
	/**
	 * 人力资源组
	 */
	public static final String ENTITY = "mpdm_manresourcegroup";
	/**
	 * id
	 */
	public static final String ID = "id";

	/**
	 * 编码
	 */
	public static final String NUMBER = "number";

	/**
	 * 名称
	 */
	public static final String NAME = "name";

	/**
	 * 状态
	 */
	public static final String STATUS = "status";

	/**
	 * 创建人
	 */
	public static final String CREATOR = "creator";

	/**
	 * 修改人
	 */
	public static final String MODIFIER = "modifier";

	/**
	 * 是否启用
	 */
	public static final String ENABLE = "enable";

	/**
	 * 创建时间
	 */
	public static final String CREATETIME = "createtime";

	/**
	 * Modification timestamp, paired with CREATETIME and MODIFIER.
	 */
	public static final String MODIFYTIME = "modifytime";
	
	/**
	 * MASTERID and CREATEORG carry no comment in the class; their values are the bare field names.
	 */
	public static final String MASTERID ="masterid";
	public static final String CREATEORG ="createorg";

	//组织
	public static final String ORG = "org";
	//使用组织
	public static final String USEORG = "useorg";
	//管控策略
	public static final String CTRLSTRATEGY = "ctrlstrategy";
	
	//采用数据
	public static final String SOURCEDATA = "sourcedata";
	//位索引
	public static final String BITINDEX = "bitindex";
	//源位索引
	public static final String SRCINDEX = "srcindex";
	//源创建组织
	public static final String SRCCREATEORG = "srccreateorg";
	//人力资源
	public static final String MANRESOURCE = "manresource";
	
	/**
	 * Auditor key, paired with AUDITTIME below for the audit record.
	 */
	public static final String AUDITOR = "auditor";
	
	public static final String AUDITTIME = "audittime";
	//关键资源
	public static final String KEYRESOURCE = "keyresource";
	//最大可使用数
	public static final String CANUSEQTY = "canuseqty";
	
	/**
	 * Same "seq" value as BatchMaintainConsts.SEQ.
	 */
	public static final String SEQ = "seq";
	//允许制造人员替换的人力资源
	public static final String MANPERSON = "manperson";
}
