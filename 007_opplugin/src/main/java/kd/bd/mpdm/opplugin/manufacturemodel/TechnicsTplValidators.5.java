package kd.bd.mpdm.opplugin.manufacturemodel;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Runs the submit-time checks on technics templates: header fields, process sequence
 * entries, operation entries, resource sub-entries and activity sub-entries, and adds
 * an error message for each rule that fails. Also holds a few small helpers and
 * order-name lookups.
 */
public class TechnicsTplValidators extends AbstractValidator {

	/**
	 * Runs every submit rule on each data entity. Errors accumulate with no early exit, so one
	 * entity can collect many messages. The operate argument reaches only checkHead.
	 */
	private void submitCheck(String operate) {
		Sets.newHashSet("om_mfttechnics", "sfc_mromanuftech");
		String entityName = "";
		if (dataEntities.length > 0) {
			// The entity name is taken from the first data entity and applied to every row in the
			// batch, so all entities are assumed to share one type. With an empty array it stays
			// "" and no prop_manftech exemption applies.
			entityName = dataEntities[0].getDataEntity().getDataEntityType().getName();
		}
		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObject obj = dataEntities[i].getDataEntity();
			// The header checks run first, then the quantity and required header fields, then the
			// sequence tab, then each operation with its resource and activity rows.
			checkHead(obj, operate, i);
			// 只有在提交的时候才判断数量
			if (isNull(obj.getBigDecimal("qty")) || obj.getBigDecimal("qty").compareTo(BigDecimal.ZERO) == 0) {
				addErrorMessage(dataEntities[i],
						ResManager.loadKDString("“数量”不能为0。", "TechnicsTplValidators_132", "bd-mpdm-opplugin", new Object[0]));
			}

			if (isNull(obj.getDynamicObject("transactiontype"))) {
				addErrorMessage(dataEntities[i],
						ResManager.loadKDString("“事务类型”不能为空。", "TechnicsTplValidators_133", "bd-mpdm-opplugin", new Object[0]));
			}
			if (isNull(obj.get("planstarttime"))) {
				addErrorMessage(dataEntities[i],
						ResManager.loadKDString("“计划开工时间”不能为空。", "TechnicsTplValidators_134", "bd-mpdm-opplugin", new Object[0]));
			}

			if (isNull(obj.get("planfinishtime"))) {
				addErrorMessage(dataEntities[i],
						ResManager.loadKDString("“计划完工时间”不能为空。", "TechnicsTplValidators_135", "bd-mpdm-opplugin", new Object[0]));
			}

			if (isNull(obj.getString("plantype"))) {
				addErrorMessage(dataEntities[i],
						ResManager.loadKDString("“计划类型”不能为空。", "TechnicsTplValidators_136", "bd-mpdm-opplugin", new Object[0]));
			}

			// 生产数据模板不要校验工序序列信息
			if (!"prop_manftech".equalsIgnoreCase(entityName)) {
				DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("proentryentity");
				// An empty sequence tab is reported, and the loop below then simply does not run.
				if (entryCol.size() == 0) {
					addErrorMessage(dataEntities[i],
							ResManager.loadKDString("工序序列信息不允许为空。", "TechnicsTplValidators_81", "bd-mpdm-opplugin", new Object[0]));
				}
				// 校验工序序列页签的信息
				for (int j = 0; j < entryCol.size(); j++) {
					DynamicObject entryObj = (DynamicObject) entryCol.get(j);
					// 序列号不能为空
					if (isNull(entryObj.getString("processseq"))) {
						// Row numbers in messages are 1-based.
						addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列列表第%1$s行分录的“序列号”不能为空。",
								"TechnicsTplValidators_137", "bd-mpdm-opplugin", new Object[0]), (j + 1)));
					}
					// 序列名称不能为空
					if (isNull(entryObj.getString("processseqname"))) {
						// The message names the row by its sequence number, which may itself be
						// blank when line 69 has already reported it.
						addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("请填写工序序列（%1$s）的“序列名称”。",
								"TechnicsTplValidators_199", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("processseq")));
					}
					String processSeq = entryObj.getString("processseq");
					// A sequence passes when any operation row names it in oprparent. The
					// operation list is rescanned for each sequence, and the scan stops at the
					// first match.
					DynamicObjectCollection subEntryCol = obj.getDynamicObjectCollection("oprentryentity");
					// 序列号下至少一条记录
					boolean isExist = false;
					for (int k = 0; k < subEntryCol.size(); k++) {
						DynamicObject subEntryObj = (DynamicObject) subEntryCol.get(k);
						if (processSeq.equals(subEntryObj.getString("oprparent"))) {
							isExist = true;
							break;
						}
					}
					if (!isExist) {
						// 工序序列（%s）至少录入一条工序。
						addErrorMessage(dataEntities[i], String.format(
								ResManager.loadKDString("工序序列（%s）至少录入一条工序。", "TechnicsTplValidators_200", "bd-mpdm-opplugin", new Object[0]),
								entryObj.getString("processseq")));
					}
				}
			}

			// 工序列表信息校验
			DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
			// An empty operation list is reported once, and the per-operation checks are then
			// skipped.
			if (entryCol.size() == 0) {
				addErrorMessage(dataEntities[i],
						ResManager.loadKDString("工序列表信息不允许为空。", "TechnicsTplValidators_85", "bd-mpdm-opplugin", new Object[0]));
			}
			// 工序校验
			for (int j = 0; j < entryCol.size(); j++) {
				DynamicObject entryObj = (DynamicObject) entryCol.get(j);
				// 工序号不能有小数
				if (isPropManftech()) {
					if (entryObj.getInt("oprno") % 1 != 0) {
						addErrorMessage(dataEntities[i],
								String.format(ResManager.loadKDString("“工序号”请录入正整数。",
										"TechnicsTplValidators_572", "bd-mpdm-opplugin",
										new Object[0])));
					}
				} else {
					if (entryObj.getInt("oprno") % 1 != 0) {
						addErrorMessage(dataEntities[i], String.format(
								ResManager.loadKDString("工序号不合法（工序序列：%1$s；工序号：%2$s）。",
										"TechnicsTplValidators_272", "bd-mpdm-opplugin",
										new Object[0]),
								entryObj.getString("oprparent"), entryObj.getString("oprno")));
					}
				}

				// 工序序列必填,且必须是工序序列改页签下存在的
				boolean flag = false;
				// For prop_manftech the parent lookup still runs, but line 141 never reports a
				// miss for that entity. For other entities an empty oprparent leaves flag false,
				// so the row gets both the "empty" message and the "does not exist" message.
				if ("prop_manftech".equalsIgnoreCase(entityName) || !isNull(entryObj.get("oprparent"))) {
					for (int j2 = 0; j2 < obj.getDynamicObjectCollection("proentryentity").size(); j2++) {
						if (entryObj.get("oprparent").equals(((DynamicObject) obj
								.getDynamicObjectCollection("proentryentity").get(j2)).getString("processseq"))) {
							flag = true;
							break;
						}
					}
				} else {
					addErrorMessage(dataEntities[i],
							String.format(ResManager.loadKDString("“工序序列”不能为空（工序号：%1$s）。",
									"TechnicsTplValidators_206", "bd-mpdm-opplugin", new Object[0]),
							entryObj.getString("oprno")));
				}
				// Only non-prop_manftech entities require the parent to exist in the sequence tab.
				if (!flag && !"prop_manftech".equalsIgnoreCase(entityName)) {
					addErrorMessage(dataEntities[i],
							String.format(ResManager.loadKDString("工序序列[%1$s]不存在。", "TechnicsTplValidators_207",
									"bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent")));
				}

				// 工序次级下，导入和新增的数据，加工组织都是不能为空的
				if (isPropManftech()) {
					// The prop_manftech messages cite only the operation number, while the other
					// branch also names the process sequence.
					if (isNull(entryObj.getString("oprorg"))) {
						addErrorMessage(dataEntities[i],
								String.format(ResManager.loadKDString("“加工组织”不能为空（工序号：%1$s）。",
										"TechnicsTplValidators_577", "bd-mpdm-opplugin",
										new Object[0]),
								entryObj.getString("oprno")));
					}
					if (isNull(entryObj.getString("oprno"))) {
						addErrorMessage(dataEntities[i], String.format(
								ResManager.loadKDString("请填写工序序列号%1$s的“工序号”。",
										"TechnicsTplValidators_579", "bd-mpdm-opplugin",
										new Object[0]),
								entryObj.getString("oprparent")));
					}

					if (isNull(entryObj.getString("oprstatus"))) {
						// 状态不能为空
						addErrorMessage(dataEntities[i],
								String.format(ResManager.loadKDString("“状态”不能为空（工序号：%1$s）。",
										"TechnicsTplValidators_582", "bd-mpdm-opplugin",
										new Object[0]),
								entryObj.getString("oprno")));
					}
				} else {
					if (isNull(entryObj.getString("oprorg"))) {
						addErrorMessage(dataEntities[i], String.format(
								ResManager.loadKDString("“加工组织”不能为空（工序序列：%1$s；工序号：%2$s）。",
										"TechnicsTplValidators_277", "bd-mpdm-opplugin",
										new Object[0]),
								entryObj.getString("oprparent"), entryObj.getString("oprno")));
					}
					if (isNull(entryObj.getString("oprno"))) {
						addErrorMessage(dataEntities[i],
								String.format(ResManager.loadKDString(
										"工序序列（%1$s）下工序列表第%2$s行分录的“工序号”不能为空。",
										"TechnicsTplValidators_279", "bd-mpdm-opplugin",
										new Object[0]),
								entryObj.getString("oprparent"), (j + 1)));
					}

					if (isNull(entryObj.getString("oprstatus"))) {
						// 状态不能为空
						addErrorMessage(dataEntities[i],
								String.format(ResManager.loadKDString(
										"工序的“状态”不能为空（工序序列：%1$s；工序号：%2$s）。",
										"TechnicsTplValidators_282", "bd-mpdm-opplugin",
										new Object[0]),
								entryObj.getString("oprparent"), entryObj.getString("oprno")));
					}
				}

				// sfc_mromanuftech skips this whole block: standard quantities, units, planned
				// times, tolerance ratios, time ordering, split scheduling and overlap rules.
				if (!obj.getDataEntityType().getName().equals("sfc_mromanuftech")) {
					if (isPropManftech()) {
						// A missing value and an exact zero are both reported under the same
						// "cannot be 0" message.
						if (isNull(entryObj.get("oprstandardqty"))
								|| entryObj.getBigDecimal("oprstandardqty").compareTo(BigDecimal.ZERO) == 0) {
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString("“工序标准数量”不能为0（工序号：%1$s）。",
											"TechnicsTplValidators_583", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprno")));
						}
						if (isNull(entryObj.get("headqty"))
								|| entryObj.getBigDecimal("headqty").compareTo(BigDecimal.ZERO) == 0) {
							// 表头数量不能为0
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString("“表头数量”不能为0（工序号：%1$s）。",
											"TechnicsTplValidators_589", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprno")));
						}
						if (isNull(entryObj.get("operationqty"))
								|| entryObj.getBigDecimal("operationqty").compareTo(BigDecimal.ZERO) == 0) {
							// 工序数量不能为0
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString("“工序数量”不能为0（工序号：%1$s）。",
											"TechnicsTplValidators_590", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprno")));
						}
						if (isNull(entryObj.get("basebatchqty"))
								|| entryObj.getBigDecimal("basebatchqty").compareTo(BigDecimal.ZERO) == 0) {
							// 基本批量不能为0
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString("“基本批量”不能为0（工序号：%1$s）。",
											"TechnicsTplValidators_591", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprno")));
						}
						if (isNull(entryObj.getString("oprdescription"))) {
							// 工序说明不能为空
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString("请填写“工序说明”（工序号：%1$s）。",
											"TechnicsTplValidators_328", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprno")));
						}
						if (isNull(entryObj.getDynamicObject("oprunit"))) {
							// 工序单位不能为空
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString("请填写“工序单位”（工序号：%1$s）。",
											"TechnicsTplValidators_584", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprno")));
						}
						if (isNull(entryObj.get("oprplanbegintime"))) {
							// 计划开始时间不能为空
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString("请填写“计划开始时间”（工序号：%1$s）。",
											"TechnicsTplValidators_585", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprno")));
						}
						if (isNull(entryObj.get("oprplanfinishtime"))) {
							// 计划完成时间不能为空
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString("请填写“计划完成时间”（工序号：%1$s）。",
											"TechnicsTplValidators_586", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprno")));
						}
						// The tolerance ratios may be zero, but a missing value and a negative
						// value are both rejected.
						if (isNull(entryObj.get("upperratio"))
								|| entryObj.getBigDecimal("upperratio").compareTo(BigDecimal.ZERO) < 0) {
							// 汇报上限允差必填控制,须大于等于0
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString("“汇报上限允差”须大于等于0（工序号：%1$s）。",
											"TechnicsTplValidators_587", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprno")));

						}
						if (isNull(entryObj.get("floorratio"))
								|| entryObj.getBigDecimal("floorratio").compareTo(BigDecimal.ZERO) < 0) {
							// 汇报下限允差必填控制,须大于等于0
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString("“汇报下限允差”须大于等于0（工序号：%1$s）。",
											"TechnicsTplValidators_588", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprno")));
						}
						if (isNull(entryObj.getDynamicObject("headunit"))) {
							// 表头单位不能为空
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString("请填写“表头单位”（工序号：%1$s）。",
											"TechnicsTplValidators_592", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprno")));
						}

						// ----------------时间类校验----------
						// 最早开工时间
						if (entryObj.getDate("oprearliestbegintime") != null
								&& entryObj.getDate("oprlatestbegintime") != null) {
							// Date.after is strict, so equal times pass. For example, earliest
							// 08:00 and latest 08:00 is accepted, while 08:01 against 08:00 is
							// rejected. The comparison runs only when both dates are set.
							if (entryObj.getDate("oprearliestbegintime")
									.after(entryObj.getDate("oprlatestbegintime"))) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“最早开工时间”须早于等于“最晚开工时间”（工序号：%1$s）。",
												"TechnicsTplValidators_593", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprno")));
							}
						}
						// 最早完工时间
						if (entryObj.getDate("oprearliestfinishtime") != null
								&& entryObj.getDate("oprlatestfinishtime") != null) {
							if (entryObj.getDate("oprearliestfinishtime")
									.after(entryObj.getDate("oprlatestfinishtime"))) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“最早完工时间”须早于等于“最晚完工时间”（工序号：%1$s）。",
												"TechnicsTplValidators_594", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprno")));
							}
						}
						if (entryObj.getDate("oprearliestbegintime") != null
								&& entryObj.getDate("oprearliestfinishtime") != null) {
							if (entryObj.getDate("oprearliestbegintime")
									.after(entryObj.getDate("oprearliestfinishtime"))) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“最早开工时间”须早于等于“最早完工时间”（工序号：%1$s）。",
												"TechnicsTplValidators_595", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprno")));
							}
						}
						if (entryObj.getDate("oprlatestbegintime") != null
								&& entryObj.getDate("oprlatestfinishtime") != null) {
							if (entryObj.getDate("oprlatestbegintime")
									.after(entryObj.getDate("oprlatestfinishtime"))) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“最晚开工时间”须早于等于“最晚完工时间”（工序号：%1$s）。",
												"TechnicsTplValidators_596", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprno")));
							}
						}

						// With split scheduling on, a suggested split quantity or minimum work
						// time of zero is rejected. With it off, only negative values are
						// rejected, so zero is allowed.
						if (entryObj.getBoolean("oprissplit")) {
							// 如果启用拆分排程，那么建议拆分数量和最小加工时间不能为0
							BigDecimal qty = entryObj.getBigDecimal("oprsuggestsplitqty");
							if (qty.compareTo(BigDecimal.ZERO) == 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"工序启用拆分排程，“工序排程”的“建议拆分数量”须大于0（工序号：%1$s）。",
												"TechnicsTplValidators_597", "bd-mpdm-opplugin",
												new Object[0]), entryObj.getString("oprno")));
							}
							qty = entryObj.getBigDecimal("oprminworktime");
							if (qty.compareTo(BigDecimal.ZERO) == 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"工序启用拆分排程，“工序排程”的“最小加工时间”须大于0（工序号：%1$s）。",
												"TechnicsTplValidators_598", "bd-mpdm-opplugin",
												new Object[0]), entryObj.getString("oprno")));
							}
						} else {
							// 如果启用拆分排程false,那么值必须大等于0
							BigDecimal qty = entryObj.getBigDecimal("oprsuggestsplitqty");
							if (qty.compareTo(BigDecimal.ZERO) < 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“工序排程”的“建议拆分数量”须大于等于0（工序号：%1$s）。",
												"TechnicsTplValidators_599", "bd-mpdm-opplugin",
												new Object[0]), entryObj.getString("oprno")));
							}
							qty = entryObj.getBigDecimal("oprminworktime");
							if (qty.compareTo(BigDecimal.ZERO) < 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“工序排程”的“最小加工时间”须大于等于0（工序号：%1$s）。",
												"TechnicsTplValidators_600", "bd-mpdm-opplugin",
												new Object[0]), entryObj.getString("oprno")));
							}
						}
						// With process overlap on, an overlap time or overlap batch of zero is
						// rejected. With it off, zero is allowed and only negative values are
						// reported.
						if (entryObj.getBoolean("oprisprocessoverlap")) {
							BigDecimal qty = entryObj.getBigDecimal("oprminoverlaptime");
							if (qty.compareTo(BigDecimal.ZERO) == 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"当前工序为重叠工序，“重叠最小时间”须大于0（工序号：%1$s）。",
												"TechnicsTplValidators_601", "bd-mpdm-opplugin",
												new Object[0]), entryObj.getString("oprno")));
							}
							qty = entryObj.getBigDecimal("oproverlapqty");
							if (qty.compareTo(BigDecimal.ZERO) == 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"当前工序为重叠工序，“重叠批量”须大于0（工序号：%1$s）。",
												"TechnicsTplValidators_602", "bd-mpdm-opplugin",
												new Object[0]), entryObj.getString("oprno")));
							}
						} else {
							BigDecimal qty = entryObj.getBigDecimal("oprminoverlaptime");
							if (qty.compareTo(BigDecimal.ZERO) < 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“重叠最小时间”须大于等于0（工序号：%1$s）。",
												"TechnicsTplValidators_603", "bd-mpdm-opplugin",
												new Object[0]), entryObj.getString("oprno")));
							}
							qty = entryObj.getBigDecimal("oproverlapqty");
							if (qty.compareTo(BigDecimal.ZERO) < 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“重叠批量”须大于等于0（工序号：%1$s）。",
												"TechnicsTplValidators_604", "bd-mpdm-opplugin",
												new Object[0]), entryObj.getString("oprno")));
							}
						}
					}
					// 非生产数据模板
					else {
						// 工作中心不能为空
						if (!obj.getDataEntityType().getName().equals("prop_manftech")) {
							if (isNull(entryObj.getDynamicObject("oprworkcenter"))) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“工作中心”不能为空（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_278", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
							}
						}
						// 工序控制策略不能为空
						if (!"prop_manftech".equalsIgnoreCase(obj.getDataEntityType().getName())) {
							if (isNull(entryObj.getDynamicObject("oprctrlstrategy"))) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“工序控制策略”不能为空（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_281", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
							}
						}
						if (isNull(entryObj.get("oprstandardqty"))
								|| entryObj.getBigDecimal("oprstandardqty").compareTo(BigDecimal.ZERO) == 0) {
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString(
											"“工序标准数量”不能为0（工序序列：%1$s；工序号：%2$s）。",
											"TechnicsTplValidators_283", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
						}
						if (isNull(entryObj.get("headqty"))
								|| entryObj.getBigDecimal("headqty").compareTo(BigDecimal.ZERO) == 0) {
							// 表头数量不能为0
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString(
											"“表头数量”不能为0（工序序列：%1$s；工序号：%2$s）。",
											"TechnicsTplValidators_289", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
						}
						if (isNull(entryObj.get("operationqty"))
								|| entryObj.getBigDecimal("operationqty").compareTo(BigDecimal.ZERO) == 0) {
							// 工序数量不能为0
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString(
											"“工序数量”不能为0（工序序列：%1$s；工序号：%2$s）。",
											"TechnicsTplValidators_290", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
						}
						if (isNull(entryObj.get("basebatchqty"))
								|| entryObj.getBigDecimal("basebatchqty").compareTo(BigDecimal.ZERO) == 0) {
							// 基本批量不能为0
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString(
											"“基本批量”不能为0（工序序列：%1$s；工序号：%2$s）。",
											"TechnicsTplValidators_291", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
						}

						// The message depends on the data entity's type name. Both branches report
						// the same missing description.
						if (isNull(entryObj.getString("oprdescription"))) {
							// 工序说明不能为空
							if (!"prop_manftech".equalsIgnoreCase(obj.getDataEntityType().getName())) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“工序说明”不能为空（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_280", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
							} else {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString("请填写“工序说明”（工序号：%1$s）。",
												"TechnicsTplValidators_328", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprno")));
							}
						}
						if (isNull(entryObj.getDynamicObject("oprunit"))) {
							// 工序单位不能为空
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString(
											"“工序单位”不能为空（工序序列：%1$s；工序号：%2$s）。",
											"TechnicsTplValidators_284", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
						}
						if (isNull(entryObj.get("oprplanbegintime"))) {
							// 计划开始时间不能为空
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString(
											"“计划开始时间”不能为空（工序序列：%1$s；工序号：%2$s）。",
											"TechnicsTplValidators_285", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
						}
						if (isNull(entryObj.get("oprplanfinishtime"))) {
							// 计划完成时间不能为空
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString(
											"“计划完成时间”不能为空（工序序列：%1$s；工序号：%2$s）。",
											"TechnicsTplValidators_286", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
						}

						// Zero is a valid ratio here; only null or negative values fail.
						if (isNull(entryObj.get("upperratio"))
								|| entryObj.getBigDecimal("upperratio").compareTo(BigDecimal.ZERO) < 0) {
							// 汇报上限比例必填控制,须大于等于0
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString(
											"“汇报上限比例”须大于等于0（工序序列：%1$s；工序号：%2$s）。",
											"TechnicsTplValidators_287", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
						}
						if (isNull(entryObj.get("floorratio"))
								|| entryObj.getBigDecimal("floorratio").compareTo(BigDecimal.ZERO) < 0) {
							// 汇报下限比例必填控制,须大于等于0
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString(
											"“汇报下限比例”须大于等于0（工序序列：%1$s；工序号：%2$s）。",
											"TechnicsTplValidators_288", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
						}
						if (isNull(entryObj.getDynamicObject("headunit"))) {
							// 表头单位不能为空
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString(
											"“表头单位”不能为空（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_292",
											"bd-mpdm-opplugin", new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
						}
						// ----------------时间类校验----------
						// 最早开工时间
						if (entryObj.getDate("oprearliestbegintime") != null
								&& entryObj.getDate("oprlatestbegintime") != null) {
							// This pair uses the same strict after() test, so equal earliest and
							// latest start times pass. It is skipped when either date is empty.
							if (entryObj.getDate("oprearliestbegintime")
									.after(entryObj.getDate("oprlatestbegintime"))) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“最早开工时间”须大于等于“最晚开工时间”（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_293", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
							}
						}
						// 最早完工时间
						if (entryObj.getDate("oprearliestfinishtime") != null
								&& entryObj.getDate("oprlatestfinishtime") != null) {
							if (entryObj.getDate("oprearliestfinishtime")
									.after(entryObj.getDate("oprlatestfinishtime"))) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"工序的“最早完工时间”不能晚于“最晚完工时间”（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_294", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
							}
						}
						if (entryObj.getDate("oprearliestbegintime") != null
								&& entryObj.getDate("oprearliestfinishtime") != null) {
							if (entryObj.getDate("oprearliestbegintime")
									.after(entryObj.getDate("oprearliestfinishtime"))) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"工序的“最早开始时间”不能晚于“最早完工时间”（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_295", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
							}
						}
						if (entryObj.getDate("oprlatestbegintime") != null
								&& entryObj.getDate("oprlatestfinishtime") != null) {
							if (entryObj.getDate("oprlatestbegintime")
									.after(entryObj.getDate("oprlatestfinishtime"))) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"工序的“最晚开始时间”不能晚于“最晚完工时间”（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_296", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
							}
						}
						// This uses the same split-scheduling rule as the prop_manftech branch,
						// with messages that also name the process sequence.
						if (entryObj.getBoolean("oprissplit")) {
							// 如果启用拆分排程，那么建议拆分数量和最小加工时间不能为0
							BigDecimal qty = entryObj.getBigDecimal("oprsuggestsplitqty");
							if (qty.compareTo(BigDecimal.ZERO) == 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"工序启用拆分排程，“建议拆分数量”须大于0（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_297", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
							}
							qty = entryObj.getBigDecimal("oprminworktime");
							if (qty.compareTo(BigDecimal.ZERO) == 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"工序启用拆分排程，“最小加工时间”须大于0（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_298", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
							}
						} else {
							// 如果启用拆分排程false,那么值必须大等于0
							BigDecimal qty = entryObj.getBigDecimal("oprsuggestsplitqty");
							if (qty.compareTo(BigDecimal.ZERO) < 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“建议拆分数量”须大于等于0（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_299", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
							}
							qty = entryObj.getBigDecimal("oprminworktime");
							if (qty.compareTo(BigDecimal.ZERO) < 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“最小加工时间”须大于等于0（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_300", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
							}
						}
						// This uses the same overlap rule as the prop_manftech branch, with
						// messages that also name the process sequence.
						if (entryObj.getBoolean("oprisprocessoverlap")) {
							// 如果是重叠工序
							BigDecimal qty = entryObj.getBigDecimal("oprminoverlaptime");
							if (qty.compareTo(BigDecimal.ZERO) == 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"重叠工序，“重叠最小时间”须大于0（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_301", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
							}
							qty = entryObj.getBigDecimal("oproverlapqty");
							if (qty.compareTo(BigDecimal.ZERO) == 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"重叠工序，“重叠批量”须大于0（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_302", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
							}
						} else {
							BigDecimal qty = entryObj.getBigDecimal("oprminoverlaptime");
							if (qty.compareTo(BigDecimal.ZERO) < 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“重叠最小时间”不能为0（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_303", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
							}
							qty = entryObj.getBigDecimal("oproverlapqty");
							if (qty.compareTo(BigDecimal.ZERO) < 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“重叠批量”不能为0（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_304", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
							}
						}
					}
				}
				// Every resource row needs a resource code. Prop_manftech messages cite the
				// 1-based row number, while the others cite the sequence and operation number.
				DynamicObjectCollection subEntryCol = entryObj.getDynamicObjectCollection("ressubentryentity");
				if (isPropManftech()) {
					for (int k = 0; k < subEntryCol.size(); k++) {
						DynamicObject subEntryObj = (DynamicObject) subEntryCol.get(k);
						// 资源编码不能为空
						if (isNull(subEntryObj.getDynamicObject("schresource"))) {
							addErrorMessage(dataEntities[i], String.format(
									ResManager.loadKDString("请填写“工序排程设置”第%1$s 行的“资源编码”（工序号：%2$s）。",
											"TechnicsTplValidators_605", "bd-mpdm-opplugin",
											new Object[0]),
									(k + 1), entryObj.getString("oprno")));
						}
					}
				} else {
					for (int k = 0; k < subEntryCol.size(); k++) {
						DynamicObject subEntryObj = (DynamicObject) subEntryCol.get(k);

						// 资源编码不能为空
						if (isNull(subEntryObj.getDynamicObject("schresource"))) {
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString(
											"工序排程分录中，“资源编码”不能为空（工序序列：%1$s；工序号：%2$s）。",
											"TechnicsTplValidators_305", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
						}
					}
				}

				// 活动分录校验
				if (!isNull(obj.getDynamicObject("transactiontype"))) {
					// The activity sub-entries are read only when the header has a transaction
					// type. The activity-count rule below is skipped entirely without one.
					subEntryCol = entryObj.getDynamicObjectCollection("actsubentryentity");

					// At least one activity row is required unless the entity is sfc_mromanuftech.
					// For prop_manftech it is required only on stage operations (isstage). Other
					// entities always require it.
					if (!obj.getDataEntityType().getName().equals("sfc_mromanuftech") && (!"prop_manftech"
							.equalsIgnoreCase(obj.getDataEntityType().getName()) || entryObj.getBoolean("isstage"))
							&& subEntryCol.size() == 0) {
						// The message wording differs by entity. prop_manftech cites only the
						// operation number.
						if ("prop_manftech".equalsIgnoreCase(obj.getDataEntityType().getName())) {
							addErrorMessage(dataEntities[i],
									String.format(
											ResManager.loadKDString("请至少录入一条工序活动（工序号：%1$s）。",
													"TechnicsTplValidators_326", "bd-mpdm-opplugin",
													new Object[0]),
											entryObj.getString("oprno")));
						} else {
							addErrorMessage(dataEntities[i],
									String.format(
											ResManager.loadKDString(
													"工序至少录入一条工序活动（工序序列：%1$s；工序号：%2$s）。",
													"TechnicsTplValidators_306", "bd-mpdm-opplugin",
													new Object[0]),
											entryObj.getString("oprparent"), entryObj.getString("oprno")));
						}
					}
				}
				// For prop_manftech, an operation that is not a stage ends here: the continue
				// skips the control-strategy check and every activity-row check below, and moves
				// on to the next operation row.
				if ("prop_manftech".equalsIgnoreCase(obj.getDataEntityType().getName())) {
					if (!entryObj.getBoolean("isstage")) {
						continue;
					}
					// 工序录入 是否是工序阶段 操作 下面的工序控制策略是否不能为空
					if (entryObj.getDynamicObject("oprctrlstrategy") == null) {
						addErrorMessage(dataEntities[i],
								String.format(
										ResManager.loadKDString("“工序控制策略”不能为空（工序号：%1$s）。",
												"TechnicsTplValidators_320", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprno")));
					}

				}
				// 生产数据工序活动分录控制字段和非生产数据分别控制
				if (isPropManftech()) {
					for (int k = 0; k < subEntryCol.size(); k++) {
						DynamicObject subEntryObj = (DynamicObject) subEntryCol.get(k);
						// sfc_mromanuftech skips the stage and formula checks, but its activity
						// rows still get the quantity and time-order checks below.
						if (!obj.getDataEntityType().getName().equals("sfc_mromanuftech")) {
							if (isNull(subEntryObj.getString("processstage"))) {
								addErrorMessage(dataEntities[i], String.format(
										ResManager.loadKDString("请填写“计划活动信息”第%1$s行的“工序阶段”（工序号：%2$s）。",
												"TechnicsTplValidators_607", "bd-mpdm-opplugin",
												new Object[0]),
										(k + 1), entryObj.getString("oprno")));
							}

							if (isNull(subEntryObj.getDynamicObject("actstandardformula"))) {
								addErrorMessage(dataEntities[i], String.format(
										ResManager.loadKDString("请填写“计划活动信息”第%1$s行的“标准公式”（工序号：%2$s）。",
												"TechnicsTplValidators_608", "bd-mpdm-opplugin",
												new Object[0]),
										(k + 1), entryObj.getString("oprno")));
							}
							// Both formula fields are required, and both report under the same
							// message key, so two blank formulas on one row give two identical
							// messages.
							if (isNull(subEntryObj.getDynamicObject("actstandardformula1"))) {
								addErrorMessage(dataEntities[i], String.format(
										ResManager.loadKDString("请填写“计划活动信息”第%1$s行的“标准公式”（工序号：%2$s）。",
												"TechnicsTplValidators_608", "bd-mpdm-opplugin",
												new Object[0]),
										(k + 1), entryObj.getString("oprno")));
							}
						}
						// The basic activity quantity may be zero; only negative values fail.
						if (subEntryObj.getBigDecimal("actqty").compareTo(BigDecimal.ZERO) < 0) {
							addErrorMessage(dataEntities[i],
									String.format(
											ResManager.loadKDString("“计划活动信息”的“基本数量”须大于等于0（工序号：%1$s）。",
													"TechnicsTplValidators_609", "bd-mpdm-opplugin",
													new Object[0]),
											entryObj.getString("oprno")));
						}
						// 计划开始时间<=计划完工时间
						if (subEntryObj.getDate("actplanbegintime") != null
								&& subEntryObj.getDate("actplanfinishtime") != null) {
							if (subEntryObj.getDate("actplanbegintime")
									.after(subEntryObj.getDate("actplanfinishtime"))) {
								addErrorMessage(dataEntities[i],
										String.format(
												ResManager.loadKDString(
														"工序活动分录第%1$s行“计划开始时间”须早于等于“计划完成时间”（工序号：%2$s）。",
														"TechnicsTplValidators_611", "bd-mpdm-opplugin",
														new Object[0]),
												(k + 1), entryObj.getString("oprno")));
							}

						}

					}
				} else {
					for (int k = 0; k < subEntryCol.size(); k++) {
						DynamicObject subEntryObj = (DynamicObject) subEntryCol.get(k);
						if (!obj.getDataEntityType().getName().equals("sfc_mromanuftech")) {
							if (isNull(subEntryObj.getString("processstage"))) {
								addErrorMessage(dataEntities[i], String.format(
										ResManager.loadKDString(
												"工序活动分录第%3$s行“工序阶段”不能为空（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_307", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno"), (k + 1)));
							}

							if (isNull(subEntryObj.getDynamicObject("actstandardformula"))) {
								addErrorMessage(dataEntities[i], String.format(
										ResManager.loadKDString(
												"工序活动分录第%3$s行“标准公式”不能为空（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_308", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno"), (k + 1)));
							}
							if (isNull(subEntryObj.getDynamicObject("actstandardformula1"))) {
								addErrorMessage(dataEntities[i], String.format(
										ResManager.loadKDString(
												"工序活动分录第%3$s行“标准公式”不能为空（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_308", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno"), (k + 1)));
							}
						}
						if (subEntryObj.getBigDecimal("actqty").compareTo(BigDecimal.ZERO) < 0) {
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString(
											"“基本数量”须大于等于0（工序序列：%1$s；工序号：%2$s）。",
											"TechnicsTplValidators_309", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
						}
						// 计划开始时间<=计划完工时间
						if (subEntryObj.getDate("actplanbegintime") != null
								&& subEntryObj.getDate("actplanfinishtime") != null) {
							if (subEntryObj.getDate("actplanbegintime")
									.after(subEntryObj.getDate("actplanfinishtime"))) {
								addErrorMessage(dataEntities[i], String.format(
										ResManager.loadKDString(
												"工序活动分录第%3$s行“计划开始时间”不能晚于“计划完成时间”（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_311", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno"), (k + 1)));
							}

						}

					}
				}
			}
		}
	}

	/**
	 * This returns true when another record of the same entity type already uses this record's
	 * mftentryseq. The record's own id is excluded, so saving it again does not count as a
	 * duplicate.
	 */
	private boolean isExistsManuftech(DynamicObject obj) {
		boolean isExists = false;
		// mftentryseq must be set, because a null reference makes getPkValue throw before the
		// query runs.
		if (ORM.create().exists(obj.getDataEntityType().getName(),
				new QFilter[] { new QFilter("mftentryseq", "=", obj.getDynamicObject("mftentryseq").getPkValue()),
						new QFilter("id", "!=", obj.getPkValue()) })) {
			isExists = true;
		}
		return isExists;
	}

	/**
	 * 是否为生产数据模板实体
	 */
	private boolean isPropManftech() {
		return "prop_manftech".equalsIgnoreCase(getEntityKey());
	}

	/**
	 * 判断值是否为空，如果是文本就判断是否为空格和null值
	 **/
	private boolean isNull(Object obj) {

		// Strings made only of whitespace count as empty. Any other type counts as empty only when
		// null, so a BigDecimal zero is not empty and callers test for zero separately.
		if (obj instanceof String) {
			return obj == null || obj.toString().trim().length() == 0;
		} else {
			return obj == null;
		}
	}

	/**
	 * 查询关联的生产订单的业务状态，调用失败时返回空列表
	 */
	public static List<String> mftOrderBizStatus(DynamicObject dynamicObject, String entityName) {
		// The list starts empty, so any failure of the remote call, including an Error, yields an
		// empty list rather than an exception.
		List<String> operate = new ArrayList<>();
		try {
			// The service result is cast unchecked to a list of strings.
			operate = (List<String>) DispatchServiceHelper.invokeBizService("mmc", "pom", "IPomMftOrderService",
					"mftOrderBizstatus", new Object[] { dynamicObject, entityName });
		} catch (Throwable t) {
		}
		return operate;
	}

	/**
	 * 取前台传递的订单类型，否则根据当前的工艺模板实体来判断
	 */
	protected String getOrderBillType() {
		// The default is pom_mftorder. An orderBillType option always wins over the entity key,
		// and only the exact keys om_mfttechnics and prop_manftech map to other order types.
		String orderBillType = "pom_mftorder";
		if (getOption().containsVariable("orderBillType")) {
			orderBillType = getOption().getVariableValue("orderBillType");
		} else {
			String entityKey = getEntityKey();
			// These key tests are case-sensitive, unlike isPropManftech(), which ignores case.
			if ("om_mfttechnics".equals(entityKey)) {
				orderBillType = "om_mftorder";
			} else if ("prop_manftech".equals(entityKey)) {
				orderBillType = "prop_mftorder";
			}
		}
		return orderBillType;
	}

	/**
	 * 取前台传递过来的生产工单名称
	 */
	protected String getOrderBillName() {
		// This is the localized default name, used only when the caller passes no orderBillName
		// option.
		String orderBillName = ResManager.loadKDString("生产工单", "TechnicsTplValidators_151", "bd-mpdm-opplugin",
				new Object[0]);
		if (getOption().containsVariable("orderBillName")) {
			orderBillName = getOption().getVariableValue("orderBillName");
		}
		return orderBillName;
	}

}
