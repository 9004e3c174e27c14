/*
 * Guards and follows up the "dorestruc" operation on restructure and segmentation bills. Before
 * the operation runs on one of three entity ids, it gathers the split order entry ids from the
 * bill's entry rows and narrows them through BizDataExtractUtils. Each remaining row must then
 * carry the cost-transfer fields, and any gap shows a tip with the row seq numbers and cancels the
 * operation. After a successful run it opens a sync-process view with the "taskcloseback"
 * callback, and when that view closes, the returned log id opens the log page.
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
 * 改制单表单插件
 *
 */
public class RestructTplFormPlugin extends AbstractBillPlugIn {

    /**
     * Follow-up happens only after success; a null result is treated like a failure, so no
     * progress view opens.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        FormOperate op = (FormOperate) e.getSource();
        OperationResult result = e.getOperationResult();
        if (result == null || !result.isSuccess()) {
            return;
        }
        switch (opKey) {
            case "dorestruc":
                // The action id "taskcloseback" must match the check in closedCallBack, or the log
                // page never opens after the process view closes.
                CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
                SegResLookLogHelper.showSyncProcess(this.getView(), op, closeCallBack);
                break;
            default:
                break;
        }
    }

    /**
     * Receives the close of the sync-process view opened in afterDoOperation.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (evt.getActionId().equals("taskcloseback")) {
            // The return data is cast to String and used as the log id; another type would fail
            // the cast.
            String logId = (String) evt.getReturnData();
            SegResLookLogHelper.showSegResLogPage(this.getView(), logId, true);
        }
    }
    
    
    
    /**
     * Checks the rows before "dorestruc" runs and cancels it when any cost-transfer field is
     * missing, so the operation never starts on incomplete rows.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if ("dorestruc".equalsIgnoreCase(key)) {
            String entityName = this.getView().getEntityId();
            // Other entities using this plugin skip every check.
            if ("pom_restructure_product".equalsIgnoreCase(entityName)
                    || "pom_segmentation_product".equalsIgnoreCase(entityName)
                    || "pom_segmentation_out".equalsIgnoreCase(entityName)) {
                Set<Long> orderEntryIds = new HashSet<>();
                // The restructure product bill keeps its rows in "endrestrucorder", and the two
                // segmentation entities keep them in "endsegment".
                String entryName = "endsegment";
                if ("pom_restructure_product".equalsIgnoreCase(entityName)){
                	entryName ="endrestrucorder";
                }
                DynamicObjectCollection collections = this.getModel().getEntryEntity(entryName);
                for (DynamicObject collection : collections) {
                    // Rows that share one split order id add it only once, because the ids go into
                    // a set.
                    orderEntryIds.add(collection.getLong("splitorderseq.id"));
                }
                // 获取需要处理的单据行id
                orderEntryIds = BizDataExtractUtils.getNeedDealOrderEntryIds(orderEntryIds);
                // One list per missing field, each holding row seq numbers as strings so they can
                // be joined for the tip.
                List<String> splitcostmaterialRows = new ArrayList<>();
                List<String> splitcostorgRows = new ArrayList<>();
                List<String> splitcostwarehouseRows = new ArrayList<>();
                List<String> splitcostlocationRows = new ArrayList<>();
                List<String> splitoprnoRows = new ArrayList<>();
                // The transaction type is read from the current row of "beforesegmentrestruc";
                // when it is empty, isprocedure stays true and the operation number becomes
                // required.
                int rowIndex = this.getModel().getEntryCurrentRowIndex("beforesegmentrestruc");
                boolean isprocedure = true;
                if(this.getModel().getValue("transactiontype", rowIndex) != null) {
                	isprocedure = ((DynamicObject)this.getModel().getValue("transactiontype", rowIndex)).getBoolean("isprocedure");
                }
                // Only rows whose split order entry id is still in the filtered set are checked;
                // the rest pass without checks.
                for (DynamicObject collection : collections) {
                    Long orderEntryId = collection.getLong("splitorderseq.id");
                    if (orderEntryIds.contains(orderEntryId)) {
                        String seq = collection.getInt("seq") + "";
                        if (collection.get("splitcostorg") == null) {
                            splitcostorgRows.add(seq);
                        }
                        if (collection.get("splitcostmaterial") == null) {
                            splitcostmaterialRows.add(seq);
                        }
                        if (collection.get("splitcostwarehouse") == null) {
                            splitcostwarehouseRows.add(seq);
                        }
                        // The split operation number is demanded only when the transaction type is
                        // procedure-based.
                        if(isprocedure &&collection.get("splitoprno") == null) {
                        	splitoprnoRows.add(seq);
                        }
                        //仓库存在仓位，需确认分割仓位
                        if(collection.getDynamicObject("splitcostwarehouse")!= null &&collection.getDynamicObject("splitcostlocation")== null) {
                        	// A location is demanded only when a warehouse is set, no location is
                        	// set, and that warehouse has isopenlocation; a warehouse without
                        	// locations adds nothing.
                        	DynamicObject warehouse = collection.getDynamicObject("splitcostwarehouse");
                        	if(warehouse.getBoolean("isopenlocation")) {
                        		splitcostlocationRows.add(seq);
                        	}
                        }
                        
                    }
                }
                // All five checks run regardless of earlier ones, so several tips can show at
                // once; for example, rows 1 and 3 lacking a material yield "1,3" in the first tip.
                if (!splitcostmaterialRows.isEmpty()) {
                    String billRes = String.join(",", splitcostmaterialRows);
                    this.getView().showTipNotification(
                    		String.format(ResManager.loadKDString("工单信息第%1$s行需录入“成本结转物料”。", "SegmentTplFormPlugin_1", "bd-mpdm-formplugin", new Object[0]),billRes)
                    );
                    args.setCancel(true);
                }
                if (!splitcostorgRows.isEmpty()) {
                    String billRes = String.join(",", splitcostorgRows);
                    this.getView().showTipNotification(
                    		String.format(ResManager.loadKDString("工单信息第%1$s行需录入“成本结转组织“。", "SegmentTplFormPlugin_2", "bd-mpdm-formplugin", new Object[0]),billRes) 
                    );
                    args.setCancel(true);
                }
                if (!splitcostwarehouseRows.isEmpty()) {
                    String billRes = String.join(",", splitcostwarehouseRows);
                    this.getView().showTipNotification(
                    		String.format(ResManager.loadKDString("工单信息第%1$s行需录入“成本结转仓库”。", "SegmentTplFormPlugin_3", "bd-mpdm-formplugin", new Object[0]),billRes) 
                    );
                    args.setCancel(true);
                }
                if (!splitcostlocationRows.isEmpty()) {
                    String billRes = String.join(",", splitcostlocationRows);
                    this.getView().showTipNotification(
                    		String.format(ResManager.loadKDString("工单信息第%1$s行需录入“成本结转仓位”。", "SegmentTplFormPlugin_4", "bd-mpdm-formplugin", new Object[0]),billRes) 
                    );
                    args.setCancel(true);
                }
                if (!splitoprnoRows.isEmpty()) {
                    String billRes = String.join(",", splitoprnoRows);
                    this.getView().showTipNotification(
                    		String.format(ResManager.loadKDString("工单信息第%1$s行需录入“分割工序号”。", "SegmentTplFormPlugin_5", "bd-mpdm-formplugin", new Object[0]),billRes) 
                    );
                    args.setCancel(true);
                }
            }
        }

    }
}
