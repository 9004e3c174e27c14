/*
 * Keeps a material row's base quantity, auxiliary quantity and entered quantity in step when one
 * of them is edited in a bill model. setAucBizQtyAndUnit reads the row's material, reloads it from
 * the material cache, and acts only if it has an auxiliary unit: an edit of qty or baseqty
 * recomputes the auxiliary quantity from the base quantity, while an edit of auxptyqty recomputes
 * the base quantity and then the entered quantity. Each direction first checks the material's
 * conversion direction, so a material set up for one direction ignores edits that need the other.
 * Unit conversion is done by BillUnitAndQtytHelper.getDesQtyConv, and results are written into the
 * treeentryentity row.
 */
package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;

import kd.bd.mpdm.common.enums.UnitConvertDirEnum;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.sdk.annotation.SdkDeprecated;

public class AuxQtyAndUnitHelper {

	/**
	 * 物料单据中，数量联动辅助单位数量
	 * @param bill		单据模型(IDataModel)对象
	 * @param rowindex  变更行号
	 * @param fieldName 变更字段名称
	 * void
	 */
	public static void setAucBizQtyAndUnit(IDataModel bill, int rowindex, String fieldName, Object newValue) {
		
		// The row's material field is an object whose masterid is the material itself; a null at
		// either level leaves the row untouched.
		DynamicObject materialmftinfo = (DynamicObject) bill.getValue("material", rowindex);
		if(materialmftinfo != null){
			DynamicObject material = materialmftinfo.getDynamicObject("masterid");
			
			if(null != material) {
				String selectProperties = "auxptyunit,unitconvertdir";	// 查询控制属性列表

				//查询物料缓存
				material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
				// The cached copy is used from here on, so the auxiliary unit and conversion
				// direction come from the cache rather than from the row's reference.
				DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
				
				if(null != auxptyUnit) {
					switch (fieldName) {
					case "qty":
					case "baseqty":
						// Both qty and baseqty edits recompute auxptyqty from the row's stored
						// baseqty and baseunit, not from the edited value.
						changeUntAndQty(bill.getEntryRowEntity("treeentryentity", rowindex),material,auxptyUnit,"baseqty","baseunit","auxptyqty");
						break;
					case "auxptyqty":
						// Runs the other way: auxiliary quantity to base quantity, then base
						// quantity to qty in the row's own unit.
						changeAuxptyQty(bill.getEntryRowEntity("treeentryentity", rowindex),material,"baseunit","auxptyunit","auxptyqty","baseqty","unit","qty");
						break;
					default:
						break;
					}
				}
			}
			
		}


	}

