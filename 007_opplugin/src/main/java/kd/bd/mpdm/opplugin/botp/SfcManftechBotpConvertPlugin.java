/*
 * Turns process plan bills produced by a BOTP conversion from change-impact records into edits of
 * existing process plan bills. afterConvert gathers each converted operation row's source entry ID
 * and queries the change-impact "after" entries to learn which stored plan and plan entry each row
 * targets. It loads those plans, then maps every converted row onto a new or existing entry,
 * copying its fields or queueing the entry for removal. Last, it auto-fills change data and swaps
 * the loaded plan in as the target entity. Any data gap throws KDBizException, which stops the
 * conversion.
 */
package kd.bd.mpdm.opplugin.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.manuftech.utils.ManuftechChangeImportUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SfcManftechBotpConvertPlugin extends AbstractConvertPlugIn {

	/**
	 * Operation entry collection key, used on both the converted bills and the loaded plans.
	 */
	private static final String KEYE_ENTRY = "oprentryentity";

	/**
	 * Error code tag shared by every validation exception thrown during afterConvert.
	 */
	private static final String KEYE_ERRORVALID_TAG = "afterConvertValid";
	
	/**
	 * Resource owner passed to ResManager when loading the localized error messages.
	 */
	private static final String APPPARAM = "bd-mpdm-opplugin";
	
	/**
	 * The lookup query and the plan load run once for all target bills, before the per-bill loop.
	 * Each converted bill must then resolve to exactly one existing plan and one process sequence.
	 */
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		String entityName = this.getTgtMainType().getName();
		// 转换生成的目标单（工序计划）
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(entityName);
		// 目标单据ID集合，一个ID集合代表一个工序计划
		Set<Long> manftechIdSet = new HashSet<>(16);
		Set<Long> manftechEntryIdSet = new HashSet<>(16);
		// 获取工程变更影响明细ID集合
		Set<Long> srcAfterEntryIdSet = getEffectOrderAfterEntryIdSet(billDataEntitys);
		// 获取工程变更影响明细数据
		Map<Long,DynamicObject> srcAfterEntryMap = getEffectOrderAfterEntry(srcAfterEntryIdSet,manftechIdSet,manftechEntryIdSet);
		// 加载工序计划数据
		DynamicObject[] manftechBills = BusinessDataServiceHelper.load(manftechIdSet.toArray(), EntityMetadataCache.getDataEntityType(entityName));
		Map<Long,DynamicObject> manftechBillMap =  convertToMap(manftechBills);
		// 获取不需要更新的字段
		Set<String> notUpdateFieldSet = getNoUpdateFieldSet(entityName);
		Set<String> updateQtyFieldSet = getUpdateQtyFields(entityName);
		for (ExtendedDataEntity billDataEntity : billDataEntitys) {
			// 转换生成的工序计划
			DynamicObject oldManftechBill = billDataEntity.getDataEntity();
			// 转换生成的工序分录
			DynamicObjectCollection coll = oldManftechBill.getDynamicObjectCollection(KEYE_ENTRY);
			DynamicObject manfTechBill = null;
			// Collects every plan ID referenced by this bill's rows. The check after the loop
			// rejects bills whose rows point to more than one plan.
			Set<Long> currentManftechIdSet = new HashSet<>(16);
			// 删除的工序计划列表
			List<DynamicObject> delList = new ArrayList<>(16);
			for (int i = 0; i < coll.size(); i++) {
				DynamicObject techEntry = coll.get(i);
				Long srcAfterEntryId = techEntry.getLong("oprsrcbillentryid");
				// Both null and 0 are treated as "no mapping configured", because a missing long
				// value may come back as 0.
				if (srcAfterEntryId == null || srcAfterEntryId.equals(0L)) {
					String errors = ResManager.loadKDString("工程变更影响记录>工序计划转换后的“工序，来源单据分录ID”字段为空，可能是没有配置该字段的映射关系。",
							"SfcManftechBotpConvertPlugin_01", APPPARAM);
					throw new KDBizException(new ErrorCode(KEYE_ERRORVALID_TAG, errors));
				}
				// Built from the whole converted bill, not just this row. Blank values are
				// ignored, so sequences {"", "10"} pass as the single value "10".
				Set<String> oprParentSet = getOprParentSet(oldManftechBill);
				if (oprParentSet.isEmpty()) {
					String errors = ResManager.loadKDString("工程变更影响记录>工序计划转换后的“工序序列”字段为空，可能是没有配置该字段的映射关系。",
							"SfcManftechBotpConvertPlugin_02", APPPARAM);
					throw new KDBizException(new ErrorCode(KEYE_ERRORVALID_TAG, errors));
				}
				if (oprParentSet.size() > 1) {
					String errors = String.format(ResManager.loadKDString("工程变更影响记录>工序计划转换后存在多个“工序序列”数据%1$s，可能是没有分单处理。",
							"SfcManftechBotpConvertPlugin_03", APPPARAM, new Object[0]), oprParentSet);
					throw new KDBizException(new ErrorCode(KEYE_ERRORVALID_TAG, errors));
				}
				String oprParent = oprParentSet.iterator().next();
				DynamicObject srcAfterEntry = srcAfterEntryMap.get(srcAfterEntryId);
				
				// A source entry absent from the query result yields 0 and is reported by the same
				// error as a missing plan ID.
				Long manftechId = srcAfterEntry == null ? 0L : srcAfterEntry.getLong("aftertechid");
				if (manftechId == null || manftechId.equals(0L)) {
					String errors = String.format(ResManager.loadKDString("工程变更影响记录中没有分录ID为“%1$s”的工序计划数据，请检查数据的完整性。",
							"SfcManftechBotpConvertPlugin_07", APPPARAM, new Object[0]), srcAfterEntryId);
					throw new KDBizException(new ErrorCode(KEYE_ERRORVALID_TAG, errors));
				}
				currentManftechIdSet.add(manftechId);
				// Reassigned on each row. After the loop it holds the last row's plan, which the
				// size check below guarantees is the only one.
				manfTechBill = manftechBillMap.get(manftechId);
				// 查找，找不到提示
				if (manfTechBill == null) {
					String errors = String.format(ResManager.loadKDString("工程变更影响记录>工序计划转换后的工序计划ID“%1$s”没有找到对应的对象数据，请检查数据的完整性。",
							"SfcManftechBotpConvertPlugin_04", APPPARAM, new Object[0]), manftechId);
					throw new KDBizException(new ErrorCode(KEYE_ERRORVALID_TAG, errors));
				}
				DynamicObject oprParentEntry = getOprParentEntry(manfTechBill,oprParent);
				if (oprParentEntry == null){
					String errors = String.format(ResManager.loadKDString("工序计划单据“%1$s”没有找到工序序列为“%2$s”的分录数据，请检查数据的完整性。",
							"SfcManftechBotpConvertPlugin_05", APPPARAM, new Object[0]), manfTechBill.getString("billno"),oprParent);
					throw new KDBizException(new ErrorCode(KEYE_ERRORVALID_TAG, errors));
				}
				// Change type "A" creates a new entry. Any other type must name an existing entry
				// through aftertechentryid.
				boolean isAdd = isAdd(srcAfterEntry);
				//变更单工序计划分录
				DynamicObject newManftechEntry = null;
				Long manftechEntryId = srcAfterEntry.getLong("aftertechentryid");
				Long oprsourceentryid = techEntry.getLong("oprsourceentryid");
				if(isAdd){//新增
					newManftechEntry = addManftechEntry(manfTechBill, oprParentEntry);
					ManuftechChangeImportUtils.initNewOpr(manfTechBill, newManftechEntry, oprParentEntry, oprsourceentryid);
				} else {// 修改和删除
					newManftechEntry = getManftechEntry(manfTechBill,manftechEntryId);
					if(newManftechEntry == null){
						String errors = String.format(ResManager.loadKDString("工序计划单据“%1$s”中无法找到工序分录ID为“%2$s”的数据，请检查数据的完整性。",
								"SfcManftechBotpConvertPlugin_06", APPPARAM, new Object[0]), manfTechBill.getString("billno"),manftechEntryId);
						throw new KDBizException(new ErrorCode(KEYE_ERRORVALID_TAG, errors));
					}
					ManuftechChangeImportUtils.initModifyOpr(manfTechBill, newManftechEntry, oprsourceentryid);
				}
				// Checked after both branches, so a "C" row still has its existing entry located
				// and initialized before being queued for removal instead of receiving copied
				// fields.
				if(isDelete(srcAfterEntry)){
					delList.add(newManftechEntry);
				} else {
					BotpConvertUtils.convertEntry(techEntry, newManftechEntry, notUpdateFieldSet,updateQtyFieldSet);
				}
				
			}
			if (currentManftechIdSet.size() > 1){
				String errors = String.format( ResManager.loadKDString("工程变更影响记录>工序计划转换后存在多个“工序计划ID”数据%1$s，可能是没有分单处理。","SfcManftechBotpConvertPlugin_08", APPPARAM, new Object[0]), currentManftechIdSet.toString());	
				throw new KDBizException(new ErrorCode(KEYE_ERRORVALID_TAG,errors));
			}
			
			//删除在遍历里不删除分录
			if(manfTechBill != null){
				if(!delList.isEmpty()){
					for(DynamicObject delEntry : delList){
						manfTechBill.getDynamicObjectCollection(KEYE_ENTRY).remove(delEntry);
					}
				}
			}
			if (manfTechBill != null) {
				initmanftechEntry(manfTechBill);
				// Replaces the converted bill with the loaded, edited plan, so the conversion
				// result carries the existing plan's identity.
				billDataEntity.setDataEntity(manfTechBill);
			}
		}
	}
	
	/**
	 * 自动填充工艺变更分录数据
	 * @param manfTechBill
	 */
	private void initmanftechEntry(DynamicObject manfTechBill) {
		ManuftechChangeImportUtils.autoFillManftchChange(manfTechBill, null);
	}
	
	/**
	 * Indexes loaded plans by their id field. A repeated id keeps the last bill.
	 */
	private Map<Long,DynamicObject> convertToMap(DynamicObject[] bills){
		Map<Long,DynamicObject> billMap = new HashMap<>(bills.length);
		for(DynamicObject dy : bills){
			billMap.put(dy.getLong("id"), dy);
		}
		return billMap;
	}
	
	/**
	 * Reads the source entry ID of every operation row across all target bills. Rows with 0 are
	 * skipped here and rejected later in afterConvert.
	 */
	private Set<Long> getEffectOrderAfterEntryIdSet(ExtendedDataEntity[] billDataEntitys){
		Set<Long> idSet = new HashSet<>(16);
		for (ExtendedDataEntity billDataEntity : billDataEntitys) {
			DynamicObject manftechBill = billDataEntity.getDataEntity();
			// 工序分录
			DynamicObjectCollection processColl = manftechBill.getDynamicObjectCollection("oprentryentity");
			for (DynamicObject processEntry : processColl) {
				Long afterEntryId = getLongId(processEntry, "oprsrcbillentryid");
				if (afterEntryId != null && !afterEntryId.equals(0L)) {
					idSet.add(afterEntryId);
				}
			}
		}
		return idSet;
	}
	
	/**
	 * An empty or null ID set returns an empty map without querying, leaving both output sets
	 * untouched. Each result row is keyed by entryid and contributes its plan ID and plan entry ID
	 * to the caller's sets.
	 */
	private Map<Long,DynamicObject> getEffectOrderAfterEntry(Set<Long> afterEntryId,Set<Long> manftechIdSet,Set<Long> manftechEntryIdSet) {
		Map<Long,DynamicObject> dataMap = new HashMap<>(16);
		if(afterEntryId == null || afterEntryId.isEmpty()){
			return dataMap;
		}
		String selectProperties = "entryid,oprchangetype,aftertechid,aftertechentryid";
		DynamicObjectCollection coll = QueryServiceHelper.query("pdm_effectorderafter_f7", selectProperties, new QFilter[]{new QFilter("entryid","in",afterEntryId)});
		for(DynamicObject entry : coll){
			dataMap.put(entry.getLong("entryid"),entry);
			manftechIdSet.add(entry.getLong("aftertechid"));
			manftechEntryIdSet.add(entry.getLong("aftertechentryid"));
		}
		return dataMap;
	}
	
	/**
	 * 获取字段的长整型ID值，取不到时返回0
	 * @param dy 动态对象
	 * @param field 字段标识
	 */
	public Long getLongId(DynamicObject dy, String field) {
		// A Long is returned as is, and an Integer is widened, e.g. Integer 5 gives 5L. A
		// referenced DynamicObject yields its primary key cast to Long. Null or any other type
		// gives 0.
		Object value = dy.get(field);
		if(value != null){
			if(value instanceof Long){
				return (Long) value;
			}
			if(value instanceof Integer){
				return Long.parseLong(value+"");
			}
			if(value instanceof DynamicObject){
				return (Long)dy.getDynamicObject(field).getPkValue();
			}
		}
		return 0L;
	}
	/**
	 * 获取当前工序计划拥有的工序序列
	 * @param targetOrderbill
	 * @return
	 */
	private Set<String> getOprParentSet(DynamicObject targetOrderbill){
		// 工序序列集合
		Set<String> oprparentSet = new HashSet<>(16);
		// 工序分录
		DynamicObjectCollection processColl = targetOrderbill.getDynamicObjectCollection(KEYE_ENTRY);
		for(DynamicObject processEntry : processColl){
			String oprparent = processEntry.getString("oprparent");
			if (oprparent == null || "".equals(oprparent)){
				continue;
			}
			oprparentSet.add(oprparent);
		}
		return oprparentSet;
	}
	
	/**
	 * 是否新增工序
	 * @param srcAfterEntry
	 * @return
	 */
	private boolean isAdd(DynamicObject srcAfterEntry){
		// Compares with the literal first, so a null change type yields false rather than
		// throwing.
		return "A".equals(srcAfterEntry.getString("oprchangetype"));
	}
	
	/**
	 * 是否删除工序
	 * @param srcAfterEntry
	 * @return
	 */
	private boolean isDelete(DynamicObject srcAfterEntry){
		// Only "C" removes the entry. Every non-"A", non-"C" type is treated as a modification.
		return "C".equals(srcAfterEntry.getString("oprchangetype"));
	}
	
	public Set<String> getNoUpdateFieldSet(String entityName){
		// The configured exclusions are extended with id and oprstatus. This keeps the copy from
		// overwriting the entry's key and the status set by addManftechEntry.
		Set<String> fieldSet = BotpConvertUtils.getConfigNoUpdateFieldSet(entityName);
		fieldSet.add("id");
		fieldSet.add("oprstatus");
		return fieldSet;
	}
	
	/**
	 * 获取需要从源单更新的数量字段
	 * */
	public Set<String> getUpdateQtyFields(String entityName) {
		// A new mutable set is built on every call, so callers may alter it freely.
		Set<String> fieldSet = new HashSet<>(16);
		fieldSet.add("oprqty");
		fieldSet.add("oprstandardqty");
		fieldSet.add("headqty");
		fieldSet.add("operationqty");
		fieldSet.add("basebatchqty");
		return fieldSet;
	}

	/**
	 * 获取对应工序序列的工序分录
	 * @param manftechBill
	 * @param oprParent
	 * @return
	 */
	private DynamicObject getOprParentEntry(DynamicObject manftechBill, String oprParent){
		// Matches the plan's process sequence entries by processseq and returns the first hit, or
		// null so the caller can report the missing sequence.
		DynamicObjectCollection coll = manftechBill.getDynamicObjectCollection("proentryentity");
		for(DynamicObject entry : coll){
			if(oprParent.equals(entry.getString("processseq"))){
				return entry;
			}
		}
		return null;
	}
	
	private DynamicObject addManftechEntry(DynamicObject manftechBill,DynamicObject oprParent) {
		DynamicObjectCollection coll = manftechBill.getDynamicObjectCollection("oprentryentity");
		// The new entry is appended last and numbered by the new size, e.g. a plan with 3 entries
		// gets seq 4. Parent, status and source type are preset before initNewOpr runs.
		DynamicObject manftechEntry = coll.addNew();
		manftechEntry.set("seq", coll.size());
		manftechEntry.set("oprparent",oprParent.getString("processseq"));
		manftechEntry.set("oprstatus", "A");//新增
		manftechEntry.set("oprsourcetype", "A");
		return manftechEntry;
	}
	
	/**
	 * 获取工序计划单据分录
	 * @param manftechBill
	 * @param srcEntryId
	 * @return
	 */
	private DynamicObject getManftechEntry(DynamicObject manftechBill,Long srcEntryId){
		// Matches by primary key and returns null on no match, which afterConvert turns into an
		// error naming the bill number.
		DynamicObjectCollection coll = manftechBill.getDynamicObjectCollection("oprentryentity");
		for(DynamicObject entry : coll){
			Long entryId = (Long)entry.getPkValue();
			if (srcEntryId.equals(entryId)){
				return entry;
			}
		}
		return null;
	}
}
