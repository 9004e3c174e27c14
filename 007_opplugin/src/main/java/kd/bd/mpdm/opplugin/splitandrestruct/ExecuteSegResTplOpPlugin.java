/*
 * Runs inside the operation transaction of a segmentation or restructure source document, turns
 * each document into pom_segresbill records, and saves them all in one save operation. The
 * subclass's setSegResBill adds bills for the document's own entries. When the document is not
 * flagged sourceorderexecute, this class also adds a bill for each before entry that still has
 * unallocated base quantity, carrying that remainder over unchanged. createSegResBill and
 * setBeforeData are shared by both paths. A failed save throws; a successful one stores the
 * comma-joined bill ids in the operation option variable segResBillIds.
 */
package kd.bd.mpdm.opplugin.splitandrestruct;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public abstract class ExecuteSegResTplOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // A single list collects bills from every document in the batch, so all of them are saved
        // by one save call below.
        ArrayList<DynamicObject> segResBillList = new ArrayList<>(16);

        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {

            setSegResBill(dataEntity, segResBillList);

            if (!dataEntity.getBoolean("sourceorderexecute")) {
                DynamicObjectCollection beforeEntries = dataEntity.getDynamicObjectCollection("beforesegmentrestruc");
                for (DynamicObject beforeEntry : beforeEntries) {

                    // The remainder is separable base quantity minus total separable base
                    // quantity. For example, separable 10 and total 6 give 4, so a bill for 4 is
                    // created; a total of 10 or more gives zero or less, and no bill is made.
                    BigDecimal totalseparablebaseqty = beforeEntry.getBigDecimal("totalseparablebaseqty");
                    BigDecimal separablebaseqty = beforeEntry.getBigDecimal("separablebaseqty");
                    BigDecimal remainingBaseQty = separablebaseqty.subtract(totalseparablebaseqty);
                    if (remainingBaseQty.compareTo(BigDecimal.ZERO) > 0) {
                        DynamicObject segResBill = createSegResBill(dataEntity);
                        setBeforeData(segResBill, beforeEntry, dataEntity);
                        // This resolves to this class's private two-argument setAfterData, not the
                        // subclass's end-entry copy, so the after side repeats the before entry's
                        // own material and attributes.
                        setAfterData(segResBill, beforeEntry);
                        segResBillList.add(segResBill);
                    }
                }
            }

        }

        // With no bills, both the save and the segResBillIds variable are skipped here.
        if (!segResBillList.isEmpty()) {
            String tip = ResManager.loadKDString("保存分割改制单失败：", "ExecuteSegResTplOpPlugin_1", "bd-mpdm-opplugin");
            OperationResult saveOperateResult = OperationServiceHelper.executeOperate("save", "pom_segresbill", segResBillList.toArray(new DynamicObject[0]), OperateOption.create());
            if (!saveOperateResult.isSuccess()) {
                StringBuilder stringBuilder = new StringBuilder(tip);
                stringBuilder.append(saveOperateResult.getMessage());
                List<IOperateInfo> allErrorOrValidateInfo = saveOperateResult.getAllErrorOrValidateInfo();
                if (!allErrorOrValidateInfo.isEmpty()) {
                    for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                        stringBuilder.append(iOperateInfo.getMessage());
                    }
                }
                // Throwing fails the current operation. The message is the localized prefix, then
                // the overall result message, then each error or validation message, joined
                // without separators.
                throw new KDBizException(stringBuilder.toString());
            }

            StringJoiner joiner = new StringJoiner(",");
            // Ids are read after the save, in list order: for each document in turn, the subclass
            // bills first and then its remainder bills.
            segResBillList.forEach(segResBill -> joiner.add(segResBill.getString("id")));
            getOption().setVariableValue("segResBillIds", joiner.toString());
        }
    }


    /**
     * Returns a new, unsaved pom_segresbill with bill status A. Its segmentation-restructure type
     * comes from the source document's entity name: pom_restructure_invent gives A,
     * pom_restructure_product B, pom_segmentation_product C and pom_segmentation_out D. Any other
     * name leaves the type unset.
     */
    public DynamicObject createSegResBill(DynamicObject dataEntity){
        DynamicObject segResBill = BusinessDataServiceHelper.newDynamicObject("pom_segresbill");

        segResBill.set("billstatus", "A");

        String billName = dataEntity.getDataEntityType().getName();
        if ("pom_restructure_invent".equals(billName)) {
            segResBill.set("segmentrestructurtype", "A");
        } else if ("pom_restructure_product".equals(billName)) {
            segResBill.set("segmentrestructurtype", "B");
        } else if ("pom_segmentation_product".equals(billName)) {
            segResBill.set("segmentrestructurtype", "C");
        } else if ("pom_segmentation_out".equals(billName)) {
            segResBill.set("segmentrestructurtype", "D");
        }

        return segResBill;
    }

    public abstract void setSegResBill(DynamicObject dataEntity, ArrayList<DynamicObject> segResBillList);

    // 赋值 改制前数据
    public void setBeforeData(DynamicObject segResBill, DynamicObject beforeData, DynamicObject dataEntity) {
        // Fills the header and the pb* before-restructure fields from the source document and one
        // before entry. billdate and bookdate share one timestamp, and requester and creator are
        // both the current user. pbqty and pbcanrestructurqty both take separableqty, while
        // pbbaseqty takes baseqty and pbcanrestructurbaseqty takes separablebaseqty.
        segResBill.set("org", dataEntity.get("org"));
        Instant now = Instant.now();
        Date currentDate = Date.from(now);
        segResBill.set("billdate", currentDate);
        segResBill.set("requester", RequestContext.get().getCurrUserId());
        segResBill.set("creator", RequestContext.get().getCurrUserId());
        segResBill.set("producttype", "A");
        segResBill.set("bookdate", currentDate);
        segResBill.set("sourceorderexecute", dataEntity.get("sourceorderexecute"));
        segResBill.set("pbmftmaterial", beforeData.get("mftmaterial"));
        segResBill.set("pbmaterial", beforeData.get("material"));
        segResBill.set("pbconfiguredcode", beforeData.get("configuredcode"));
        segResBill.set("pbbdproject", beforeData.get("bdproject"));
        segResBill.set("pbwbs", beforeData.get("wbs"));
        segResBill.set("pbtracknumber", beforeData.get("tracknumber"));
        segResBill.set("pbrequiretype", beforeData.get("requiretype"));
        segResBill.set("pbordernumber", beforeData.get("srcbillno"));
        segResBill.set("pbproducedept", beforeData.get("orderproducedept"));
        segResBill.set("pbtransactiontype", beforeData.get("transactiontype"));
        segResBill.set("pbmanuversion", beforeData.get("manuversion"));
        segResBill.set("pbbom", beforeData.get("bomid"));
        segResBill.set("pbprocessroute", beforeData.get("processroute"));
        segResBill.set("pbunit", beforeData.get("unit"));
        segResBill.set("pbqty", beforeData.get("separableqty"));
        segResBill.set("pbcanrestructurqty", beforeData.get("separableqty"));
        segResBill.set("pbbaseunit", beforeData.get("baseunit"));
        segResBill.set("pbbaseqty", beforeData.get("baseqty"));
        segResBill.set("pbcanrestructurbaseqty", beforeData.get("separablebaseqty"));
        // pborderid is looked up only when the entry has an order sequence; it is the id of the
        // pom_mftorder whose tree entry has that sequence's id. pborderentryid below is copied
        // either way.
        if (beforeData.getDynamicObject("orderseq") != null) {
            DynamicObject mftOrder = QueryServiceHelper.queryOne("pom_mftorder", "id", new QFilter[]{
                    new QFilter("treeentryentity.id", "=", beforeData.getDynamicObject("orderseq").getLong("id"))
            });
            segResBill.set("pborderid", mftOrder.get("id"));
        }
        segResBill.set("pborderentryid", beforeData.get("orderseq"));
        segResBill.set("pbecostcenter", beforeData.get("ecostcenter"));
        // These are guarded by containsProperty, so before entries whose type lacks these columns
        // leave the matching pb fields untouched.
        if (beforeData.containsProperty("besupplyorg")) {
            segResBill.set("pbsupplyorg", beforeData.get("besupplyorg"));
        }
        if (beforeData.containsProperty("bewarehouse")) {
            segResBill.set("pbwarehouse", beforeData.get("bewarehouse"));
        }
        if (beforeData.containsProperty("belocation")) {
            segResBill.set("pblocation", beforeData.get("belocation"));
        }
    }

    // 赋值 改制后数据
    private void setAfterData(DynamicObject segResBill, DynamicObject beforeEntry) {
        BigDecimal totalseparableqty = beforeEntry.getBigDecimal("totalseparableqty");
        BigDecimal separableqty = beforeEntry.getBigDecimal("separableqty");
        BigDecimal remainingQty = separableqty.subtract(totalseparableqty);
        segResBill.set("pbrestructurqty", remainingQty);
        BigDecimal totalseparablebaseqty = beforeEntry.getBigDecimal("totalseparablebaseqty");
        BigDecimal separablebaseqty = beforeEntry.getBigDecimal("separablebaseqty");
        BigDecimal remainingBaseQty = separablebaseqty.subtract(totalseparablebaseqty);
        segResBill.set("pbrestructurbaseqty", remainingBaseQty);

        // The order sequence entry supplies the plan times, warehouse and location, so this path
        // needs orderseq set on every before entry with a positive remainder.
        DynamicObject orderEntry = beforeEntry.getDynamicObject("orderseq");

        segResBill.set("pamftmaterial", beforeEntry.get("mftmaterial"));
        segResBill.set("pamaterial", beforeEntry.getDynamicObject("mftmaterial").get("masterid"));
        segResBill.set("paauxproperty", beforeEntry.get("auxproperty"));
        segResBill.set("paconfiguredcode", beforeEntry.get("configuredcode"));
        segResBill.set("pabdproject", beforeEntry.get("bdproject"));
        segResBill.set("pawbs", beforeEntry.get("wbs"));
        segResBill.set("patracknumber", beforeEntry.get("tracknumber"));
        segResBill.set("parequiretype", beforeEntry.get("requiretype"));
        segResBill.set("paproducedept", beforeEntry.get("orderproducedept"));
        segResBill.set("pabiztype", beforeEntry.get("biztype"));
        segResBill.set("patransactiontype", beforeEntry.get("transactiontype"));
        segResBill.set("paunit", beforeEntry.get("unit"));
        segResBill.set("parestructurqty", beforeEntry.get("qty"));
        segResBill.set("pabaseunit", beforeEntry.get("baseunit"));
        segResBill.set("parestructurbaseqty", beforeEntry.get("baseqty"));
        segResBill.set("pabom", beforeEntry.get("bomid"));
        segResBill.set("paprocessroute", beforeEntry.get("processroute"));
        segResBill.set("paworkcenter", beforeEntry.get("workcenter"));
        segResBill.set("paplanpreparetime", orderEntry.get("planpreparetime"));
        segResBill.set("paplanbegintime", orderEntry.get("planbegintime"));
        segResBill.set("paplanendtime", orderEntry.get("planendtime"));
        segResBill.set("padealstatus", "A");
        segResBill.set("paorderentryid", beforeEntry.get("orderseq"));
        segResBill.set("pacostbatchno", beforeEntry.get("batchno"));
        segResBill.set("paexpendbomtime", beforeEntry.get("expendbomtime"));
        segResBill.set("pasplitwarehouse", beforeEntry.getDynamicObject("orderseq").get("warehouse"));
        segResBill.set("palocation", beforeEntry.getDynamicObject("orderseq").get("location"));
        segResBill.set("paecostcenter", beforeEntry.get("ecostcenter"));
        // remainingqtysr is set to true only on bills built by this method; the end-entry bills
        // from ExecuteSegOpPlugin do not set it.
        segResBill.set("remainingqtysr", true);
    }
}