	/**
	 * 基本单位和基本数量 为第一转换单位和转换数量赋值
	 * @param entry
	 * @param material
	 * @param baseQtyFiledName
	 * @param qtyUnit2ndFiledName
	 */
	@SdkDeprecated
	public static BigDecimal  changeUntAndQty(DynamicObject entry,DynamicObject material,DynamicObject auxptyUnit,String baseQtyFiledName,String baseUnitFiledName,String qtyUnit2ndFiledName) {
		// Stays null when material is null or the direction does not allow base-to-auxiliary
		// conversion; callers must handle a null return.
		BigDecimal QtyUnit2nd = null;
		if(null != material) {
			StringBuilder spBuilder = new StringBuilder();
			// The names gathered here only decide whether to reload; the reload fetches the whole
			// cached material regardless of the list.
			if(!material.containsProperty("auxptyunit")){
				spBuilder.append("auxptyunit");
			}
			if(!material.containsProperty("unitconvertdir")){
				if(spBuilder.length() > 0){
					spBuilder.append(",");
				}
				spBuilder.append("unitconvertdir");
			}
			if(spBuilder.length() > 0){
				material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
			}
			
			String unitConvertDir = material.getString("unitconvertdir");// 转换方向

			// Base-to-auxiliary conversion is allowed for UINV_U2ND or UINVANDU2ND.
			boolean isConvert = UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
				|| UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);
			if(isConvert) {
				BigDecimal baseQty = entry.getBigDecimal(baseQtyFiledName);
				DynamicObject baseUnit = entry.getDynamicObject(baseUnitFiledName);
				
				// 基本数量为零
				if(BigDecimal.ZERO.compareTo(baseQty) == 0) {
					// A zero base quantity sets the auxiliary quantity to zero and returns without
					// calling the converter.
					entry.set(qtyUnit2ndFiledName, BigDecimal.ZERO);
					return BigDecimal.ZERO;
				}
				QtyUnit2nd = BillUnitAndQtytHelper.getDesQtyConv(material,baseUnit,baseQty,auxptyUnit);
				entry.set(qtyUnit2ndFiledName, QtyUnit2nd);
			}
		}
		return QtyUnit2nd;
	}	

	/**
	 * 第一转换单位和第一转换数量 为基本单位和基本数量赋值
	 * @param entry
	 * @param material
	 * @param baseUnitFiledName
	 * @param unit2ndFiledName
	 * @param qtyUnit2ndFiledName
	 * @param baseQtyFiledName
	 */
	private static void changeAuxptyQty(DynamicObject entry, DynamicObject material, String baseUnitFiledName, String unit2ndFiledName, String qtyUnit2ndFiledName,
			String baseQtyFiledName,String unitFiledName,String  qtyFiledName) {
		// A null material leaves the row unchanged.
		if(null != material) {

			StringBuilder spBuilder = new StringBuilder();
			if(!material.containsProperty("auxptyunit")){
				spBuilder.append("auxptyunit");
			}
			if(!material.containsProperty("unitconvertdir")){
				if(spBuilder.length() > 0){
					spBuilder.append(",");
				}
				spBuilder.append("unitconvertdir");
			}
			if(spBuilder.length() > 0){
				//查询物料缓存
				material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
			}
			
			String unitConvertDir = material.getString("unitconvertdir");// 转换方向

			// Auxiliary-to-base conversion is allowed for U2ND_UINV or UINVANDU2ND, the mirror of
			// the check in changeUntAndQty.
			boolean isConvert = UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir)
				|| UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);
			if(isConvert) {
				DynamicObject baseUnit = entry.getDynamicObject("baseunit");
				DynamicObject unit2nd = entry.getDynamicObject(unit2ndFiledName);
				BigDecimal qtyUnit2nd = entry.getBigDecimal(qtyUnit2ndFiledName);

				// Converts from the auxiliary unit back to the base unit.
				BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv(material,unit2nd,qtyUnit2nd,baseUnit);
				entry.set(baseQtyFiledName, baseQty);

				//赋值数量
				setQtyByBaseQtyChange(entry,material,baseUnit,baseQty,unitFiledName,qtyFiledName);
			}
		}
	}
	
	/**
	 * 基本数量变化后，重新计算数量
	 * @param entry
	 * @param material
	 * @param baseUnit
	 * @param baseQty
	 */
	private static void setQtyByBaseQtyChange(DynamicObject entry, DynamicObject material, DynamicObject baseUnit,
			BigDecimal baseQty,String unitFiledName,String qtyFiledName){
		// 数量
		BigDecimal qty = BigDecimal.ZERO;
		// 基本数量不为零
		if (baseQty.compareTo(BigDecimal.ZERO) != 0) {
			// Only a non-zero base quantity needs a unit; a zero base quantity sets qty to zero
			// directly.
			DynamicObject unit = entry.getDynamicObject(unitFiledName);
			// 单位为空
			if (unit == null) {
				// With no unit on the row, qty keeps its old value rather than being zeroed.
				return;
			}
			//获取设定单位主单位的数量
			qty = BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, baseQty, unit);
		}
		entry.set(qtyFiledName, qty);
	}
	
	
}
