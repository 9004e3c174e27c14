/*
 * Checks calendar-setting records on save and submit. The record must have the reference that
 * matches its object type. The same type and node must not appear twice in the batch, and must not
 * already exist in another stored record. No calendar may repeat across its entries. For the
 * organization type, each entry must tick at least one of three applicability flags. repeatDataSet
 * lives for one validate call and is shared by every record in the batch, so duplicates inside one
 * batch are caught before any database check runs.
 */
package kd.bd.mpdm.opplugin.calendar;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产日历设置【mpdm_calendarset】基本校验
 * 	1.根据选中的“对象类型”，“组织”、“车间”、“工作中心”必填校验；
 *  2.相同的组织、相同的车间、相同的工作中心不能重复使用
 */
public class CalendarSetValidatorPlugin extends AbstractValidator {

	private static final String APPPARAM = "bd-mpdm-opplugin";
	
	@Override
	public void validate() {

		String operate = this.getOperateKey();
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		Set<String> repeatDataSet = new HashSet<>(16);
		RefObject<Boolean> inv = new RefObject<>();
		// fromInvoke is true only when the option carries a "frominvoke" variable. The value
		// written into inv is not read.
		boolean fromInvoke = this.getOption().tryGetVariableValue("frominvoke", inv);
		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObject data = dataEntities[i].getDataEntity();
			if ("submit".equals(operate) || "save".equals(operate)) {
				// 当对象类型选中组织、车间、工作中心时，此字段必填。
				DynamicObject org = data.getDynamicObject("org");
				
				DynamicObject workCenter = data.getDynamicObject("workcenter");
				DynamicObject workShop = data.getDynamicObject("workshop");
				
				String type = data.getString("objecttype"); // A:组织，B:车间，C:工作中心
				String orgNamedesc = getOrgNameDesc();
				String workShopNamedesc = getWorkShopNameDesc();
				String workCenterNamedesc = getWorkCenterNameDesc();
				if ("A".equals(type) && org == null) {
					// The same label fills both placeholders, giving for example "...type is 组织,
					// 组织 field is required".
					addErrorMessage(dataEntities[i],String.format(ResManager.loadKDString("当使用对象类型为%1$s时，%2$s字段必录。", "CalendarSetValidatorPlugin_09", APPPARAM, new Object[0]), orgNamedesc, orgNamedesc));
				} else if ("B".equals(type) && workShop == null) {
					long workshopId = data.getLong("workshop_id");
					String errorMsg = ResManager.loadKDString("当使用对象类型为%1$s时，%2$s字段必录。", "CalendarSetValidatorPlugin_09", APPPARAM, new Object[] { workShopNamedesc, workShopNamedesc });
					// A nonzero id with a null object means the id points to data that did not
					// load. When the call comes with frominvoke, the message tells the user to
					// resync the organization tree instead.
					if(workshopId != 0 && fromInvoke) {
						errorMsg = ResManager.loadKDString("当前节点对应的车间数据在系统中不存在，可能已被删除，请重新同步左侧组织树数据。", "CalendarSetValidatorPlugin_12", APPPARAM, new Object[0]);
					}
					addErrorMessage(dataEntities[i], errorMsg);
				} else if ("C".equals(type) && workCenter == null) {
					long workcenterId = data.getLong("workcenter_id");
					String errorMsg = ResManager.loadKDString("当使用对象类型为%1$s时，%2$s字段必录。", "CalendarSetValidatorPlugin_09", APPPARAM, new Object[] { workCenterNamedesc, workCenterNamedesc });
					if(workcenterId != 0 && fromInvoke) {
						errorMsg = ResManager.loadKDString("当前节点对应的工作中心数据在系统中不存在，可能已被删除，请重新同步左侧组织树数据。", "CalendarSetValidatorPlugin_13", APPPARAM, new Object[0]);
					}
					addErrorMessage(dataEntities[i], errorMsg);
				} else {
					// This branch is reached when the type's reference is present, or when the
					// type is not A, B or C (null included). In the second case getBizId returns
					// 0, so the else branch below reports the missing object type.
					Long bizId = getBizId(data);
					if(bizId != null && !bizId.equals(0L)) {
						String repeatKey = getRepeatKeys(data);
						// For example, the first record keyed "B_1001" is accepted, and a second
						// "B_1001" in the same batch gets the error and skips the database check.
						if (!repeatDataSet.add(repeatKey)) {
							addErrorMessage(dataEntities[i],ResManager.loadKDString("本次进行批量保存时存在重复的对象类型和对象数据，不允许操作。", "CalendarSetValidatorPlugin_08", APPPARAM, new Object[0]));
						} else {
							Long setId = data.getLong("id");
							// Passing the record's own id excludes it from the query, so saving an
							// existing record again does not count as a duplicate of itself.
							if (checkHasExistsData(bizId, type, setId)) {
								addErrorMessage(dataEntities[i],String.format(ResManager.loadKDString("已经存在相同对象类型及%1$s的日历设置数据，请切换节点后重试。", "CalendarSetValidatorPlugin_10", APPPARAM, new Object[0]),
										"A".equals(type) ? orgNamedesc : ("B".equals(type) ? workShopNamedesc : workCenterNamedesc)));
							} else { // 生产日历重复，或组织类型下未勾选任一适用项时不允许保存
								DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
								if (entrys == null || entrys.isEmpty()) {
									// A record with no entries skips the calendar checks, and the
									// loop moves on to the next record.
									continue;
								}
								Set<Long> canendarIdSet = new HashSet<>(16);
								// rowIndex counts every entry, including those with no calendar,
								// so reported rows match positions. For entries [X, empty, X], the
								// error names row 3.
								int rowIndex = 0;
								for (DynamicObject entry : entrys) {
									rowIndex++;
									DynamicObject calendar = entry.getDynamicObject("calendar");
									if (calendar == null) {
										continue;
									}
									// The first occurrence of a calendar id is kept and each later
									// repeat is reported.
									if (!canendarIdSet.add(calendar.getLong("id"))) {
										addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第%1$s行分录的生产日历编码“%2$s”重复，不允许保存。", "CalendarSetValidatorPlugin_06", APPPARAM, new Object[0]),
												rowIndex, calendar.getString("number")));
									} else {
										if ("A".equals(data.getString("objecttype"))) {
											if (!entry.getBoolean("iseffectplan")
													&& !entry.getBoolean("iseffectproduct")
													&& !entry.getBoolean("iseffectproject")) {
												addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第%1$s行分录的生产日历编码“%2$s”未勾选适用生产、适用计划、适用项目中的任一项，不允许保存。", "CalendarSetValidatorPlugin_07", APPPARAM, new Object[0]),
														rowIndex, calendar.getString("number")));
											}
										}
									}
								}
							}
						}
					}else {
						addErrorMessage(dataEntities[i],String.format(ResManager.loadKDString("未录入使用对象类型，不允许保存。", "CalendarSetValidatorPlugin_11", APPPARAM, new Object[0]), 
								workCenterNamedesc, workCenterNamedesc));
					}

				}
			}
		}
	}
	/**
	 * 校验数据库里是否已经存在目标记录
	 */
	private boolean checkHasExistsData(Long nodeId, String type, Long setId) {
		// A null or 0 node id returns false without querying.
		if(nodeId == null || nodeId.equals(0L)) {
			return false;
		}
		// 确定查询字段
		String queryField = "A".equals(type) ? "org" : ("B".equals(type) ? "workshop" : "workcenter");
		QFilter qfilter = new QFilter("objecttype", "=", type);
		qfilter.and(new QFilter(queryField, "=", nodeId));
		// A new record (id null or 0) is compared against every stored record; an existing one is
		// compared against all but itself.
		if (setId != null && !setId.equals(0L)) {
			qfilter.and(new QFilter("id", "<>", setId));
		}
		return QueryServiceHelper.exists("mpdm_calendarset", new QFilter[] { qfilter });
	}

	/**
	 * 获取重复判定的关键字（对象节点类型+对象节点ID）
	 */
	private String getRepeatKeys(DynamicObject data) {
		// Key is the type and node id, for example "C_123". validate uses this only after
		// confirming the node id is not null or 0.
		return data.getString("objecttype") + "_" + getBizId(data);
	}
	/**
	 * 获取当前特定类型对应的节点ID（组织、车间、工作中心）
	 */
	private Long getBizId(DynamicObject data) {
		// The primary key is cast to Long. A type other than A, B or C gives 0, which validate
		// treats as no object type entered.
		if ("C".equals(data.getString("objecttype"))) {
			return (Long) data.getDynamicObject("workcenter").getPkValue();
		} else if ("B".equals(data.getString("objecttype"))) {
			return (Long) data.getDynamicObject("workshop").getPkValue();
		} else if ("A".equals(data.getString("objecttype"))) {
			return (Long) data.getDynamicObject("org").getPkValue();
		}
		return 0L;
	}
	/**
	 * 组织显示字段名称
	 */
	private String getOrgNameDesc() {
		// These three labels are loaded from resources on each call, and the loaded text is used
		// inside the error messages.
		return ResManager.loadKDString("组织", "CalendarSetValidatorPlugin_01", APPPARAM, new Object[0]);
	}
	/**
	 * 车间显示字段名称
	 */
	private String getWorkShopNameDesc() {
		return ResManager.loadKDString("车间", "CalendarSetValidatorPlugin_02", APPPARAM, new Object[0]);
	}
	/**
	 * 工作中心显示字段名称
	 */
	private String getWorkCenterNameDesc() {
		return ResManager.loadKDString("工作中心", "CalendarSetValidatorPlugin_03", APPPARAM, new Object[0]);
	}
}
