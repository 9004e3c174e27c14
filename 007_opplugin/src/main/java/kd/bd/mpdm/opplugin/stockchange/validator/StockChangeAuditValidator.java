/*
 * Checks change bills for component lists at audit, loading every referenced list in one query.
 * validate collects every non-empty stockno across all bills and resolves the list entity name
 * from the validator's entity key. It then maps the loaded lists by billno. checkEntry returns a
 * message pattern or null, and validate fills the pattern with the entry's seq and stockno.
 */
package kd.bd.mpdm.opplugin.stockchange.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组件清单变更单审核校验：变更分录所指的组件清单须存在且已审核，修改的分录须仍在组件清单中
 */
public class StockChangeAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Set<String> stockNos = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            for (DynamicObject entry : dataEntity.getDataEntity().getDynamicObjectCollection("stockentry")) {
                if (StringUtils.isNotEmpty(entry.getString("stockno"))) {
                    stockNos.add(entry.getString("stockno"));
                }
            }
        }
        // If no entity name is found, stockMap stays empty, so every entry with a stockno is
        // reported as missing.
        String stockName = StockChangeUtils.getEntityName(3, 1, this.getEntityKey());
        Map<String, DynamicObject> stockMap = new HashMap<>(stockNos.size());
        if (!stockNos.isEmpty() && stockName != null) {
            // A single load covers the numbers from all bills, instead of a query for each entry.
            for (DynamicObject stock : BusinessDataServiceHelper.load(stockName, "billno,billstatus,stockentry.id",
                    new QFilter[] {new QFilter("billno", "in", stockNos)})) {
                stockMap.put(stock.getString("billno"), stock);
            }
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            for (DynamicObject entry : dataEntity.getDataEntity().getDynamicObjectCollection("stockentry")) {
                String error = checkEntry(entry, stockMap);
                if (error != null) {
                    // Patterns take seq as %1$s and stockno as %2$s, so seq 3 with list S-01 gives
                    // "第3行分录的组件清单S-01不存在。".
                    this.addErrorMessage(dataEntity, String.format(error, entry.get("seq"), entry.getString("stockno")));
                }
            }
        }
    }

    private String checkEntry(DynamicObject entry, Map<String, DynamicObject> stockMap) {
        String stockNo = entry.getString("stockno");
        // Entries without a stockno pass every check.
        if (StringUtils.isEmpty(stockNo)) {
            return null;
        }
        DynamicObject stock = stockMap.get(stockNo);
        if (stock == null) {
            return ResManager.loadKDString("第%1$s行分录的组件清单%2$s不存在。", "StockChangeAuditValidator_0", "bd-mpdm-opplugin");
        }
        // Only billstatus C counts as audited; any other status fails before the entry check.
        if (!"C".equals(stock.getString("billstatus"))) {
            return ResManager.loadKDString("第%1$s行分录的组件清单%2$s不是已审核状态，不能审核变更。", "StockChangeAuditValidator_1", "bd-mpdm-opplugin");
        }
        String stockEntryId = entry.getString("stockentryid");
        // Only change type B with a stockentryid is checked against the list's entries; other
        // types pass once the list exists and is audited.
        if (!"B".equals(entry.getString("entrychangetype")) || StringUtils.isEmpty(stockEntryId)) {
            return null;
        }
        for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
            // Ids are compared as strings, since stockentryid is read as a string while the
            // primary key is an object.
            if (stockEntryId.equals(String.valueOf(stockEntry.getPkValue()))) {
                return null;
            }
        }
        return ResManager.loadKDString("第%1$s行分录变更的分录已不在组件清单%2$s中。", "StockChangeAuditValidator_2", "bd-mpdm-opplugin");
    }
}
