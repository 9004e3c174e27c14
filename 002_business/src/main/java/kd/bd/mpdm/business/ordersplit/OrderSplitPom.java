/*
 * Builds, for one manufacturing order entry, a row describing the source entry and a proposed
 * split row, and supplies the settings the shared split flow needs: the split model, the
 * properties to load and the column names of both tables. The two field-name lists fix column
 * order, and fillTableFromRow adds values to the two TableValueSetter objects by position in that
 * same order. The split row carries the entry's separable quantity, so the row starts out as a
 * split of everything that can still be split. Entry validation is passed on to
 * OrderSplitValidateService.
 */
package kd.bd.mpdm.business.ordersplit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;
import kd.bd.mpdm.business.mftorder.validate.OrderSplitValidateService;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.utils.AuxQtyAndUnitHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.TableValueSetter;

/**
 * 拆分制造订单
 *
 */
public class OrderSplitPom extends AbstractOrderSplit {

    @Override
    public SplitModel getSplitModel() {
        // The split model is looked up from the factory by the key "pom_mftorder".
        return OrderSplitFactory.getSplitModel("pom_mftorder");
    }

    @Override
    public String getMftOrderSelects() {
        // The bill and treeentryentity properties that fillTableFromRow and the separable-quantity
        // calculation read from the bill and entry come from this comma-separated list, so a new
        // field read there is expected to be added here too.
        return "billno,billtype,transactiontype,org,treeentryentity,treeentryentity.material,treeentryentity.producedept,treeentryentity.unit,treeentryentity.qty,treeentryentity.baseunit,treeentryentity.baseqty,treeentryentity.manuversion,treeentryentity.bomid,treeentryentity.expendbomtime,treeentryentity.planpreparetime,treeentryentity.planbegintime,treeentryentity.planendtime,treeentryentity.processroute,treeentryentity.routereplace,treeentryentity.planstatus,treeentryentity.taskstatus,treeentryentity.bizstatus,treeentryentity.workcenter,treeentryentity.inwardept,treeentryentity.warehouse,treeentryentity.location,treeentryentity.rptqty,treeentryentity.stockqty,treeentryentity.seq,treeentryentity.auxptyunit,treeentryentity.auxptyqty,treeentryentity.batchno,treeentryentity.materielinv,treeentryentity.planbaseqty,treeentryentity.baseqty,treeentryentity.id";
    }

    @Override
    public List<String> getMftOrderTableSetterFields() {
        // Order matters: the values fillTableFromRow passes to mftorderTablevs.addRow are matched
        // to these names by position, so inserting a name here shifts every later column.
        List<String> fieldsList = new ArrayList<>(50);
        fieldsList.add("orderno");
        fieldsList.add("orderseq");
        // The row fills both orderseq and mftorderentryid with the entry id.
        fieldsList.add("mftorderentryid");

        // 订单信息
        fieldsList.add("billtype");
        fieldsList.add("biztype");
        fieldsList.add("transactiontype");

        // 订单物料及分录信息
        fieldsList.add("product");
        fieldsList.add("batchno");
        fieldsList.add("orderproducedept");
        fieldsList.add("unit");
        fieldsList.add("qty");
        fieldsList.add("baseunit");
        fieldsList.add("baseqty");
        fieldsList.add("auxptyunit");
        fieldsList.add("auxptyqty");
        fieldsList.add("manuversion");
        fieldsList.add("bomid");

        // 订单时间
        fieldsList.add("expendbomtime");
        fieldsList.add("planpreparetime");
        fieldsList.add("planbegintime");
        fieldsList.add("planendtime");

        // 计划信息
        fieldsList.add("processroute");
        fieldsList.add("routereplace");
        fieldsList.add("planstatus");
        fieldsList.add("taskstatus");
        fieldsList.add("bizstatus");
        fieldsList.add("workcenter");

        // 报工信息
        fieldsList.add("rptqty");
        fieldsList.add("rptbaseqty");
        // 入库信息
        fieldsList.add("inwarqty");
        fieldsList.add("inwarbaseqty");

        // 可拆分信息
        fieldsList.add("separableqty");
        fieldsList.add("separableratio");
        fieldsList.add("separablebaseqty");

        // These six columns have no matching value in the row fillTableFromRow adds, which ends
        // with separablebaseqty.
        fieldsList.add("totalseparableqty");
        fieldsList.add("totalseparableratio");
        fieldsList.add("totalseparablebaseqty");

        fieldsList.add("separatedqty");
        fieldsList.add("separatedratio");
        fieldsList.add("separatedbaseqty");
        return fieldsList;
    }

