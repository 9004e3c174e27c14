package kd.bd.mpdm.opplugin.manufacturemodel;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TechnicsTplValidators extends AbstractValidator {
	
	private void unauditCheck(int i, Set<Long> ids) {
		DynamicObject obj = this.dataEntities[i].getDataEntity();
		//反审核时，如果存在下游工序计划，则中断操作
		if (ids.contains(Long.parseLong(obj.getPkValue().toString()))) {
			this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("存在下游工序计划,不允许反审核。", "TechnicsTplValidators_72", "bd-mpdm-opplugin", new Object[0]));
		}

	}
	
	private void deleteCheck(int i, Set<Long> ids) {
		DynamicObject obj = this.dataEntities[i].getDataEntity();
		//删除时，如果存在下游工序计划，则中断操作
		if (ids.contains(Long.parseLong(obj.getPkValue().toString()))) {
			this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("存在下游工序计划,不允许删除。", "TechnicsTplValidators_74", "bd-mpdm-opplugin", new Object[0]));
		}

	}

	/** <p>Title: getParentPlanIds</p>  
	 * <p>Description:获取以当前工序计划为上游的工序计划ID</p>  
	 * @return 下游工序计划ID 
	 */
    private Set<Long> getParentPlanIds() {
        //工艺计划的ID
        Set<String> technicsIds = new HashSet<>(16);
        //下游工序计划ID
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < this.dataEntities.length; i++) {
        	technicsIds.add(this.dataEntities[i].getDataEntity().getPkValue().toString());
        }
        if (technicsIds.isEmpty()) {
        	return ids;
        }
        // Returns the ids of records whose parentplanid is one of the pks in this batch. An empty
        // batch returns before dataEntities[0] is touched.
        String algoKey = "kd.bd.mpdm.opplugin.manufacturemodel.TechnicsTplValidators.getParentPlanIds";

        // The entity type of the first entity is queried, so every entity in the batch is assumed
        // to share it. The DataSet is closed by try-with-resources even if reading a row throws.
        try (DataSet dataset = QueryServiceHelper.queryDataSet(algoKey, this.dataEntities[0].getDataEntity().getDataEntityType().getName(),
                "id", new QFilter("parentplanid", "in", technicsIds).toArray(), null)) {
            for (Row row : dataset) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }
    
	/** <p>Title: auditCheck</p>  
	 * <p>Description:审核校验，上游订单须已审核</p>  
	 * @param i 
	 */
	private void auditCheck(int i) {
		DynamicObject obj = this.dataEntities[i].getDataEntity();
		// With the autoAudit option set, the upstream order check is skipped.
		if (this.getOption().containsVariable("autoAudit")) {
            return;
        }

		// The audit passes only if an order with this entry id exists and has billstatus "C".
		QFilter filter = new QFilter("treeentryentity.id", "in", obj.getDynamicObject("mftentryseq").getPkValue());// 生产订单分录
        QFilter filter1 = new QFilter("billstatus", "=", "C");// 生产订单单据状态
        boolean isExist = ORM.create().exists(this.getOrderBillType(), new QFilter[] {
                filter, filter1 });
        if (!isExist) {
			this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("上游%1$s未审核。", "TechnicsTplValidators_198", "bd-mpdm-opplugin", new Object[0]), this.getOrderBillName()));
		}

	}

	/** <p>Title: saveCheck</p>  
	 * <p>Description:保存校验</p>
	 * @param operate
	 * @param i
	 */
	private void saveCheck(String operate,int i) {
		DynamicObject obj = this.dataEntities[i].getDataEntity();
		obj.getDynamicObject("material");
		String orderEntityName = this.getOrderBillType();
		DynamicObject processroute = obj.getDynamicObject("processroute");
		// For prop_mftorder orders the route is read from programme, not processroute.
		if ("prop_mftorder".equalsIgnoreCase(orderEntityName)) {
			processroute = obj.getDynamicObject("programme");
		}
		checkHead(obj,operate,i);//检查表头
		// sfc_mromanuftech records get only the header checks; their operation rows are never
		// validated.
		if (!dataEntities[i].getDataEntity().getDataEntityType().getName().equals("sfc_mromanuftech")) {
			DynamicObjectCollection entryCol = obj
					.getDynamicObjectCollection("oprentryentity");
			if (entryCol.size() > 0) {
				for (int j = 0; j < entryCol.size(); j++) {
					DynamicObject entryObj = entryCol.get(j);
					// Null and zero are both rejected. compareTo is used so that a value such as
					// 0.000 also counts as zero, which equals would not do because of its scale.
					if (this.isNull(entryObj.get("headqty"))
							|| entryObj.getBigDecimal("headqty").compareTo(BigDecimal.ZERO) == 0) {
						// The isPropManftech messages name only the operation number; the other
						// branch also names the sequence (oprparent).
						if (isPropManftech()) {
							this.addErrorMessage(
									this.dataEntities[i],
										String.format(ResManager.loadKDString("“表头数量”不能为 0（工序号：%1$s）。", "TechnicsTplValidators_490", "bd-mpdm-opplugin", new Object[0]),
												entryObj.getString("oprno")));
							
						} else {
							this.addErrorMessage(
									this.dataEntities[i],
										String.format(ResManager.loadKDString("“表头数量”不能为0（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_190", "bd-mpdm-opplugin", new Object[0]),
												entryObj.getString("oprparent"),
												entryObj.getString("oprno")));
							
						}

					}
					if (this.isNull(entryObj.get("operationqty"))
							|| entryObj.getBigDecimal("operationqty").compareTo(BigDecimal.ZERO) == 0) {
						if (isPropManftech()) {
							this.addErrorMessage(
									this.dataEntities[i],
										String.format(ResManager.loadKDString("“工序数量”不能为 0（工序号：%1$s）。", "TechnicsTplValidators_491", "bd-mpdm-opplugin", new Object[0]),
												entryObj.getString("oprno")));
							
						} else {
							this.addErrorMessage(
									this.dataEntities[i],
										String.format(ResManager.loadKDString("“工序数量”不能为0（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_191", "bd-mpdm-opplugin", new Object[0]),
												entryObj.getString("oprparent"),
												entryObj.getString("oprno")));
							
						}
					}
					if (this.isNull(entryObj.getDynamicObject("headunit"))) {
						if (isPropManftech()) {
							this.addErrorMessage(
									this.dataEntities[i],
										String.format(ResManager.loadKDString("“表头单位”不能为空（工序号：%1$s）。", "TechnicsTplValidators_571", "bd-mpdm-opplugin", new Object[0]),
												entryObj.getString("oprno")));
							
						} else {
							this.addErrorMessage(
									this.dataEntities[i],
										String.format(ResManager.loadKDString("“表头单位”不能为空（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_271", "bd-mpdm-opplugin", new Object[0]),
												entryObj.getString("oprparent"),
												entryObj.getString("oprno")));
							
						}
					}
					if (!this.isNull(obj
							.getDynamicObject("transactiontype"))) {
						DynamicObjectCollection subEntryCol = entryObj
								.getDynamicObjectCollection("actsubentryentity");
						// At least one activity is required only when a transaction type is set.
						// For prop_manftech the rule applies only to rows with isstage set.
						if (!obj.getDataEntityType().getName().equals("sfc_mromanuftech") && (!"prop_manftech".equalsIgnoreCase(obj.getDataEntityType().getName()) || entryObj.getBoolean("isstage")) && subEntryCol.size() == 0) {
							if ("prop_manftech".equalsIgnoreCase(obj.getDataEntityType().getName())) {
								this.addErrorMessage(
										this.dataEntities[i],
											String.format(ResManager.loadKDString("请至少录入一条工序活动（工序号：%1$s）。", "TechnicsTplValidators_326", "bd-mpdm-opplugin", new Object[0]),
													entryObj.getString("oprno")));
							} else {
								this.addErrorMessage(
										this.dataEntities[i],
											String.format(ResManager.loadKDString("工序至少录入一条工序活动（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_306", "bd-mpdm-opplugin", new Object[0]),
													entryObj.getString("oprparent"),
													entryObj.getString("oprno")));
								
							}
						}
					}
					// For prop_manftech, a row without isstage skips the strategy check and all of
					// its activity checks below.
					if ("prop_manftech".equalsIgnoreCase(obj.getDataEntityType().getName())) {
						if (!entryObj.getBoolean("isstage")) {
							continue;
						}
						if (entryObj.getDynamicObject("oprctrlstrategy") == null) {
							this.addErrorMessage(
									this.dataEntities[i],
										String.format(ResManager.loadKDString("“工序控制策略”不能为空（工序号：%1$s）。", "TechnicsTplValidators_320", "bd-mpdm-opplugin", new Object[0]),
												entryObj.getString("oprno")));
							
						}
					}
					DynamicObjectCollection subEntryCol = entryObj
							.getDynamicObjectCollection("actsubentryentity");
					// Each activity must have a process stage and both formulas,
					// actstandardformula and actstandardformula1. Each missing value adds its own
					// message.
					for (int k = 0; k < subEntryCol.size(); k++) {
						DynamicObject subEntryObj = subEntryCol.get(k);
						
						if (isPropManftech()) {
							if (this.isNull(subEntryObj.getString("processstage"))) {
								this.addErrorMessage(
										this.dataEntities[i],
											String.format(ResManager.loadKDString("工序活动分录的“工序阶段”不能为空（工序号：%1$s）。", "TechnicsTplValidators_494", "bd-mpdm-opplugin", new Object[0]),
													entryObj.getString("oprno")));
								


							}
							if (this.isNull(subEntryObj
								.getDynamicObject("actstandardformula"))) {
							this.addErrorMessage(
									this.dataEntities[i],
										String.format(ResManager.loadKDString("请填写工序活动的“标准公式”（工序号：%1$s）。", "TechnicsTplValidators_495", "bd-mpdm-opplugin", new Object[0]),
												entryObj.getString("oprno")));
								
							}
							if (this.isNull(subEntryObj
									.getDynamicObject("actstandardformula1"))) {
								this.addErrorMessage(
										this.dataEntities[i],
											String.format(ResManager.loadKDString("请填写工序活动的“标准公式”（工序号：%1$s）。", "TechnicsTplValidators_495", "bd-mpdm-opplugin", new Object[0]),
													entryObj.getString("oprno")));
									
								}
						} else {
							if (this.isNull(subEntryObj.getString("processstage"))) {
								this.addErrorMessage(
										this.dataEntities[i],
											String.format(ResManager.loadKDString("工序活动分录的“工序阶段”不能为空（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_194", "bd-mpdm-opplugin", new Object[0]),
													entryObj.getString("oprparent"),
													entryObj.getString("oprno")));
									
								}
								if (this.isNull(subEntryObj
									.getDynamicObject("actstandardformula"))) {
								this.addErrorMessage(
										this.dataEntities[i],
											String.format(ResManager.loadKDString("工序活动分录的“标准公式”不能为空（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_195", "bd-mpdm-opplugin", new Object[0]),
													entryObj.getString("oprparent"),
													entryObj.getString("oprno")));
									
								}
								if (this.isNull(subEntryObj
										.getDynamicObject("actstandardformula1"))) {
									this.addErrorMessage(
											this.dataEntities[i],
												String.format(ResManager.loadKDString("工序活动分录的“标准公式”不能为空（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_195", "bd-mpdm-opplugin", new Object[0]),
														entryObj.getString("oprparent"),
														entryObj.getString("oprno")));
										
									}
						}

					}
				}

			}
		}

	}
	
	/** <p>Title: checkHead</p>  
	 * <p>Description:校验表头</p>  
	 * @param obj
	 * @param operate
	 * @param i
	 */
	private void checkHead(DynamicObject obj,String operate,int i) {
		// Header errors are added one after another without returning, so one record can report
		// several of them.
		if (this.isNull(obj
				.getDynamicObject("org"))) {
			this. addErrorMessage(this.dataEntities[i], ResManager.loadKDString("“生产组织”不能为空。", "TechnicsTplValidators_129", "bd-mpdm-opplugin", new Object[0]));
			
		}

		if (this.isNull(obj.getString("billno"))) {
			this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("“单据编码”不能为空。", "TechnicsTplValidators_130", "bd-mpdm-opplugin", new Object[0]));
			
		}

		if (this.isNull(obj.getDynamicObject("billtype"))) {
			this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("“单据类型”不能为空。", "TechnicsTplValidators_131", "bd-mpdm-opplugin", new Object[0]));
			
		}
		if (this.isNull(obj.getDynamicObject("mftentryseq"))) {
			String info = String.format(ResManager.loadKDString("%1$s行号不能为空。", "TechnicsTplValidators_310", "bd-mpdm-opplugin", new Object[0]),
					this.getOrderBillName());
			this.addErrorMessage(this.dataEntities[i], info);
		}
		// The duplicate-plan check runs only when an entry sequence is set, since a missing one
		// was already reported above.
		if (!this.isNull(obj.getDynamicObject("mftentryseq"))) {
			if (this.isExistsManuftech(obj)) {
				this.addErrorMessage(this.dataEntities[i],String.format(ResManager.loadKDString("%1$s行号已存在工序计划。", "TechnicsTplValidators_196", "bd-mpdm-opplugin", new Object[0]), this.getOrderBillName()));
			}
		}
		// The unit check runs even when header errors were found.
		checkUnit(obj,operate,i);
	}

	/** <p>Title: checkUnit</p>  
	 * <p>Description:检查单位</p>  
	 * @param obj
	 * @param operate
	 * @param i
	 */
	private void checkUnit(DynamicObject obj,String operate,int i) {
		DynamicObject processRoute = obj.getDynamicObject("processroute");// 工艺路线
		// With no route or no entry sequence, the unit check is silently skipped.
		if (processRoute == null) {
			return;
		}
		// The route is reloaded through the helper so that its processentry rows are available.
		processRoute = MsProcessRouteQueryHelper.getDataCacheByID(processRoute.getPkValue());
		DynamicObject mftEntrySeq = obj.getDynamicObject("mftentryseq");
		if (mftEntrySeq == null) {
			return;
		}
		// The upstream entry must match both the order id and the entry id.
		QFilter filter = new QFilter("id", "=", obj.getLong("manufactureorderid"));// 生产订单
		filter.and(new QFilter("treeentryentity.id", "=", mftEntrySeq.getPkValue()));// 生产订单分录
		DynamicObject object = QueryServiceHelper.queryOne(this.getOrderBillType(), // 上游订单
				"treeentryentity.materielmasterid,treeentryentity.baseunit",
				new QFilter[] { filter });

		DynamicObject baseUnit = obj.getDynamicObject("baseunit");// 基本单位
		// If the plan has no base unit, the unit on the upstream order entry is used, but only
		// when its id is positive.
		if (baseUnit == null && object != null && object.getLong("treeentryentity.baseunit") > 0) {
			baseUnit = BusinessDataServiceHelper.loadSingleFromCache(object.getLong("treeentryentity.baseunit"),
					"bd_measureunits");
		}
		// A single space stands in for a missing name so that the message still formats.
		String baseUnitName = (baseUnit != null && baseUnit.getString("name") != null) ? baseUnit.getString("name") : " ";
		DynamicObjectCollection processEntry = processRoute.getDynamicObjectCollection("processentry");
		for (DynamicObject process : processEntry) {
			DynamicObject headUnit = process.getDynamicObject("headunit");// 表头单位
			String headUnitName = (headUnit != null && headUnit.getString("name") != null)
					? headUnit.getString("name") : " ";
			// Null ids are passed when the upstream order, base unit or head unit is absent.
			BigDecimal unitRateConvert = MPDMMftGenStocksUtils.getUnitRateConvert((object == null) ? null
					: Long.valueOf(object.getLong("treeentryentity.materielmasterid")), (baseUnit == null) ? null : Long.valueOf(baseUnit.getLong("id")),
					(headUnit == null) ? null : Long.valueOf(headUnit.getLong("id")));
			// A zero rate is taken to mean there is no conversion between the route's head unit
			// and the base unit. Each route row without one adds its own error; for example, two
			// such rows give two messages.
			if (BigDecimal.ZERO.compareTo(unitRateConvert) == 0) {
				
				// The operation key becomes a label for the message. An unknown key gives an empty
				// label.
				String value = "save".equals(operate) ? ResManager.loadKDString("保存", "TechnicsTplValidators_66", "bd-mpdm-opplugin", new Object[0]) 
						: "submit".equals(operate) ? ResManager.loadKDString("提交", "TechnicsTplValidators_67", "bd-mpdm-opplugin", new Object[0]) 
						: "audit".equals(operate) ? ResManager.loadKDString("审核", "TechnicsTplValidators_68", "bd-mpdm-opplugin", new Object[0])
						: "unaudit".equals(operate) ? ResManager.loadKDString("反审核", "TechnicsTplValidators_69", "bd-mpdm-opplugin", new Object[0])
						: "delete".equals(operate) ? ResManager.loadKDString("删除", "TechnicsTplValidators_70", "bd-mpdm-opplugin", new Object[0]) : "";
				this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工艺路线的表头单位（%1$s）和物料的基本单位（%2$s）不存在单位换算关系，%3$s失败。", "TechnicsTplValidators_197", "bd-mpdm-opplugin", new Object[0]), headUnitName, baseUnitName, value));
					
			}
		}
	}
	

}
