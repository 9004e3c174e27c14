/*
 * Checks component lists before an update. A list without an order id or order entry gets one
 * error and no further checks. Otherwise, all BOM-expanded entries with a nonzero issued quantity
 * are gathered and reported together in one message.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.math.BigDecimal;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 更新组件清单校验：组件清单须有对应的工单分录；按BOM展开的分录重新展开时会被删除，已领料的不允许更新
 */
public class StockUpdateOnAddVal extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject stock = dataEntity.getDataEntity();
            // Either a blank order id or a null order entry stops this list's checks through
            // continue.
            if (StringUtils.isEmpty(stock.getString("orderid")) || stock.getDynamicObject("orderentryid") == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("组件清单没有对应的生产工单，不能更新组件清单。",
                        "StockUpdateOnAddVal_0", "bd-mpdm-opplugin"));
                continue;
            }
            StringJoiner issuedRows = new StringJoiner("、");
            for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
                BigDecimal actissueqty = stockEntry.getBigDecimal("actissueqty");
                // Entries not BOM-expanded are not checked, and a null issued quantity counts as
                // not issued; issued rows 2 and 5 are reported as "2、5".
                if (stockEntry.getBoolean("isbomextend") && actissueqty != null && actissueqty.signum() != 0) {
                    issuedRows.add(String.valueOf(stockEntry.get("seq")));
                }
            }
            if (issuedRows.length() > 0) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录已经发生领料，不能更新组件清单。",
                        "StockUpdateOnAddVal_1", "bd-mpdm-opplugin"), issuedRows));
            }
        }
    }
}
