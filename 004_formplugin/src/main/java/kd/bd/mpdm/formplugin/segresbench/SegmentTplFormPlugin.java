/*
 * Guards and follows up the dosegmentation operation. Before it runs on the three product
 * entities, each work-order row that needs processing is checked for required cost carry-over
 * fields. Every missing field type produces its own tip listing row numbers, and any gap cancels
 * the operation. After a successful run, a progress dialog is shown. When that dialog closes, the
 * callback opens the log page with the log id it returns.
 */
package kd.bd.mpdm.formplugin.segresbench;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.business.helper.SegResLookLogHelper;
import kd.bd.mpdm.business.splitandrestruct.util.BizDataExtractUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;

/**
 * 工单信息-表单处理插件
 */
public class SegmentTplFormPlugin extends AbstractBillPlugIn {
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String opKey = e.getOperateKey();
		// The event source is cast directly to FormOperate and handed to the progress helper.
		FormOperate op =(FormOperate) e.getSource();
		OperationResult result = e.getOperationResult();
		if(result!=null && result.isSuccess()){
			switch(opKey){
			case  "dosegmentation":
			{
				// The action id taskcloseback ties the dialog's closing to closedCallBack below.
				CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
				SegResLookLogHelper.showSyncProcess(this.getView(), op, closeCallBack);
				break;
			}
			default:
				break;
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		if(evt.getActionId().equals("taskcloseback")){
			// The dialog's return data is read as the log id string.
			String logId = (String) evt.getReturnData();
			SegResLookLogHelper.showSegResLogPage(this.getView(), logId, true);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		if("dosegmentation".equalsIgnoreCase(key)){
			String entityName = this.getView().getEntityId();
			if("pom_restructure_product".equalsIgnoreCase(entityName)
				|| "pom_segmentation_product".equalsIgnoreCase(entityName)
				|| "pom_segmentation_out".equalsIgnoreCase(entityName)){
				Set<Long> orderEntryIds = new HashSet<>();
				// Restructure products keep their rows in endrestrucorder, and both segmentation
				// entities use endsegment.
				String entryName = "endsegment";
				if("pom_restructure_product".equalsIgnoreCase(entityName)){
					entryName = "endrestrucorder";
				}
				DynamicObjectCollection collections = getModel().getEntryEntity(entryName);
				//获取明细行的工单id
				for(DynamicObject collection : collections){
					// The set collapses rows that share one order entry id.
					orderEntryIds.add(collection.getLong("splitorderseq.id"));
				}
				// Only ids returned here are validated below, and rows of any other order pass
				// unchecked.
				orderEntryIds = BizDataExtractUtils.getNeedDealOrderEntryIds(orderEntryIds);
				List<String> splitcostmaterialRows = new ArrayList<>();
				List<String> splitcostorgRows = new ArrayList<>();
				List<String> splitcostwarehouseRows = new ArrayList<>();
				List<String> splitcostlocationRows = new ArrayList<>();
				List<String> splitoprnoRows = new ArrayList<>();

				//是否按工序拆分
				int rowIndex = getModel().getEntryCurrentRowIndex("beforesegmentrestruc");
				boolean isprocedure = true;
				if(getModel().getValue("transactiontype",rowIndex)!=null){
					isprocedure = ((DynamicObject)getModel().getValue("transactiontype",rowIndex)).getBoolean("isprocedure");
				}
				for(DynamicObject collection : collections){
					Long orderEntryId = collection.getLong("splitorderseq.id");
					//只校验需要处理的工单行
					if(orderEntryIds.contains(orderEntryId)){
						// Messages cite the row's seq value, not its list index.
						String seq = collection.getInt("seq")+"";
						if(collection.get("splitcostorg") == null){
							//未录入成本结转组织
							splitcostorgRows.add(seq);
						}
						if(collection.get("splitcostmaterial") == null){
							//未录入成本结转物料
							splitcostmaterialRows.add(seq);
						}
						if(collection.get("splitcostwarehouse") == null){
							//未录入成本结转仓库
							splitcostwarehouseRows.add(seq);
						}
						if(isprocedure && collection.get("splitoprno") == null){
							//未录入分割工序号
							splitoprnoRows.add(seq);
						}
						// A location is required only when a warehouse is filled, the location is
						// empty and that warehouse has isopenlocation set.
						if(collection.getDynamicObject("splitcostwarehouse") != null && collection.getDynamicObject("splitcostlocation") == null){
							//若启用仓位，还需校验成本结转仓位是否录入
							DynamicObject warehouse = collection.getDynamicObject("splitcostwarehouse");
							if(warehouse.getBoolean("isopenlocation")){
								splitcostlocationRows.add(seq);
							}
						}
					}
				}
				// For example, if rows 2 and 5 lack material, the tip lists "2,5". Each check
				// below shows its own tip and sets cancel independently.
				if(!splitcostmaterialRows.isEmpty()){
					String billRes = String.join(",",splitcostmaterialRows);
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("工单信息第%1$s行需录入“成本结转物料”。",
									"SegmentTplFormPlugin_1",
									"bd-mpdm-formplugin", new Object[0]),billRes
							));
					args.setCancel(true);
				}
				if(!splitcostorgRows.isEmpty()){
					String billRes = String.join(",",splitcostorgRows);
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("工单信息第%1$s行需录入“成本结转组织“。",
									"SegmentTplFormPlugin_2",
									"bd-mpdm-formplugin", new Object[0]),billRes
							));
					args.setCancel(true);
				}
				if(!splitcostwarehouseRows.isEmpty()){
					String billRes = String.join(",",splitcostwarehouseRows);
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("工单信息第%1$s行需录入“成本结转仓库”。",
									"SegmentTplFormPlugin_3",
									"bd-mpdm-formplugin", new Object[0]),billRes
							));
					args.setCancel(true);
				}
				if(!splitcostlocationRows.isEmpty()){
					String billRes = String.join(",",splitcostlocationRows);
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("工单信息第%1$s行需录入“成本结转仓位”。",
									"SegmentTplFormPlugin_4",
									"bd-mpdm-formplugin", new Object[0]),billRes
							));
					args.setCancel(true);
				}
				if(!splitoprnoRows.isEmpty()){
					String billRes = String.join(",",splitoprnoRows);
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("工单信息第%1$s行需录入“分割工序号”。",
									"SegmentTplFormPlugin_5",
									"bd-mpdm-formplugin", new Object[0]),billRes
							));
					args.setCancel(true);
				}
			}
		}
	}
}
