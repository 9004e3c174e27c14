/*
 * Prepares manufacturing-technology documents for operation processing: one method registers the
 * property keys to load, and another fills in accounting organizations on the header and on each
 * operation entry. setAccountingOrg makes two passes over the same array. The first gathers every
 * production org id and operation org id. These are resolved through getAccountingOrgIdByMftOrgId,
 * which makes one company lookup per distinct id, and the second pass writes the results back. The
 * fields setAccountingOrg reads and writes (org, oprentryentity, oprorg, accountingorg,
 * opraccountingorg, opriscrossesacctorg) are all among the keys setEntityColumn adds.
 */
package kd.bd.mpdm.common.manuftech;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections4.MapUtils;

/**
 * Holds only static helpers and keeps no state between calls.
 */
public class ManuftechUtil {
    /**
     * Appends keys to the event's field key list, one add per key. Entry names such as
     * proentryentity, relentryentity, oprentryentity, ressubentryentity and actsubentryentity
     * appear alongside the columns listed under them.
     */
    public static void setEntityColumn(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("batchno");
        e.getFieldKeys().add("modifier");
        e.getFieldKeys().add("modifytime");
        e.getFieldKeys().add("billtype");
        e.getFieldKeys().add("version");
        e.getFieldKeys().add("accountingorg");
        e.getFieldKeys().add("manufactureorderid");
        e.getFieldKeys().add("baseunit");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("mftentryseq");
        e.getFieldKeys().add("transactiontype");
        // Dotted keys name a property of the referenced transaction type rather than a column of
        // this document, so those attributes are requested together with the reference.
        e.getFieldKeys().add("transactiontype.isaudittechnis");
        e.getFieldKeys().add("transactiontype.transactiontype");
        e.getFieldKeys().add("transactiontype.executionmode");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("productionworkshop");
        e.getFieldKeys().add("planstarttime");
        e.getFieldKeys().add("planfinishtime");
        e.getFieldKeys().add("schedulplan");
        e.getFieldKeys().add("plantype");
        e.getFieldKeys().add("parentplanid");
        e.getFieldKeys().add("parentseqid");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("processroute");
        e.getFieldKeys().add("manufactureorder");
        e.getFieldKeys().add("bomversion");
        e.getFieldKeys().add("proentryentity");
        e.getFieldKeys().add("processseq");
        e.getFieldKeys().add("processseqname");
        e.getFieldKeys().add("processseqtype");
        e.getFieldKeys().add("processseqqty");
        e.getFieldKeys().add("baseprocessseqqty");
        e.getFieldKeys().add("sourceseqid");
        e.getFieldKeys().add("processplanbegintime");
        e.getFieldKeys().add("processplanendtime");
        e.getFieldKeys().add("processremark");
        // The seq keys request each entry row's sequence number alongside that entry's columns.
        e.getFieldKeys().add("proentryentity.seq");
        e.getFieldKeys().add("processreference");
        e.getFieldKeys().add("processrelation");
        e.getFieldKeys().add("processoutput");
        e.getFieldKeys().add("processoutputdesc");
        e.getFieldKeys().add("processinput");
        e.getFieldKeys().add("processinputdesc");
        e.getFieldKeys().add("processplanintime");
        e.getFieldKeys().add("processplanouttime");
        e.getFieldKeys().add("relentryentity");
        e.getFieldKeys().add("relationseq");
        e.getFieldKeys().add("relationname");
        e.getFieldKeys().add("relationparseq");
        e.getFieldKeys().add("relationparseqname");
        e.getFieldKeys().add("transferprocessno");
        e.getFieldKeys().add("transferprocessname");
        e.getFieldKeys().add("turnoutprocessno");
        e.getFieldKeys().add("turnoutprocessname");
        e.getFieldKeys().add("parallelration");
        e.getFieldKeys().add("sourcerelid");
        e.getFieldKeys().add("plantransfertime");
        e.getFieldKeys().add("planturnouttime");
        e.getFieldKeys().add("relentryentity.seq");
        e.getFieldKeys().add("oprentryentity");
        e.getFieldKeys().add("oprentryentity.seq");
        e.getFieldKeys().add("oprparent");
        e.getFieldKeys().add("oprno");
        e.getFieldKeys().add("oprorg");
        e.getFieldKeys().add("machiningtype");
        e.getFieldKeys().add("purchaseorg");
        e.getFieldKeys().add("oprworkcenter");
        e.getFieldKeys().add("oprworkshop");
        e.getFieldKeys().add("oprstatus");
        e.getFieldKeys().add("oproperation");
        e.getFieldKeys().add("oprctrlstrategy");
        e.getFieldKeys().add("oprstandardqty");
        e.getFieldKeys().add("parentprocessno");
        e.getFieldKeys().add("isstage");
        e.getFieldKeys().add("oprqty");
        e.getFieldKeys().add("oprtotalsplitqty");
        e.getFieldKeys().add("oprunit");
        e.getFieldKeys().add("oprplanbegintime");
        e.getFieldKeys().add("oprplanfinishtime");
        e.getFieldKeys().add("oprissplit");
        e.getFieldKeys().add("oprsuggestsplitqty");
        e.getFieldKeys().add("opractualsplitqty");
        e.getFieldKeys().add("oprminworktime");
        e.getFieldKeys().add("oprtimeunit");
        e.getFieldKeys().add("oprisprocessoverlap");
        e.getFieldKeys().add("oprminoverlaptime");
        e.getFieldKeys().add("oproverlaptimeunit");
        e.getFieldKeys().add("oproverlapqty");
        e.getFieldKeys().add("overlapunit");
        e.getFieldKeys().add("parentoprid");
        e.getFieldKeys().add("upperratio");
        e.getFieldKeys().add("floorratio");
        e.getFieldKeys().add("headqty");
        e.getFieldKeys().add("headunit");
        e.getFieldKeys().add("operationqty");
        e.getFieldKeys().add("operationunit");
        e.getFieldKeys().add("basebatchqty");
        e.getFieldKeys().add("oprearliestbegintime");
        e.getFieldKeys().add("oprlatestbegintime");
        e.getFieldKeys().add("oprearliestfinishtime");
        e.getFieldKeys().add("oprlatestfinishtime");
        e.getFieldKeys().add("settlementunit");
        e.getFieldKeys().add("settlementcoefficient");
        e.getFieldKeys().add("supplier");
        e.getFieldKeys().add("entrymaterial");
        e.getFieldKeys().add("oprtotalinqty");
        e.getFieldKeys().add("oprtotaloutqty");
        e.getFieldKeys().add("workstation");
        e.getFieldKeys().add("oprsourceentryid");
        e.getFieldKeys().add("purchasegroup");
        e.getFieldKeys().add("purchaseperson");
        e.getFieldKeys().add("oprproductionqty");
        e.getFieldKeys().add("oprsourcetype");
        e.getFieldKeys().add("storagepoint");
        e.getFieldKeys().add("collaborative");
        e.getFieldKeys().add("currencyfield");
        e.getFieldKeys().add("taxrate");
        e.getFieldKeys().add("taxprice");
        e.getFieldKeys().add("price");
        e.getFieldKeys().add("oprparentnum");
        e.getFieldKeys().add("oprnonum");
        e.getFieldKeys().add("upperqty");
        e.getFieldKeys().add("floorqty");
        e.getFieldKeys().add("oprdescription");
        e.getFieldKeys().add("firstinspection");
        e.getFieldKeys().add("firstinspectionstatus");
        e.getFieldKeys().add("firstinspectioncontrol");
        e.getFieldKeys().add("oprtotalinbaseqty");
        e.getFieldKeys().add("oprtotaloutbaseqty");
        e.getFieldKeys().add("purchaser");
        e.getFieldKeys().add("ecostcenter");
        e.getFieldKeys().add("actualstarttime");
        e.getFieldKeys().add("actualcompletiontime");
        e.getFieldKeys().add("beginworkbf");
        e.getFieldKeys().add("ismilestoneprocess");
        e.getFieldKeys().add("oprinvalid");
        e.getFieldKeys().add("ressubentryentity");
        e.getFieldKeys().add("schresource");
        e.getFieldKeys().add("sourceresid");
        e.getFieldKeys().add("actsubentryentity");
        e.getFieldKeys().add("processstage");
        e.getFieldKeys().add("actstandardformula");
        e.getFieldKeys().add("actstandardformula1");
        e.getFieldKeys().add("actqty");
        e.getFieldKeys().add("actactivity");
        e.getFieldKeys().add("actresources");
        e.getFieldKeys().add("actminformula");
        e.getFieldKeys().add("actminformula1");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("sourceactid");
        e.getFieldKeys().add("actplanbegintime");
        e.getFieldKeys().add("actplanfinishtime");
        e.getFieldKeys().add("actunit");
        e.getFieldKeys().add("actplantotalqty");
        e.getFieldKeys().add("inspectiontype");
        // These two are written per operation entry by setAccountingOrg, which also writes the
        // header's accountingorg.
        e.getFieldKeys().add("opraccountingorg");
        e.getFieldKeys().add("opriscrossesacctorg");
    }

