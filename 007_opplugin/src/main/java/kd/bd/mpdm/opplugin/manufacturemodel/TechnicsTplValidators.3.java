package kd.bd.mpdm.opplugin.manufacturemodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import kd.bd.mpdm.common.utils.CheckManuOrderUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Validates reverse-execute, cancel and uncancel operations on the operation entries of a
 * process-plan bill. Each check looks only at entries whose primary key is in
 * getManftechEntryID(). Every problem is collected per data entity and reported in one
 * addErrorMessage call.
 */
public class TechnicsTplValidators extends AbstractValidator {

	/**
	 * Reverse-execute to release: the bill must have billstatus "C", and each selected entry must
	 * not be voided and must be in status "E", "F" or "G".
	 */
	private void validDonothingUnrelase() {
		// Holds the keys of bills already reported as not audited, so a later data entity with the
		// same key in this batch is skipped instead of reporting the same error again.
		LinkedHashSet<Object> list = new LinkedHashSet<>();
		List<Object> message = this.getManftechEntryID();
		// With no selected entry keys there is nothing to check, so no data entity gets an error.
		if (message == null) {
			return;
		}
		for (int i = 0; i < this.dataEntities.length; ++i) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", billPK);
			if (list.contains(billPK)) {
				continue;
			}
			if (obj.getDataEntityType().getName() == null) {
				continue;
			}
			// Any finding from isDataChange goes into the same error list as the status checks
			// below.
			DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id",
					new QFilter[] { qfilter }, "id");
			this.isDataChange(errors, col);
			// The bill is reloaded by key, so the status checks use the stored values rather than
			// the entity passed in.
			DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK,
					obj.getDataEntityType().getName());
			// An unaudited bill skips all entry checks and gets only this message.
			if (!"C".equals(technicsBill.get("billstatus"))) {
				errors.add(ResManager.loadKDString("工序计划未审核，不允许反执行至下达。",
						"TechnicsTplValidators_36", "bd-mpdm-opplugin", new Object[0]));
				errors.add("\n");
				list.add(billPK);
			} else {
				// obj now holds the manufacturing order entry linked to the bill. Its key is what
				// the order-side task-status check receives.
				obj = technicsBill.getDynamicObject("mftentryseq");
				StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(this.getOrderBillType(),
						"checkTaskStatus", ResManager.loadKDString("反执行至下达",
								"TechnicsTplValidators_37", "bd-mpdm-opplugin", new Object[0]),
						obj.getPkValue(), this.getOrderBillName());
				// An empty buffer means the order side raised no objection.
				if (error.length() > 0) {
					errors.add(error.toString());
				}
				DynamicObjectCollection entryCol = technicsBill
						.getDynamicObjectCollection("oprentryentity");
				for (int j = 0; j < entryCol.size(); ++j) {
					DynamicObject entryObj = (DynamicObject) entryCol.get(j);
					// Each entry is compared with every selected key. The break after a match
					// means an entry is checked at most once, even if its key is listed twice.
					for (Object object : message) {
						if (!entryObj.getPkValue().equals(object)) {
							continue;
						}
						// The voided check and the status check both run, so one entry can add two
						// messages.
						if (entryObj.getBoolean("oprinvalid")) {
							// The prop_manftech form reports only the operation number. Other
							// forms also report the operation sequence.
							if (this.isPropManftech()) {
								errors.add(String.format(ResManager.loadKDString("工序已作废，不能反执行至下达（工序号：%1$s）。",
										"TechnicsTplValidators_557", "bd-mpdm-opplugin", new Object[0]),
										entryObj.getString("oprno")));
							} else {
								errors.add(String.format(
										ResManager.loadKDString("工序已作废，不允许反执行至下达（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_257", "bd-mpdm-opplugin", new Object[0]),
										entryObj.getString("oprparent"),
										entryObj.getString("oprno")));
							}
							errors.add("\n");
						}
						if ("1002".equals(entryObj.getString("machiningtype"))) {
						}
						// Per the message text, these are started, finished and closed. Any other
						// status, including null, is rejected.
						final ArrayList<String> status = new ArrayList<String>(Arrays.asList("E", "F", "G"));
						if (!status.contains(entryObj.getString("oprstatus"))) {
							if (this.isPropManftech()) {
								errors.add(String.format(
										ResManager.loadKDString("工序状态为“开工”、“完工”或者“关闭”时，才能反执行至下达（工序号：%1$s）。",
												"TechnicsTplValidators_559", "bd-mpdm-opplugin", new Object[0]),
										entryObj.getString("oprno")));
							} else {
								errors.add(String.format(
										ResManager.loadKDString("工序状态为“开工”、“完工”或者“关闭”时，才可反执行至下达（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_259", "bd-mpdm-opplugin", new Object[0]),
										entryObj.getString("oprparent"),
										entryObj.getString("oprno")));
							}
							errors.add("\n");
						}
						break;
					}
				}
			}
			this.addErrorMessage(i, errors);
		}
	}

	/**
	 * Reverse-execute to start: same flow as release, but only statuses "F" and "G" (finished,
	 * closed) are allowed.
	 */
	private void validDonothingUnstart() {
		LinkedHashSet<Object> list = new LinkedHashSet<>();
		List<Object> message = this.getManftechEntryID();
		if (message == null) {
			return;
		}
		for (int i = 0; i < this.dataEntities.length; ++i) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", billPK);
			if (list.contains(billPK)) {
				continue;
			}
			if (obj.getDataEntityType().getName() == null) {
				continue;
			}
			DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id",
					new QFilter[] { qfilter }, "id");
			this.isDataChange(errors, col);
			DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK,
					obj.getDataEntityType().getName());
			if (!"C".equals(technicsBill.get("billstatus"))) {
				errors.add(ResManager.loadKDString("工序计划未审核，不允许反执行至开工。",
						"TechnicsTplValidators_41", "bd-mpdm-opplugin", new Object[0]));
				errors.add("\n");
				list.add(billPK);
			} else {
				obj = technicsBill.getDynamicObject("mftentryseq");
				StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(this.getOrderBillType(),
						"checkTaskStatus", ResManager.loadKDString("反执行至开工",
								"TechnicsTplValidators_42", "bd-mpdm-opplugin", new Object[0]),
						obj.getPkValue(), this.getOrderBillName());
				if (error.length() > 0) {
					errors.add(error.toString());
				}
				DynamicObjectCollection entryCol = technicsBill
						.getDynamicObjectCollection("oprentryentity");
				for (int j = 0; j < entryCol.size(); ++j) {
					DynamicObject entryObj = (DynamicObject) entryCol.get(j);
					for (Object object : message) {
						if (!entryObj.getPkValue().equals(object)) {
							continue;
						}
						if (entryObj.getBoolean("oprinvalid")) {
							if (this.isPropManftech()) {
								errors.add(String.format(ResManager.loadKDString("工序已作废，不能反执行至开工（工序号：%1$s）。",
										"TechnicsTplValidators_560", "bd-mpdm-opplugin", new Object[0]),
										entryObj.getString("oprno")));
							} else {
								errors.add(String.format(
										ResManager.loadKDString("工序已作废，不允许反执行至开工（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_260", "bd-mpdm-opplugin", new Object[0]),
										entryObj.getString("oprparent"),
										entryObj.getString("oprno")));
							}
							errors.add("\n");
						}
						if ("1002".equals(entryObj.getString("machiningtype"))) {
						}
						final ArrayList<String> status = new ArrayList<String>(Arrays.asList("F", "G"));
						if (!status.contains(entryObj.getString("oprstatus"))) {
							if (this.isPropManftech()) {
								errors.add(String.format(
										ResManager.loadKDString("工序状态为“完工”或者“关闭”时，才能反执行至开工（工序号：%1$s）。",
												"TechnicsTplValidators_562", "bd-mpdm-opplugin", new Object[0]),
										entryObj.getString("oprno")));
							} else {
								errors.add(String.format(
										ResManager.loadKDString("工序状态为“完工”或者“关闭”时，才可反执行至开工（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_262", "bd-mpdm-opplugin", new Object[0]),
										entryObj.getString("oprparent"),
										entryObj.getString("oprno")));
							}
							errors.add("\n");
						}
						break;
					}
				}
			}
			this.addErrorMessage(i, errors);
		}
	}

	/**
	 * Reverse-execute to finish: same flow, but only status "G" (closed) is allowed.
	 */
	private void validDonothingUnfinish() {
		LinkedHashSet<Object> list = new LinkedHashSet<>();
		List<Object> message = this.getManftechEntryID();
		if (message == null) {
			return;
		}
		for (int i = 0; i < this.dataEntities.length; ++i) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", billPK);
			// Unlike the other methods, the id query here runs before the duplicate and name
			// checks, so it also runs for entities that are then skipped.
			DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id",
					new QFilter[] { qfilter }, "id");
			if (list.contains(billPK)) {
				continue;
			}
			if (obj.getDataEntityType().getName() == null) {
				continue;
			}
			this.isDataChange(errors, col);
			DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK,
					obj.getDataEntityType().getName());
			if (!"C".equals(technicsBill.get("billstatus"))) {
				errors.add(ResManager.loadKDString("工序计划未审核，不允许反执行至完工。",
						"TechnicsTplValidators_46", "bd-mpdm-opplugin", new Object[0]));
				errors.add("\n");
				list.add(billPK);
			} else {
				obj = technicsBill.getDynamicObject("mftentryseq");
				StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(this.getOrderBillType(),
						"checkTaskStatus", ResManager.loadKDString("反执行至完工",
								"TechnicsTplValidators_47", "bd-mpdm-opplugin", new Object[0]),
						obj.getPkValue(), this.getOrderBillName());
				if (error.length() > 0) {
					errors.add(error.toString());
				}
				DynamicObjectCollection entryCol = technicsBill
						.getDynamicObjectCollection("oprentryentity");
				for (int j = 0; j < entryCol.size(); ++j) {
					DynamicObject entryObj = (DynamicObject) entryCol.get(j);
					for (Object object : message) {
						if (!entryObj.getPkValue().equals(object)) {
							continue;
						}
						if (entryObj.getBoolean("oprinvalid")) {
							if (this.isPropManftech()) {
								errors.add(String.format(ResManager.loadKDString("工序已作废，不能反执行至完工（工序号：%1$s）。",
										"TechnicsTplValidators_563", "bd-mpdm-opplugin", new Object[0]),
										entryObj.getString("oprno")));
							} else {
								errors.add(String.format(
										ResManager.loadKDString("工序已作废，不允许反执行至完工（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_263", "bd-mpdm-opplugin", new Object[0]),
										entryObj.getString("oprparent"),
										entryObj.getString("oprno")));
							}
							errors.add("\n");
						}
						if ("1002".equals(entryObj.getString("machiningtype"))) {
						}
						if (!"G".contains(entryObj.getString("oprstatus"))) {
							if (this.isPropManftech()) {
								errors.add(String.format(
										ResManager.loadKDString("工序状态为“关闭”时，才能反执行至完工（工序号：%1$s）。",
												"TechnicsTplValidators_565", "bd-mpdm-opplugin", new Object[0]),
										entryObj.getString("oprno")));
							} else {
								errors.add(String.format(
										ResManager.loadKDString("工序状态为“关闭”时，才可反执行至完工（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_265", "bd-mpdm-opplugin", new Object[0]),
										entryObj.getString("oprparent"),
										entryObj.getString("oprno")));
							}
							errors.add("\n");
						}
						break;
					}
				}
			}
			this.addErrorMessage(i, errors);
		}
	}

	/**
	 * Cancel (void): there is no billstatus check. A selected entry must be in status "A", "B" or
	 * "C" (created, planned, plan confirmed) and must not already be voided. Unlike the
	 * reverse-execute checks, these messages get no "\n" separator.
	 */
	private void validDonothingCancel() {
		LinkedHashSet<Object> list = new LinkedHashSet<>();
		List<Object> message = this.getManftechEntryID();
		if (message == null) {
			return;
		}
		for (int i = 0; i < this.dataEntities.length; ++i) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", billPK);
			if (list.contains(billPK)) {
				continue;
			}
			if (obj.getDataEntityType().getName() == null) {
				continue;
			}
			DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id",
					new QFilter[] { qfilter }, "id");
			this.isDataChange(errors, col);
			DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK,
					obj.getDataEntityType().getName());
			DynamicObjectCollection entryCol = technicsBill
					.getDynamicObjectCollection("oprentryentity");
			for (int j = 0; j < entryCol.size(); ++j) {
				DynamicObject entryObj = (DynamicObject) entryCol.get(j);
				for (Object object : message) {
					if (!entryObj.getPkValue().equals(object)) {
						continue;
					}
					// Both the status rule and the already-voided rule are checked, so one entry
					// can produce two messages.
					final ArrayList<String> status = new ArrayList<String>(Arrays.asList("A", "B", "C"));
					if (!status.contains(entryObj.getString("oprstatus"))) {
						if (this.isPropManftech()) {
							errors.add(String.format(
									ResManager.loadKDString("作废不成功，状态为“创建”、“计划”或者“计划确认”时才能作废（工序号：%1$s）。",
											"TechnicsTplValidators_566", "bd-mpdm-opplugin", new Object[0]),
									entryObj.getString("oprno")));
						} else {
							errors.add(String.format(
									ResManager.loadKDString("工序状态为“创建”、“计划”或者“计划确认”时，才可作废（工序序列：%1$s；工序号：%2$s）。",
											"TechnicsTplValidators_266", "bd-mpdm-opplugin", new Object[0]),
									entryObj.getString("oprparent"),
									entryObj.getString("oprno")));
						}
					}
					if ("1002".equals(entryObj.getString("machiningtype"))) {
					}
					if (entryObj.getBoolean("oprinvalid")) {
						if (this.isPropManftech()) {
							errors.add(String.format(ResManager.loadKDString("工序已作废，不能重复作废（工序号：%1$s）。",
									"TechnicsTplValidators_568", "bd-mpdm-opplugin", new Object[0]),
									entryObj.getString("oprno")));
						} else {
							errors.add(String.format(
									ResManager.loadKDString("工序已作废，不允许重复作废（工序序列：%1$s；工序号：%2$s）。",
											"TechnicsTplValidators_268", "bd-mpdm-opplugin", new Object[0]),
									entryObj.getString("oprparent"),
									entryObj.getString("oprno")));
						}
					}
					break;
				}
			}
			this.addErrorMessage(i, errors);
		}
	}

	/**
	 * Uncancel: there is no billstatus check. The only rule is that every selected entry must
	 * currently be voided.
	 */
	private void validDonothingUnCancel() {
		LinkedHashSet<Object> list = new LinkedHashSet<>();
		List<Object> message = this.getManftechEntryID();
		if (message == null) {
			return;
		}
		for (int i = 0; i < this.dataEntities.length; ++i) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", billPK);
			if (list.contains(billPK)) {
				continue;
			}
			if (obj.getDataEntityType().getName() == null) {
				continue;
			}
			DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id",
					new QFilter[] { qfilter }, "id");
			this.isDataChange(errors, col);
			DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK,
					obj.getDataEntityType().getName());
			DynamicObjectCollection entryCol = technicsBill
					.getDynamicObjectCollection("oprentryentity");
			for (int j = 0; j < entryCol.size(); ++j) {
				DynamicObject entryObj = (DynamicObject) entryCol.get(j);
				String oprparent = "prop_manftech".equalsIgnoreCase(this.getEntityKey()) ? ""
						: ("[" + entryObj.getString("oprparent") + "]");
				for (Object object : message) {
					if (!entryObj.getPkValue().equals(object)) {
						continue;
					}
					if (!entryObj.getBoolean("oprinvalid")) {
						if (this.isPropManftech()) {
							errors.add(String.format(ResManager.loadKDString("工序未作废，不能反作废（工序号：%1$s）。",
									"TechnicsTplValidators_569", "bd-mpdm-opplugin", new Object[0]),
									entryObj.getString("oprno")));
						} else {
							errors.add(String.format(
									ResManager.loadKDString("工序未作废，不允许反作废（工序序列：%1$s；工序号：%2$s）。",
											"TechnicsTplValidators_269", "bd-mpdm-opplugin", new Object[0]),
									entryObj.getString("oprparent"),
									entryObj.getString("oprno")));
						}
					}
					if ("1002".equals(entryObj.getString("machiningtype"))) {
					}
					break;
				}
			}
			this.addErrorMessage(i, errors);
		}
	}

	/**
	 * Adds no fields of its own, so the validator sees only the properties the base class
	 * prepares.
	 */
	@Override
	public Set<String> preparePropertys() {
		return super.preparePropertys();
	}

}
