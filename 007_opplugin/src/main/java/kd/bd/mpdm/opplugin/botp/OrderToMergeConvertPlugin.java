/*
 * After conversion, fills each target order with entries built from the merge entries of its
 * source merge bills. It gives the order a number when it has none, then saves all targets in one
 * save operation. addEntrys reloads the source bills by the ids of the rows the conversion
 * attached under "ConvertSource". It copies the mapped fields of every merge entry onto a new
 * order entry and records the merge entry id and bill number there. An unsuccessful save throws a
 * KDBizException with the result's error detail, so the conversion fails with it.
 */
package kd.bd.mpdm.opplugin.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 工单合并单下推生产工单（合并审核时不自动保存）：按合并单的合并分录（mergeetentry）生成合并工单的分录，
 * 分录的来源分录ID（srcorderentryid）为合并分录ID，来源单据编号（sourcebillnumber）为合并单编号；
 * 生成编号后执行工单保存操作，合并单审核再读取保存后的合并工单
 */
public class OrderToMergeConvertPlugin extends AbstractConvertPlugIn {

    /** 合并分录字段 - 工单分录字段 */
    private static final String[][] ENTRY_FIELDS = {{"productmerge", "material"}, {"producttypemerge", "producttype"},
        {"inwardeptmerge", "inwardept"}, {"warehousemerge", "warehouse"}, {"locationmg", "location"},
        {"proddeptmerge", "producedept"}, {"qtymerge", "qty"}, {"unitmerge", "unit"}, {"baseqtymerge", "baseqty"},
        {"baseunitmerge", "baseunit"}};

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        String orderEntity = this.getTgtMainType().getName();
        // Targets are found by the target entity name, so only data entities of that type are
        // filled and saved.
        ExtendedDataEntity[] orders = e.getTargetExtDataEntitySet().FindByEntityKey(orderEntity);
        List<DynamicObject> mergeOrders = new ArrayList<>(orders.length);
        for (ExtendedDataEntity order : orders) {
            DynamicObject mergeOrder = order.getDataEntity();
            // The source rows' primary keys are taken as merge bill ids when reloading.
            addEntrys(mergeOrder, (List<DynamicObject>) order.getValue("ConvertSource"));
            // The code rule number is used when it is not empty. Otherwise the fallback joins a
            // timestamp with the order's index in this batch: the third order at time 1000 gets
            // "MERGE_1000_2".
            if (StringUtils.isEmpty(mergeOrder.getString("billno"))) {
                DynamicObject org = mergeOrder.getDynamicObject("org");
                String number = CodeRuleServiceHelper.getNumber(orderEntity, mergeOrder, org == null ? null : org.getPkValue().toString());
                mergeOrder.set("billno", StringUtils.isEmpty(number) ? "MERGE_" + System.currentTimeMillis() + "_" + mergeOrders.size() : number);
            }
            mergeOrders.add(mergeOrder);
        }
        // With no targets, no save is run.
        if (mergeOrders.isEmpty()) {
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignorewarn", "true");
        option.setVariableValue("ishasright", "true");
        // One save call covers every target order.
        OperationResult result = OperationServiceHelper.executeOperate("save", orderEntity, mergeOrders.toArray(new DynamicObject[0]), option);
        if (!result.isSuccess()) {
            throw new KDBizException(OrderOpUtils.getErrDetail(result));
        }
    }

    private void addEntrys(DynamicObject mergeOrder, List<DynamicObject> srcRows) {
        // A set collects the ids, so several source rows of one bill load that bill once.
        Set<Object> mergeIds = new HashSet<>(16);
        for (DynamicObject srcRow : srcRows) {
            mergeIds.add(srcRow.getPkValue());
        }
        // The select list holds billno, the entry id and the merge-side name of each pair, such as
        // "mergeetentry.qtymerge". Any merge field read below must be in this list.
        StringBuilder fields = new StringBuilder("billno,mergeetentry.id");
        for (String[] field : ENTRY_FIELDS) {
            fields.append(",mergeetentry.").append(field[0]);
        }
        DynamicObject[] mergeBills = BusinessDataServiceHelper.load(this.getSrcMainType().getName(), fields.toString(),
                new QFilter[] {new QFilter("id", "in", mergeIds)});
        // New entries are added after any entries the order already has.
        DynamicObjectCollection orderEntrys = mergeOrder.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject mergeBill : mergeBills) {
            for (DynamicObject mergeEntry : mergeBill.getDynamicObjectCollection("mergeetentry")) {
                DynamicObject orderEntry = orderEntrys.addNew();
                for (String[] field : ENTRY_FIELDS) {
                    orderEntry.set(field[1], mergeEntry.get(field[0]));
                }
                // seq is the collection size after addNew, so with two existing entries the first
                // new one gets 3.
                orderEntry.set("seq", orderEntrys.size());
                orderEntry.set("srcorderentryid", mergeEntry.getPkValue());
                orderEntry.set("sourcebillnumber", mergeBill.getString("billno"));
            }
        }
    }
}