    /**
     * Returns one entry per input id, mapping it to the "id" value of the map returned by
     * OrgUnitServiceHelper.getCompanyByOrg, or to 0L when that map is null or empty. For example,
     * ids {100, 200} where only 100 resolves give {100: its company id, 200: 0L}. Values are typed
     * Object because they are passed on as returned, and a null set throws NullPointerException in
     * the loop.
     */
    public static Map<Long, Object> getAccountingOrgIdByMftOrgId(Set<Long> orgIds) {
        Map<Long, Object> data = new HashMap<>(16);
        for (Long id : orgIds) {
            // One service call per id, so the cost grows with the number of distinct orgs; taking
            // a Set keeps repeated ids from being looked up twice.
            Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(id, Boolean.FALSE, Boolean.TRUE);
            data.put(id, MapUtils.isEmpty(map) ? 0L : map.get("id"));
        }
        return data;
    }

    /**
     * Sets accountingorg on each document from its org, and on each operation entry sets
     * opraccountingorg from oprorg and opriscrossesacctorg to whether the two accounting orgs
     * differ. A document without org is left unchanged, operation entries included.
     */
    public static void setAccountingOrg(DynamicObject[] entities) {
        Set<Long> orgIds = new HashSet<>(16);
        for (DynamicObject object : entities) {
            if (object.getDynamicObject("org") != null) {
                orgIds.add(object.getDynamicObject("org").getLong("id"));
                // Operation orgs are gathered only for documents that have an org, which matches
                // the second pass skipping the operations of such documents, so every lookup there
                // finds a collected id.
                orgIds.addAll(object.getDynamicObjectCollection("oprentryentity").stream()
                    .filter(x -> x.getDynamicObject("oprorg") != null)
                    .map(x -> x.getDynamicObject("oprorg").getLong("id")).collect(Collectors.toSet()));
            }
        }
        Map<Long, Object> data = getAccountingOrgIdByMftOrgId(orgIds);
        for (DynamicObject object : entities) {
            if (object.getDynamicObject("org") != null) {
                object.set("accountingorg", data.get(object.getDynamicObject("org").getLong("id")));
            }
            DynamicObjectCollection oprEntry = object.getDynamicObjectCollection("oprentryentity");
            for (DynamicObject opr : oprEntry) {
                // An operation without oprorg keeps whatever opraccountingorg and
                // opriscrossesacctorg values it already had.
                if (opr.getDynamicObject("oprorg") == null || object.getDynamicObject("org") == null) {
                    continue;
                }
                opr.set("opraccountingorg", data.get(opr.getDynamicObject("oprorg").getLong("id")));
                // Compares the two mapped values with Objects.equals. If header org 1 maps to
                // company 10 and oprorg 2 maps to 20, the result is true, while oprorg 3 mapped to
                // 10 gives false. Two orgs that both fell back to 0L compare equal and give false.
                opr.set("opriscrossesacctorg", !Objects.equals(data.get(object.getDynamicObject("org").getLong("id")),
                    data.get(opr.getDynamicObject("oprorg").getLong("id"))));
            }
        }

    }
}
