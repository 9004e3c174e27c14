package kd.bd.mpdm.opplugin.manufacturemodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import kd.bd.mpdm.common.utils.CheckManuOrderUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/*
 * Validation routines that check whether a technics bill's operation entries allow a given
 * status-changing action.
 */
public class TechnicsTplValidators extends AbstractValidator {

	/**
	 * 执行至完工
	 */
	private void validDonothingFinish() {
		// 已校验过ID集
		final LinkedHashSet<Object> list = new LinkedHashSet<>();
		// A null list ends the check for the whole batch with no errors. An empty list still runs
		// the bill and order checks but tests no operation entries.
		List<Object> message = getManftechEntryID();
		if (message == null) {
			return;
		}
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", billPK);
			// Only bills rejected as unaudited are recorded in the set, so a repeat of such a bill
			// later in the batch is skipped without a second message. Audited bills are checked
			// again each time they appear.
			if (!list.contains(billPK)) {
				// A row whose entity type has no name is skipped with no message.
				if (null == obj.getDataEntityType().getName()) {
					continue;
				}
				DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id",
						new QFilter[] { qfilter }, "id");
				// This runs before the bill is loaded, so its messages come first in the list.
				isDataChange(errors, col);
				DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK,
						obj.getDataEntityType().getName());
				// Anything other than "C" counts as unaudited, as the message states. Once this
				// fails, no order or entry check runs for the bill.
				if (!"C".equals(technicsBill.get("billstatus"))) {
					errors.add(
							ResManager.loadKDString("工序计划未审核，不允许执行至完工。", "TechnicsTplValidators_16", "bd-mpdm-opplugin", new Object[0]));
					errors.add("\n");
					list.add(billPK);
				} else {
					// From here obj holds the bill's "mftentryseq" object, not the validated row.
					// Its key is what both order checks receive.
					obj = technicsBill.getDynamicObject("mftentryseq");
					StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(getOrderBillType(),
							"checkTaskStatus", ResManager.loadKDString("执行至完工", "TechnicsTplValidators_17", "bd-mpdm-opplugin", new Object[0]), obj.getPkValue(),
							getOrderBillName());
					if (error.length() > 0) {
						errors.add(error.toString());
					}
					// 校验工单业务状态
					StringBuffer error1 = CheckManuOrderUtil.checkManuOrderEntryStatus(getOrderBillType(),
							"checkBizStatus", ResManager.loadKDString("执行至完工", "TechnicsTplValidators_17", "bd-mpdm-opplugin", new Object[0]), obj.getPkValue(),
							getOrderBillName());
					if (error1.length() > 0) {
						errors.add(error1.toString());
					}
					DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
					for (int j = 0; j < entryCol.size(); j++) {
						DynamicObject entryObj = entryCol.get(j);
						// An entry is tested only when its key is in the ID list. The break stops
						// after the first match, so an ID listed twice still yields one set of
						// messages per entry.
						for (Object object : message) {
							if (!entryObj.getPkValue().equals(object)) {
								continue;
							}

							if (entryObj.getBoolean("oprinvalid")) {
								// This switch picks between a message with only the operation
								// number and one that also names the operation sequence
								// ("oprparent").
								if (isPropManftech()) {
									errors.add(String.format(
											ResManager.loadKDString("工序已作废，不能执行至完工（工序号：%1$s）。",
													"TechnicsTplValidators_545", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprno")));
								} else {
									errors.add(String.format(
											ResManager.loadKDString("工序已作废，不允许执行至完工（工序序列：%1$s；工序号：%2$s）。",
													"TechnicsTplValidators_245", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprparent"), entryObj.getString("oprno")));
								}
								// The "\n" entries separate messages in the joined text passed to
								// addErrorMessage.
								errors.add("\n");
							}
							if ("1002".equals(entryObj.getString("machiningtype"))) {
							}
							// Per the message, "D" is release and "E" is started. Any other
							// status, including null, is rejected.
							ArrayList<String> status = new ArrayList<>(Arrays.asList("D", "E"));
							if (!status.contains(entryObj.getString("oprstatus"))) {
								if (isPropManftech()) {
									errors.add(String.format(
											ResManager.loadKDString("工序状态为“下达”或者“开工”时，才能执行至完工（工序号：%1$s）。",
													"TechnicsTplValidators_547", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprno")));
								} else {
									errors.add(String.format(
											ResManager.loadKDString("工序状态为“下达”或者“开工”时，才可执行至完工（工序序列：%1$s；工序号：%2$s）。",
													"TechnicsTplValidators_247", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprparent"), entryObj.getString("oprno")));
								}
								errors.add("\n");
							}
							break;
						}
					}
				}
				// All messages for the bill are reported once, against row i, after every check
				// has run.
				addErrorMessage(i, errors);
			}
		}
	}

	/**
	 * 执行至关闭
	 */
	private void validDonothingClosed() {
		// 已校验过ID集
		final LinkedHashSet<Object> list = new LinkedHashSet<>();
		// Same flow as the finish check. The entry status rule below differs.
		List<Object> message = getManftechEntryID();
		if (message == null) {
			return;
		}
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", billPK);
			if (!list.contains(billPK)) {
				if (null == obj.getDataEntityType().getName()) {
					continue;
				}
				DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id",
						new QFilter[] { qfilter }, "id");
				isDataChange(errors, col);
				DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK,
						obj.getDataEntityType().getName());
				if (!"C".equals(technicsBill.get("billstatus"))) {
					errors.add(
							ResManager.loadKDString("工序计划未审核，不允许执行至关闭。", "TechnicsTplValidators_21", "bd-mpdm-opplugin", new Object[0]));
					errors.add("\n");
					list.add(billPK);
				} else {
					obj = technicsBill.getDynamicObject("mftentryseq");
					StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(getOrderBillType(),
							"checkTaskStatus", ResManager.loadKDString("执行至关闭", "TechnicsTplValidators_22", "bd-mpdm-opplugin", new Object[0]), obj.getPkValue(),
							getOrderBillName());
					if (error.length() > 0) {
						errors.add(error.toString());
					}
					// 校验工单业务状态
					StringBuffer error1 = CheckManuOrderUtil.checkManuOrderEntryStatus(getOrderBillType(),
							"checkBizStatus", ResManager.loadKDString("执行至关闭", "TechnicsTplValidators_22", "bd-mpdm-opplugin", new Object[0]), obj.getPkValue(),
							getOrderBillName());
					if (error1.length() > 0) {
						errors.add(error1.toString());
					}
					DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
					for (int j = 0; j < entryCol.size(); j++) {
						DynamicObject entryObj = entryCol.get(j);
						for (Object object : message) {
							if (!entryObj.getPkValue().equals(object)) {
								continue;
							}
							if (entryObj.getBoolean("oprinvalid")) {
								if (isPropManftech()) {
									errors.add(String.format(
											ResManager.loadKDString("工序已作废，不能执行至关闭（工序号：%1$s）。",
													"TechnicsTplValidators_548", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprno")));
								} else {
									errors.add(String.format(
											ResManager.loadKDString("工序已作废，不允许执行至关闭（工序序列：%1$s；工序号：%2$s）。",
													"TechnicsTplValidators_248", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprparent"), entryObj.getString("oprno")));
								}
								errors.add("\n");
							}
							if ("1002".equals(entryObj.getString("machiningtype"))) {
							}
							// This is a substring test against "F". Per the message, the status
							// "F" (finished) passes and is the one allowed to close.
							if (!"F".contains(entryObj.getString("oprstatus"))) {
								if (isPropManftech()) {
									errors.add(String.format(
											ResManager.loadKDString("工序状态为“完工”时，才能执行至关闭（工序号：%1$s）。",
													"TechnicsTplValidators_550", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprno")));
								} else {
									errors.add(String.format(
											ResManager.loadKDString("工序状态为“完工”时，才可执行至关闭（工序序列：%1$s；工序号：%2$s）。",
													"TechnicsTplValidators_250", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprparent"), entryObj.getString("oprno")));
								}
								errors.add("\n");
							}
							break;
						}
					}
				}
				addErrorMessage(i, errors);
			}
		}
	}

	/**
	 * 反执行至计划
	 */
	private void validDonothingUnplan() {
		// 已校验过ID集
		final LinkedHashSet<Object> list = new LinkedHashSet<>();
		// Same flow as the finish check, with task status as the only order check.
		List<Object> message = getManftechEntryID();
		if (message == null) {
			return;
		}

		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", billPK);
			if (!list.contains(billPK)) {
				if (null == obj.getDataEntityType().getName()) {
					continue;
				}
				DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id",
						new QFilter[] { qfilter }, "id");
				isDataChange(errors, col);
				DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK,
						obj.getDataEntityType().getName());
				if (!"C".equals(technicsBill.get("billstatus"))) {
					errors.add(
							ResManager.loadKDString("工序计划未审核，不允许反执行至计划。", "TechnicsTplValidators_26", "bd-mpdm-opplugin", new Object[0]));
					errors.add("\n");
					list.add(billPK);
				} else {
					obj = technicsBill.getDynamicObject("mftentryseq");
					StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(getOrderBillType(),
							"checkTaskStatus", ResManager.loadKDString("反执行至计划", "TechnicsTplValidators_27", "bd-mpdm-opplugin", new Object[0]),
							obj.getPkValue(), getOrderBillName());
					if (error.length() > 0) {
						errors.add(error.toString());
					}

					DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
					for (int j = 0; j < entryCol.size(); j++) {
						DynamicObject entryObj = entryCol.get(j);
						for (Object object : message) {
							if (!entryObj.getPkValue().equals(object)) {
								continue;
							}

							if (entryObj.getBoolean("oprinvalid")) {
								if (isPropManftech()) {
									errors.add(String.format(
											ResManager.loadKDString("工序已作废，不能反执行至计划（工序号：%1$s）。",
													"TechnicsTplValidators_551", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprno")));
								} else {
									errors.add(String.format(
											ResManager.loadKDString("工序已作废，不允许反执行至计划（工序序列：%1$s；工序号：%2$s）。",
													"TechnicsTplValidators_251", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprparent"), entryObj.getString("oprno")));
								}
								errors.add("\n");
							}
							if ("1002".equals(entryObj.getString("machiningtype"))) {
							}
							// Per the message, C, D, E, F and G are confirmed, released, started,
							// finished and closed. Each may return to plan.
							ArrayList<String> status = new ArrayList<>(Arrays.asList("C", "D", "E", "F", "G"));
							if (!status.contains(entryObj.getString("oprstatus"))) {
								if (isPropManftech()) {
									errors.add(String.format(
											ResManager.loadKDString(
													"工序状态为“计划确认”、“下达”、“开工”、“完工”或者“关闭”时，才能反执行至计划（工序号：%1$s）。",
													"TechnicsTplValidators_553", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprno")));
								} else {
									errors.add(String.format(
											ResManager.loadKDString(
													"工序状态为“计划确认”、“下达”、“开工”、“完工”或者“关闭”时，才可反执行至计划（工序序列：%1$s；工序号：%2$s）。",
													"TechnicsTplValidators_253", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprparent"), entryObj.getString("oprno")));
								}
								errors.add("\n");
							}
							break;
						}
					}
				}
				addErrorMessage(i, errors);
			}
		}
	}

	/**
	 * 反执行至确认
	 */
	private void validDonothingUnconfirm() {
		// 已校验过ID集
		final LinkedHashSet<Object> list = new LinkedHashSet<>();
		// Same flow as the unplan check, except status "C" is not accepted.
		List<Object> message = getManftechEntryID();
		if (message == null) {
			return;
		}
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", billPK);
			if (!list.contains(billPK)) {
				if (null == obj.getDataEntityType().getName()) {
					continue;
				}
				DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id",
						new QFilter[] { qfilter }, "id");
				isDataChange(errors, col);
				DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK,
						obj.getDataEntityType().getName());
				if (!"C".equals(technicsBill.get("billstatus"))) {
					// Unlike the other checks, this adds no "\n" separator after the message.
					errors.add(String.format(
							ResManager.loadKDString("工序计划未审核，不允许反执行至确认。", "TechnicsTplValidators_31", "bd-mpdm-opplugin", new Object[0])));
					list.add(billPK);
				} else {
					obj = technicsBill.getDynamicObject("mftentryseq");
					StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(getOrderBillType(),
							"checkTaskStatus", ResManager.loadKDString("反执行至确认", "TechnicsTplValidators_32", "bd-mpdm-opplugin", new Object[0]),
							obj.getPkValue(), getOrderBillName());
					if (error.length() > 0) {
						errors.add(error.toString());
					}
					DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
					for (int j = 0; j < entryCol.size(); j++) {
						DynamicObject entryObj = entryCol.get(j);
						for (Object object : message) {
							if (!entryObj.getPkValue().equals(object)) {
								continue;
							}

							if (entryObj.getBoolean("oprinvalid")) {
								if (isPropManftech()) {
									errors.add(String.format(
											ResManager.loadKDString("工序已作废，不能反执行至确认（工序号：%1$s）。",
													"TechnicsTplValidators_554", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprno")));
								} else {
									errors.add(String.format(
											ResManager.loadKDString("工序已作废，不允许反执行至确认（工序序列：%1$s；工序号：%2$s）。",
													"TechnicsTplValidators_254", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprparent"), entryObj.getString("oprno")));
								}
								errors.add("\n");
							}
							if ("1002".equals(entryObj.getString("machiningtype"))) {
							}
							// Confirmed ("C") is left out because only states from release on may
							// return to confirmation.
							ArrayList<String> status = new ArrayList<>(Arrays.asList("D", "E", "F", "G"));
							if (!status.contains(entryObj.getString("oprstatus"))) {
								if (isPropManftech()) {
									errors.add(String.format(
											ResManager.loadKDString("工序状态为“下达”、“开工”、“完工”或者“关闭”时，才能反执行至确认（工序号：%1$s）。",
													"TechnicsTplValidators_556", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprno")));
								} else {
									errors.add(String.format(
											ResManager.loadKDString("工序状态为“下达”、“开工”、“完工”或者“关闭”时，才可反执行至确认（工序序列：%1$s；工序号：%2$s）。",
													"TechnicsTplValidators_256", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprparent"), entryObj.getString("oprno")));
								}
							}
							break;
						}
					}
				}
				addErrorMessage(i, errors);
			}
		}
	}

}