    @Override
    public List<String> getsplitTableSetterFields() {
        // Position-matched to the splitTablevs.addRow values in fillTableFromRow; splitreason,
        // first in the list, receives 0L.
        List<String> fieldsList = new ArrayList<>(50);
        fieldsList.add("splitreason");
        fieldsList.add("splitorderno");
        fieldsList.add("splitorderseq");
        fieldsList.add("splitmftorderentryid");
        // splittype is filled with the literal "P" in the split row.
        fieldsList.add("splittype");

        // 拆分后组织和单据相关
        fieldsList.add("splitorg");
        fieldsList.add("splitbilltype");
        fieldsList.add("splitbiztype");
        fieldsList.add("splittransactiontype");

        // 拆分单据物料及分录信息
        fieldsList.add("splitproduct");
        fieldsList.add("splitmaterielinv");
        fieldsList.add("splitbatchmode");
        fieldsList.add("splitbatchno");
        fieldsList.add("splitproducedept");
        fieldsList.add("splitunit");
        fieldsList.add("splitqty");
        fieldsList.add("splitratio");
        fieldsList.add("splitbaseunit");
        fieldsList.add("splitbaseqty");
        fieldsList.add("splitmanuversion");
        fieldsList.add("splitbomid");

        // 订单时间
        fieldsList.add("splitexpendbomtime");
        fieldsList.add("splitplanpreparetime");
        fieldsList.add("splitplanbegintime");
        fieldsList.add("splitplanendtime");

        // 计划信息
        fieldsList.add("splitprocessroute");
        fieldsList.add("splitroutereplace");
        fieldsList.add("splitworkcenter");
        // These three keep the entry's own values and have no "split" prefix, unlike the columns
        // around them.
        fieldsList.add("inwardept");
        fieldsList.add("warehouse");
        fieldsList.add("location");
        fieldsList.add("splitauxptyunit");
        fieldsList.add("splitauxptyqty");
        return fieldsList;
    }

