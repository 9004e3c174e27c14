/*
 * Names of the order-change log entity, its entry table and fields, plus the symbols, colours and
 * date pattern used to render a changed value, such as an old value, the " -> " arrow and the new
 * value, with an up or down mark. A fixed array lists the entry field keys that are examined for
 * changes, and getEntryFields hands it out. getXMFTLogMap is the only method that reads data: it
 * turns the property list of a DynamicObject's type into a map. Apart from that array, nothing is
 * shared and no call order is needed.
 */
package kd.bd.mpdm.common.mftorder.consts;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
	 * 订单变更供应链界面日志表
	 *
	 */
	public class XMftOrderChangeLogConsts{

		/*
		 * 表名
		 */
		public static final String KEY_ENTITYID = "pom_xmftorderlog";
		/**
		 * Key of the entry collection inside the log entity, separate from the header field keys
		 * that follow.
		 */
		public static final String KEY_ENTITYID_ENTRY = "entryentity";

		/*
		 * 字段名
		 */
		public static final String KEY_SRCBILLID = "srcbillid";

		public static final String KEY_SRCBILLNO = "srcbillno";

		public static final String KEY_SRCBILLENTRYSEQ = "srcbillentryseq";

		public static final String KEY_SRCBILLVERSION = "srcbillversion";

		public static final String KEY_ORG = "org";

		/**
		 * Dotted path that reaches the name through the org field rather than naming a field of
		 * its own.
		 */
		public static final String KEY_ORGNAME = "org.name";

		public static final String KEY_SRCBILLENTRYID = "srcbillentryid";

		/**
		 * The x-prefixed keys describe the changed bill, and the src-prefixed keys describe the
		 * source bill it was made from.
		 */
		public static final String KEY_XBILLID = "xbillid";

		public static final String KEY_XBILLNO = "xbillno";

		public static final String KEY_XREASON = "xreason";

		public static final String KEY_CREATOR = "creator";

		public static final String KEY_BIZTIME = "biztime";

		public static final String KEY_XBILLJSON = "xbilljson";

		public static final String KEY_XMDJSON = "xmdjson";

		public static final String KEY_XBILLENTRYID = "xbillentryid";

		public static final String KEY_XBILLENTRYSEQ = "xbillentryseq";

		public static final String KEY_SRCBILLJSON = "srcbilljson";

		/*
		 * 分录字段名
		 */
		private static final String[] ENTRYFIELDS = new String[]{
				"qty",
				"baseqty",
				"auxptyqty",
				"planbegintime",
				"planendtime",
				"iscontrolqty",
				"rcvinhighlimit",
				"rcvinlowlimit",
				"inwarmax",
				"inwarmin",
				"inwardept",
				"warehouse",
				"location",
				"estscrapqty",
				"planpreparetime",
				"materielmasterid",
				"batchno",
				"baseqty",
				"outputoperation",
				"isreqapply",
				"workcenter", // 工作中心
				"manuversion", // 生产版本,pom_mftorder
				"bomid", // 物料清单
				"processroute"// 生产工艺路线
		};

		/*
		 * 变更类型 已新增 已变更
		 */
		public static final String KEY_ENTRY_CHANGETYPE = "changetype";

		/**
		 * Same code as ChangeTypeEnum.MODIFY, so a log entry's changetype and the enum value can
		 * be compared directly.
		 */
		public static final String KEY_ENTRY_CHANGETYPE_MOD = "B";

		/**
		 * Same code as ChangeTypeEnum.NEW; ChangeTypeEnum's "C" for cancel has no matching
		 * constant here.
		 */
		public static final String KEY_ENTRY_CHANGETYPE_NEW = "A";

		/*
		 * 变更项目的key
		 */
		public static final String KEY_ENTRY_SEQFIELD = "seqfield";

		/**
		 * 产出品类
		 */
		public static final String KEY_ENTRY_PRODUCTTYPE = "producttype";
		/**
		 * 物料
		 */
		public static final String KEY_ENTRY_MATERIAL = "material";
		/**
		 * 物料名称
		 */
		public static final String KEY_ENTRY_MATERIALNAME = "materialname";
		/**
		 * 来源单号
		 */
		public static final String KEY_ENTRY_SRCBILLNOENTRY = "srcbillnoentry";
		/**
		 * 来源行号
		 */
		public static final String KEY_ENTRY_SRCBILLSEQENTRY = "srcbillseqentry";
		/**
		 * 生产数量
		 */
		public static final String KEY_ENTRY_QTY = "qty";

		/**
		 * 物料备料日期
		 */
		public static final String KEY_ENTRY_PLANPREPARETIME = "planpreparetime";

		/**
		 * 计划开工日期
		 */
		public static final String KEY_ENTRY_PLANBEGINTIME = "planbegintime";

		/**
		 * 计划完工日期
		 */
		public static final String KEY_ENTRY_PLANENDTIME = "planendtime";

		/**
		 * 入库部门
		 */
		public static final String KEY_ENTRY_INWARDEPT = "inwardept";

		/**
		 * 入库仓库
		 */
		public static final String KEY_ENTRY_WAREHOUSE = "warehouse";

		/**
		 * 入库库位
		 */
		public static final String KEY_ENTRY_LOCATION = "location";
		/**
		 * 允许超交数量
		 */
		public static final String KEY_ENTRY_ISCONTROLQTY = "iscontrolqty";
		/**
		 * 入库超交上限百分比
		 */
		public static final String KEY_ENTRY_RCVINHIGHLIMIT = "rcvinhighlimit";
		/**
		 * 入库少交下限百分比
		 */
		public static final String KEY_ENTRY_RCVINLOWLIMIT = "rcvinlowlimit";
		/**
		 * 入库超交上限数量
		 */
		public static final String KEY_ENTRY_INWARMAX = "inwarmax";
		/**
		 * 入库少交下限数量
		 */
		public static final String KEY_ENTRY_INWARMIN = "inwarmin";

		/**
		 * 变更箭头向上剪头
		 */
		public static final String KEY_CHANGE_FLAG_UP = "↑";
		/**
		 * 变更箭头向下箭头
		 */
		public static final String KEY_CHANGE_FLAG_DOWM = "↓";

		/**
		 * 变更箭头
		 */
		public static final String KEY_CHANGE_FLAG_TRAN = " -> ";

		/**
		 * 变更箭头文本颜色
		 */
		public static final String KEY_CHANGE_FLAG_TRAN_COLOR = "blue";
		/**
		 * 变更向上箭头文本颜色
		 */
		public static final String KEY_CHANGE_FLAG_TRAN_COLOR_UP = "red";
		/**
		 * 变更向下箭头文本颜色
		 */
		public static final String KEY_CHANGE_FLAG_TRAN_COLOR_DOWM = "green";

		/**
		 * 物料单位
		 */
		public static final String KEY_ENTRY_MATERIALUNITID = "unit";

		/**
		 * 数量精度
		 */
		public static final String KEY_ENTRY_PRECISION = "precision";

		/**
		 * 精度取舍 1:四舍五入;2:舍位;3:进位
		 */
		public static final String KEY_ENTRY_PRECISIONACCOUNT = "precisionaccount";

		/**
		 * 日期格式
		 */
		public static final String KEY_ENTRY_DATEFORMAT = "yyyy/MM/dd HH:mm";

		/**
		 * 批号
		 */
		public static final String KEY_ENTRY_BATCHNO ="batchno";

		/**
		 * 基本单位数量
		 */
		public static final String KEY_ENTRY_BASEQTY ="baseqty";
		/**
		 * 产出工序
		 */
		public static final String KEY_ENTRY_OUTPUTOPERATION = "outputoperation";
		/**
		 * 是否申请领料
		 */
		public static final String KEY_ENTRY_ISREQAPPLY = "isreqapply";
		/**
		 * A and B mark the two sides of one change, kept as single-letter codes like the change
		 * type codes.
		 */
		public static final String KEY_CHANGE_STATUS = "changestatus";//变更前，变更后
		public static final String KEY_CHANGE_STATUS_A = "A";
		public static final String KEY_CHANGE_STATUS_B = "B";

		public static final String KEY_USEORGIDFILTER = "useorgIdFilter";
		public static final String KEY_TBMAIN = "tbmain";
		public static final String KEY_BOS_LIST = "bos_list";
		public static final String KEY_CHANGELOG = "tblshowchangelog";
		/**
		 * These four keys hold the same strings as the last four entries of the entry field array,
		 * so either can be used to name those fields.
		 */
		public static final String KEY_WORKCENTER = "workcenter"; // 工作中心
		public static final String KEY_MANUVERSION= "manuversion"; // 生产版本,pom_mftorder
		public static final String KEY_BOMID= "bomid"; // 物料清单
		public static final String KEY_PROCESSROUTE= "processroute"; // 生产工艺路线
		/**获取分录字段名
		 * *@return String[]
		 */
		 public static String[] getEntryFields(){
			// Returns the class's own array and not a copy, so any element a caller writes into it
			// is seen by every later caller.
			return ENTRYFIELDS;
		}

		 public static final String KEY_CHANGELOGDETAIL = "changelogdetail";

		/**
		 * returnMap <p>
		 * returnMap <字段key, 字段key>
		 * @param addNew  参数，
		 * @return Map
		 */
		public static Map<String, String> getXMFTLogMap(DynamicObject addNew){
			// Every key maps to itself, giving a name lookup for the object's type; a type with
			// fields srcbillid and org gives {srcbillid=srcbillid, org=org}. A null argument fails
			// on the next line.
			Map<String, String> logMap = new HashMap<>(16);
			DataEntityPropertyCollection properties= addNew.getDynamicObjectType().getProperties();
			// Covers every property declared on the object's type, whatever values the object
			// holds; a name repeated in the collection would overwrite the earlier, identical
			// entry.
			for (IDataEntityProperty iDataEntityProperty : properties) {
				logMap.put(iDataEntityProperty.getName(), iDataEntityProperty.getName());
			}
			return logMap;

		}
	}
