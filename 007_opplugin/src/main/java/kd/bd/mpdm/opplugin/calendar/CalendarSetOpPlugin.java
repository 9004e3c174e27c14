/*
 * Handles save and submit for calendar-setting records. It first loads the fields the later steps
 * read. Before the transaction it fills a blank number or name from the object type and its bound
 * organization, workshop or work center, then sorts each calendar entry's date rows and renumbers
 * their seq. After the transaction it asks the calendar service to sync calendars for the saved
 * record's id. CalendarSetValidatorPlugin is registered as this operation's validator.
 */
package kd.bd.mpdm.opplugin.calendar;

import kd.bd.mpdm.common.calendar.CalendarDateCollComparatorImpl;
import kd.bd.mpdm.common.calendar.impl.CalendarServiceImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * mpdm_calendarset 操作插件
 */
public class CalendarSetOpPlugin extends AbstractOpBizRuleAction {

	private static final Log log = LogFactory.getLog(CalendarSetOpPlugin.class);
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {

		// Every property read later is listed so the operation loads it: objecttype, the number
		// and name of the org, workshop and work center, the entry flags and the date rows that
		// are sorted.
		e.getFieldKeys().add("id");
		e.getFieldKeys().add("number");
		e.getFieldKeys().add("objecttype");
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("org.number");
		e.getFieldKeys().add("org.name");
		e.getFieldKeys().add("enable");
		e.getFieldKeys().add("status");
		e.getFieldKeys().add("name");
		e.getFieldKeys().add("workcenter");
		e.getFieldKeys().add("workcenter_id");
		e.getFieldKeys().add("workcenter.number");
		e.getFieldKeys().add("workcenter.name");
		
		e.getFieldKeys().add("workshop");
		e.getFieldKeys().add("workshop_id");
		e.getFieldKeys().add("workshop.number");
		e.getFieldKeys().add("workshop.name");
		
		e.getFieldKeys().add("entryentity");
		e.getFieldKeys().add("entryentity.seq");
		e.getFieldKeys().add("entryentity.calendar");
		e.getFieldKeys().add("entryentity.iseffectplan");
		e.getFieldKeys().add("entryentity.iseffectproduct");
		e.getFieldKeys().add("entryentity.iseffectproject");
		
		
		e.getFieldKeys().add("dateentry");
		e.getFieldKeys().add("dateentry.seq");
		e.getFieldKeys().add("dateentry.workdate");
		e.getFieldKeys().add("dateentry.datetype");
		e.getFieldKeys().add("dateentry.entrycalendar");
		e.getFieldKeys().add("dateentry.entrymodifydate");
		e.getFieldKeys().add("dateentry.entrymodifyer");
	}
	/**
	 * 是否根据编码生成文本
	 */
	private boolean isNumber(String atype) {
		// Only the exact text "number" selects the number; any other value, null included, selects
		// the name.
		return "number".equals(atype);
	}
	/**
	 * 生成编码、名称
	 */
	private String genString(DynamicObject data, String atype) {
		// Builds "<objecttype>_<number or name>". For example, objecttype "B" with workshop number
		// "WS01" gives "B_WS01". Any type other than "A" or "B", null included, reads the work
		// center.
		String objectType = data.getString("objecttype");
		StringBuilder sb = new StringBuilder();
		sb.append(objectType).append("_");
		if ("A".equals(objectType)) {
			sb.append(data.getDynamicObject("org").getString(isNumber(atype) ? "number" : "name"));
		} else if ("B".equals(objectType)) {
			sb.append(data.getDynamicObject("workshop").getString(isNumber(atype) ? "number" : "name"));
		} else {
			sb.append(data.getDynamicObject("workcenter").getString(isNumber(atype) ? "number" : "name"));
		}
		return sb.toString();
	}
	/**
	 * 启动事务之前对日期行排序，遍历设置seq值
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String operateKey = e.getOperationKey();
		DynamicObject[] billDataEntities = e.getDataEntities();
		for (DynamicObject data : billDataEntities) {
			// Only save and submit change the data; any other operation key leaves the records as
			// they are.
			if ("save".equals(operateKey) || "submit".equals(operateKey)) {
				String number = data.getString("number");
				String name = data.getString("name");
				if (StringUtils.isEmpty(number)) {
					data.set("number", genString(data, "number"));
				}
				if (StringUtils.isEmpty(name)) {
					data.set("name", genString(data, "name"));
				}
				DynamicObjectCollection coll = data.getDynamicObjectCollection("entryentity");
				for (DynamicObject entry : coll) {
					DynamicObjectCollection dtColl = entry.getDynamicObjectCollection("dateentry");
					// Lists with zero or one row are neither sorted nor renumbered, so their
					// existing seq values stay.
					if (dtColl != null && dtColl.size() > 1) {
						dtColl.sort(new CalendarDateCollComparatorImpl());
						for (int i = 0; i < dtColl.size(); i++) {
							// Seq restarts at 1 in the sorted order, so three sorted rows get 1, 2
							// and 3 whatever their earlier values were.
							dtColl.get(i).set("seq", i + 1);
						}
					}
				}
			}
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		String operateKey = e.getOperationKey();
		DynamicObject[] billDataEntities = e.getDataEntities();
		for (DynamicObject data : billDataEntities) {
			if ("save".equals(operateKey) || "submit".equals(operateKey)) {
				// 对编辑数据生成同步日日历
				Long setId = data.getLong("id");
				// An id that is null or 0 means the record has no stored key, so no sync is
				// requested. The tag passed is "setting_save" or "setting_submit".
				if (setId != null && !setId.equals(0L)) {
					CalendarServiceImpl.getInstance().syncCalendar(0L, setId, "setting_" + operateKey);
				}
			}
		}
	}

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    	e.getValidators().add(new CalendarSetValidatorPlugin());
    }
}