    @Override
    public void fillTableFromRow(TableValueSetter mftorderTablevs, TableValueSetter splitTablevs, DynamicObject mftorderBill, DynamicObject mftorderEntry, DynamicObject techBill,
                                 DynamicObject stockBill, Map<Long, BigDecimal> transferMap) {

        String billNo = mftorderBill.getString("billno");
        // 订单相关信息
        DynamicObject billtype = mftorderBill.getDynamicObject("billtype");
        DynamicObject org = mftorderBill.getDynamicObject("org");
        DynamicObject transactiontype = mftorderBill.getDynamicObject("transactiontype");
        // The business type comes from the "transactiontype" property of the transaction type
        // object, not from the bill itself.
        DynamicObject bizType = transactiontype.getDynamicObject("transactiontype");

        // 订单物料及分录信息
        long mftorderentryid = mftorderEntry.getLong("id");
        DynamicObject material = mftorderEntry.getDynamicObject("material");
        // The material's masterid is what the unit conversions below use; with no material it
        // stays null and the product column gets getPkValue(null).
        DynamicObject masteridObj = null == material ? null : material.getDynamicObject("masterid");
        DynamicObject producedept = mftorderEntry.getDynamicObject("producedept");
        DynamicObject unit = mftorderEntry.getDynamicObject("unit");
        BigDecimal qty = mftorderEntry.getBigDecimal("qty");

        DynamicObject baseunit = mftorderEntry.getDynamicObject("baseunit");
        BigDecimal baseqty = mftorderEntry.getBigDecimal("baseqty");

        DynamicObject manuversion = mftorderEntry.getDynamicObject("manuversion");
        DynamicObject bomid = mftorderEntry.getDynamicObject("bomid");
        Date expendbomtime = mftorderEntry.getDate("expendbomtime");

        Date planpreparetime = mftorderEntry.getDate("planpreparetime");
        Date planbegintime = mftorderEntry.getDate("planbegintime");
        Date planendtime = mftorderEntry.getDate("planendtime");
        DynamicObject processroute = mftorderEntry.getDynamicObject("processroute");
        DynamicObject routereplace = mftorderEntry.getDynamicObject("routereplace");
        String planstatus = mftorderEntry.getString("planstatus");
        String taskstatus = mftorderEntry.getString("taskstatus");
        String bizstatus = mftorderEntry.getString("bizstatus");
        DynamicObject workcenter = mftorderEntry.getDynamicObject("workcenter");

        DynamicObject inwardept = mftorderEntry.getDynamicObject("inwardept");
        DynamicObject warehouse = mftorderEntry.getDynamicObject("warehouse");
        DynamicObject location = mftorderEntry.getDynamicObject("location");
        DynamicObject auxptyunit = mftorderEntry.getDynamicObject("auxptyunit");
        BigDecimal auxptyqty = mftorderEntry.getBigDecimal("auxptyqty");

        String batchno = mftorderEntry.getString("batchno");
        // The split row starts with batch mode "A" and the source entry's batch number.
        String splitbatchmode = "A";
        String splitbatchno = batchno;
        DynamicObject splitmaterielinv = mftorderEntry.getDynamicObject("materielinv");
        BigDecimal rptqty = mftorderEntry.getBigDecimal("rptqty");

        // Stock quantity is read in base units, so it serves directly as inwarbaseqty, and its
        // production-unit value is derived below.
        BigDecimal inwarbaseqty = mftorderEntry.getBigDecimal("stockqty");

        // 计算 基本单位输出 对应 生产单位输出, 生产单位入库 对应 入库 基本单位
        BigDecimal rptbaseqty = BillUnitAndQtytHelper.getDesQtyConv(masteridObj, unit, rptqty, baseunit);
        BigDecimal inwarqty = BillUnitAndQtytHelper.getDesQtyConv(masteridObj, baseunit, inwarbaseqty, unit);

        // 可拆分数量
        BigDecimal separableqty = BigDecimal.ZERO;
        BigDecimal separableratio = BigDecimal.ZERO;
        BigDecimal separablebaseqty = OrderSplitValidateService.calSeparableBaseQty(transactiontype, mftorderEntry, transferMap, techBill);
        // A negative result is clamped, so a calculated -5 becomes 0 and the split row never
        // proposes a negative quantity.
        separablebaseqty = separablebaseqty.compareTo(BigDecimal.ZERO) > 0 ? separablebaseqty : BigDecimal.ZERO;
        separableqty = BillUnitAndQtytHelper.getDesQtyConv(masteridObj, baseunit, separablebaseqty, unit);
        // With a zero order quantity the ratio stays 0 and the division is skipped; otherwise, for
        // example, separable 30 of qty 120 gives 30 × 100 / 120 = 25.00, rounded half up to two
        // decimals.
        if (qty.compareTo(BigDecimal.ZERO) != 0) {
            separableratio = separableqty.multiply(new BigDecimal(100)).divide(qty, 2, BigDecimal.ROUND_HALF_UP);
        }
        // The aux helper is given the entry and the field names "baseqty", "baseunit" and
        // "auxptyunit", so the separable base quantity is put into the entry for the call and the
        // original base quantity is put back right after, leaving the entry unchanged.
        mftorderEntry.set("baseqty", separablebaseqty);
        BigDecimal auxptyqtyInSplit = AuxQtyAndUnitHelper.changeUntAndQty(mftorderEntry, masteridObj, auxptyunit, "baseqty", "baseunit",
                "auxptyunit");
        mftorderEntry.set("baseqty", baseqty);

        // The source row shows the entry's original qty, baseqty and auxptyqty next to the derived
        // report, stock and separable values.
        mftorderTablevs.addRow(
                new Object[]{billNo, mftorderentryid, mftorderentryid, getPkValue(billtype), getPkValue(bizType), getPkValue(transactiontype), getPkValue(masteridObj), batchno,
                        getPkValue(producedept), getPkValue(unit), qty, getPkValue(baseunit), baseqty, getPkValue(auxptyunit), auxptyqty, getPkValue(manuversion), getPkValue(bomid),
                        expendbomtime, planpreparetime, planbegintime, planendtime, getPkValue(processroute), getPkValue(routereplace), planstatus, taskstatus, bizstatus,
                        getPkValue(workcenter), rptqty, rptbaseqty, inwarqty, inwarbaseqty, separableqty, separableratio, separablebaseqty});

        // The split row proposes the separable quantities in place of the original ones, with aux
        // quantity from the conversion above, and keeps the source's org, documents, dates, route
        // and storage.
        splitTablevs.addRow(new Object[]{0L, billNo, mftorderentryid, mftorderentryid, "P", getPkValue(org), getPkValue(billtype), getPkValue(bizType),
                getPkValue(transactiontype), getPkValue(masteridObj), getPkValue(splitmaterielinv), splitbatchmode, splitbatchno, getPkValue(producedept), getPkValue(unit),
                separableqty, separableratio, getPkValue(baseunit), separablebaseqty, getPkValue(manuversion), getPkValue(bomid), expendbomtime, planpreparetime, planbegintime,
                planendtime, getPkValue(processroute), getPkValue(routereplace), getPkValue(workcenter), getPkValue(inwardept), getPkValue(warehouse), getPkValue(location),getPkValue(auxptyunit), separableqty == null? null: auxptyqtyInSplit});

    }

    /**
     * 校验制造订单分录可拆分数量
     */
    @Override
    public String checkOrderEntryQty(Map<Long, BigDecimal> transferMap, DynamicObject orderBill, DynamicObject orderEntry, DynamicObject techBill, String opName) {
        // The service takes the entry before the bill, the reverse of this method's parameter
        // order.
        return OrderSplitValidateService.checkOrderEntryQtyNew(orderEntry, orderBill, transferMap, techBill, opName);
    }

}
