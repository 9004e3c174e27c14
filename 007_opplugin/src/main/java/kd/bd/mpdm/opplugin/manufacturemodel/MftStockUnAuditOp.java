/*
 * Runs when component list bills are unaudited, inside the transaction. For original component
 * lists of type pom_mftstock, om_mftstock and prop_mftstock, it passes every row to the
 * replacement-by-quantity client. Each row passes the negative of its demand quantity, and the
 * client's result is then checked. Other bill types, and other operation keys, do nothing here.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.math.BigDecimal;

import kd.bd.mpdm.common.business.ReplaceByQtyClient;
import kd.bd.mpdm.common.dto.MpdmAllocatedLogDataDtos;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description：组件清单（工单）反审核服务类
 */
public class MftStockUnAuditOp extends AbstractOperationServicePlugIn {
    private final static Log logger = LogFactory.getLog(MftStockUnAuditOp.class);

    /**
     * Loads the same header and component fields as the audit plugin, including the demand
     * quantity read below.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 编号
        e.getFieldKeys().add("billno");
        // 成品信息
        e.getFieldKeys().add("productid");
        e.getFieldKeys().add("productid.masterid");
        // BOM(版本)
        e.getFieldKeys().add("bomid");
        // 组织
        e.getFieldKeys().add("org");
        // 替代实际关联数量
        e.getFieldKeys().add("stockentry.repbynum");
        // 组件物料、组件物料编码
        e.getFieldKeys().add("stockentry.materialid");
        e.getFieldKeys().add("stockentry.materialid.masterid");
        // 组件库存单位
        e.getFieldKeys().add("stockentry.materialunitid");
        // 组件行号
        e.getFieldKeys().add("stockentry.seq");
        // 需求数量
        e.getFieldKeys().add("stockentry.demandqty");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        //替代时数量的操作
        replaceByQty(e.getOperationKey(), dataEntities);
    }

    private void replaceByQty(String opKey, DynamicObject[] dataEntities) {
        String billName = billEntityType.getName();
        if ("unaudit".equals(opKey)) {
            if ("pom_mftstock".equals(billName) || "om_mftstock".equals(billName) || "prop_mftstock".equals(billName)){
                MpdmAllocatedLogDataDtos[] dataDtosList = ReplaceByQtyClient.auditReplaceByQtyBusiness(billName, dataEntities,
                        stockEntry -> true, stockEntry -> BigDecimal.ZERO.subtract(stockEntry.getBigDecimal("demandqty")));
                ReplaceByQtyClient.checkReplaceByQtyResult(dataDtosList);
            }
        }
    }
}
