/*
 * Sets up the shared SplitModel split flow for production orders and supplies its data-access
 * hooks. The constructor fixes the pom_ entity and form ids, the mode type and the push rule ids,
 * then calls prepareData. The tech and stock hooks hand the source entry ids to the production
 * queries in OrderSpliteService and StockCulUtils. updateOrderBills loads the latest audit date of
 * status C in-bills for each given order entry. It sets those entries to ENDWORK with that date
 * and saves the whole bill list in one update.
 */
package kd.bd.mpdm.business.mftorder.splitmodel;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.helper.split.OrderSplitHelper;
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
 * 生产工单拆分
 */
public class PomSplitTaskImpl extends SplitModel {

    public PomSplitTaskImpl(RequestContext requestContext, List<DynamicObject> selectDynamicObjs, String pageId) {
        super(requestContext, selectDynamicObjs, pageId);
        // Split type P and mode type 1 set this model apart from the outsourced one, which uses O
        // and 2.
        setDefaultSplitType("P");
        setMforder("pom_mftorder");
        setMforderName(ResManager.loadKDString("生产工单","PomSplitTaskImpl_0","bd-mpdm-business",new Object[0]));
        setXmftOrderEntity("pom_xmftorder");
        setMftechEntity("sfc_manftech");
        setMftStockEntity("pom_mftstock");
        setXmftStockEntity("pom_xmftstock");
        setMftorderF7("pom_mftorder_f7");
        setSplitLogName("pom_mftorder_splitlog");
        setSplitProgressFormId("pom_ordersplitprogress");
        setSplitResFormId("pom_ordersplitlog");
        setMftinbillEntity("im_mdc_mftmanuinbill");
        setBatchSplitFormId("pom_batchsplit");
        setSrcsplitbillseqKey("srcsplitbillseq");
        setModetype("1");
		// Only the production push rule id depends on the PCB product flag; every other rule id is
		// the same in both cases.
		if (OrderSplitHelper.isPcbProduct()) {
			setPushPomRuleId("2164656641503458304");
		} else {
			setPushPomRuleId("1328292396806731776");
		}

        setPushOmRuleId("1622374736220747776");
        setPushOmManFtechRuleId("1622558870033496064");
        setPushPomManFtechRuleId("1377482293601403904");
        setPushOmMfStockRuleId("1624523645537844224");
        setPushPomMfStockRuleId("1381168837650661376");
        // prepareData runs last, so it sees every value set above, including the rule id picked by
        // the PCB check.
        prepareData();
    }

    @Override
    public DynamicObject[] getTechBillCol(Set<Long> srcEntryIdInSplitEntrys) {
        return OrderSpliteService.queryTechBillcol(srcEntryIdInSplitEntrys);
    }

    @Override
    public DynamicObject[] getStockBillCol(Set<Long> srcEntryIdInSplitEntrys) {
        return StockCulUtils.queryStocks(srcEntryIdInSplitEntrys);
    }

    @Override
    public void updateOrderBills(List<DynamicObject> updateBillList, Set<Long> orderEntryIdsForUpdateEndWorkTime) {
		DataSet prblentryDataSet = null;
		Map<Long, Date> inBillAuditDateMap = new HashMap<>(16);
		try {
			// 按工单分录加载已审核入库单的审核日期
			QFilter prblentryFilter = new QFilter("billentry.manuentryid", "in", orderEntryIdsForUpdateEndWorkTime);
			// Status C is the only bill status read, so entries without such a bill get no date in
			// the map.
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
                // Converting through toString turns any numeric key into a long for the contains
                // check.
                long entryId = Long.parseLong(entry.getPkValue().toString());
                if (orderEntryIdsForUpdateEndWorkTime.contains(entryId)) {
                    entry.set("taskstatus", ManuBillTaskStatusEnum.ENDWORK.getValue());
                    // For an entry with no status C in-bill the map yields null, so the end time
                    // is cleared while the status is still set.
                    entry.set("endworktime", inBillAuditDateMap.get(entryId));
                }
            }
        }
        // Every bill in the list is saved, even bills whose entries were all left unchanged.
        SaveServiceHelper.update(updateBillList.toArray(new DynamicObject[0]));
    }


}
