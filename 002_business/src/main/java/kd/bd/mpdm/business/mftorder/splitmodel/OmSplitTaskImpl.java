/*
 * Sets up the shared SplitModel split flow for outsourced orders and supplies its data-access
 * hooks. The constructor fixes the om_ entity and form ids, the mode type and the push rule ids,
 * then calls prepareData. The tech and stock hooks hand the source entry ids to the outsourced
 * queries in OrderSpliteService and StockCulUtils. updateOrderBills first reads the audit dates of
 * status C in-bills for the given order entries. It then marks those entries ENDWORK with that
 * date and saves every bill in the list in one update.
 */
package kd.bd.mpdm.business.mftorder.splitmodel;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderSpliteService;
import kd.bd.mpdm.business.mftorder.StockCulUtils;
import kd.bd.mpdm.common.mftorder.enums.ManuBillTaskStatusEnum;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 委外工单拆分
 */
public class OmSplitTaskImpl extends SplitModel {

    /**
     * prepareData is called after every setter, so all the configured ids and names are in place
     * when it runs.
     */
    public OmSplitTaskImpl(RequestContext requestContext, List<DynamicObject> selectDynamicObjs, String pageId) {
        super(requestContext, selectDynamicObjs, pageId);
        // Outsourced orders use split type O and mode type 2, while PomSplitTaskImpl uses P and 1.
        setDefaultSplitType("O");
        setMforder("om_mftorder");
        setMforderName(ResManager.loadKDString("委外工单","OmSplitTaskImpl_0","bd-mpdm-business",new Object[0]));
        setXmftOrderEntity("om_xmftorder");
        setMftechEntity("om_mfttechnics");
        setMftStockEntity("om_mftstock");
        setXmftStockEntity("om_xmftstock");
        setMftorderF7("om_mftorder_f7");
        setSplitLogName("om_mftorder_splitog");
        setSplitProgressFormId("om_ordersplitprogress");
        setSplitResFormId("om_ordersplitlog");
        setMftinbillEntity("im_mdc_omcmplinbill");
        setBatchSplitFormId("om_batchsplit");
        setSrcsplitbillseqKey("omsrcsplitbillseq");
        setModetype("2");
        setPushPomRuleId("1895764510984222720");
        setPushOmRuleId("1894310064223702016");
        setPushOmManFtechRuleId("1895766489596803072");
        setPushPomManFtechRuleId("1979838471895782400");
        setPushOmMfStockRuleId("1905748286405436416");
        setPushPomMfStockRuleId("1979831609502734336");
        prepareData();

    }

    @Override
    public DynamicObject[] getTechBillCol(Set<Long> srcEntryIdInSplitEntrys) {
        return OrderSpliteService.queryOmTechBillcol(srcEntryIdInSplitEntrys);
    }

    @Override
    public DynamicObject[] getStockBillCol(Set<Long> srcEntryIdInSplitEntrys) {
        return StockCulUtils.queryOmStocks(srcEntryIdInSplitEntrys);
    }

    @Override
    public void updateOrderBills(List<DynamicObject> updateBillList, Set<Long> orderEntryIdsForUpdateEndWorkTime) {
		DataSet prblentryDataSet = null;
		Map<Long, Date> inBillAuditDateMap = new HashMap<>(16);
		try {
			// 按工单分录加载已审核入库单的审核日期
			QFilter prblentryFilter = new QFilter("billentry.manuentryid", "in", orderEntryIdsForUpdateEndWorkTime);
			// Only in-bills with status C are read, so an entry whose in-bills are all at other
			// statuses gets no date below.
			prblentryFilter.and(new QFilter("billstatus", "=", "C"));
			String prblentryFieldsStr = "billentry.manuentryid,auditdate";
			prblentryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), getMftinbillEntity(),
					prblentryFieldsStr, prblentryFilter.toArray(), "auditdate");
			while (prblentryDataSet.hasNext()) {
				Row row = prblentryDataSet.next();
				inBillAuditDateMap.put(row.getLong("billentry.manuentryid"), row.getDate("auditdate"));
			}

		} finally {
			if (null != prblentryDataSet) {
				prblentryDataSet.close();
			}
		}


        for (DynamicObject orderBill : updateBillList) {
            DynamicObjectCollection entrys = orderBill.getDynamicObjectCollection("treeentryentity");
            for(DynamicObject entry : entrys) {
                // The key is read through its string form, so it becomes a long before the lookup
                // in the id set.
                long entryId = Long.parseLong(entry.getPkValue().toString());
                if (orderEntryIdsForUpdateEndWorkTime.contains(entryId)) {
                    entry.set("taskstatus", ManuBillTaskStatusEnum.ENDWORK.getValue());
                    // When no status C bill matched the entry, Map.get gives null, so the end time
                    // is set to null while the status still becomes ENDWORK.
                    entry.set("endworktime", inBillAuditDateMap.get(entryId));
                }
            }
        }
        // One save call writes every bill in the list, including bills in which no entry matched.
        SaveServiceHelper.update(updateBillList.toArray(new DynamicObject[0]));
    }


}
