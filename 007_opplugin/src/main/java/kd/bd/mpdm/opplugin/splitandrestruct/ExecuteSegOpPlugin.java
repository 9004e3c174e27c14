/*
 * Builds one segmentation-restructure bill for each end-segment entry of the source document. Each
 * bill is paired with the before-restructure entry whose order sequence matches that end entry's
 * split order sequence. The template base class calls setSegResBill inside the operation
 * transaction, supplies createSegResBill and setBeforeData, and saves the collected bills
 * afterwards. This subclass adds only the copy of after-restructure fields from the end entry.
 */
package kd.bd.mpdm.opplugin.splitandrestruct;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ExecuteSegOpPlugin extends ExecuteSegResTplOpPlugin {

    /**
     * Appends to the caller's list instead of returning bills, so the base class can add remainder
     * bills for the same document to that list and save everything in one call. An empty
     * endsegment collection adds nothing.
     */
    @Override
    public void setSegResBill(DynamicObject dataEntity, ArrayList<DynamicObject> segResBillList) {
        DynamicObjectCollection endRestrucOrders = dataEntity.getDynamicObjectCollection("endsegment");
        for (DynamicObject endRestrucOrder : endRestrucOrders) {
            DynamicObject segResBill = createSegResBill(dataEntity);

            // Only the first before entry whose orderseq equals this split order sequence is used.
            // If none matches, the bill gets no before-restructure fields, but its after fields
            // are still filled and it is still added.
            DynamicObject splitOrderId = endRestrucOrder.getDynamicObject("splitorderseq");
            DynamicObjectCollection startRestrucOrders = dataEntity.getDynamicObjectCollection("beforesegmentrestruc");
            for (DynamicObject startRestrucOrder : startRestrucOrders) {
                if (startRestrucOrder.get("orderseq").equals(splitOrderId)) {
                    setBeforeData(segResBill, startRestrucOrder, dataEntity);
                    break;
                }
            }
            setAfterData(segResBill, endRestrucOrder, dataEntity);

            segResBillList.add(segResBill);
        }
    }

    /**
     * Copies the end entry's split fields into the pa* after-restructure fields. The split
     * quantities also go into pbrestructurqty and pbrestructurbaseqty, so the quantity taken from
     * the before order equals the quantity of this split. Every bill built here gets deal status
     * A.
     */
    private void setAfterData(DynamicObject segResBill, DynamicObject endRestrucOrder, DynamicObject dataEntity) {
        segResBill.set("pbrestructurqty", endRestrucOrder.get("splitqty"));
        segResBill.set("pbrestructurbaseqty", endRestrucOrder.get("splitbaseqty"));
        segResBill.set("pamftmaterial", endRestrucOrder.get("splitmaterial"));
        // pamaterial takes the masterid of the split material, so splitmaterial must be set on
        // every end entry. pamftmaterial above keeps the split material itself.
        segResBill.set("pamaterial", endRestrucOrder.getDynamicObject("splitmaterial").getDynamicObject("masterid"));
        segResBill.set("paauxproperty", endRestrucOrder.get("splitauxproperty"));
        segResBill.set("paconfiguredcode", endRestrucOrder.get("splitconfiguredcode"));
        segResBill.set("pabdproject", endRestrucOrder.get("splitbdproject"));
        segResBill.set("pawbs", endRestrucOrder.get("splitwbs"));
        segResBill.set("patracknumber", endRestrucOrder.get("splittracknumber"));
        segResBill.set("parequiretype", endRestrucOrder.get("splitrequiretype"));
        segResBill.set("paproducedept", endRestrucOrder.get("splitproducedept"));
        segResBill.set("pabiztype", endRestrucOrder.get("splitbiztype"));
        segResBill.set("patransactiontype", endRestrucOrder.get("splittransactiontype"));
        segResBill.set("paunit", endRestrucOrder.get("splitunit"));
        segResBill.set("parestructurqty", endRestrucOrder.get("splitqty"));
        segResBill.set("pabaseunit", endRestrucOrder.get("splitbaseunit"));
        segResBill.set("parestructurbaseqty", endRestrucOrder.get("splitbaseqty"));
        segResBill.set("pabom", endRestrucOrder.get("splitbomid"));
        segResBill.set("paprocessroute", endRestrucOrder.get("splitprocessroute"));
        segResBill.set("paworkcenter", endRestrucOrder.get("splitworkcenter"));
        segResBill.set("paplanpreparetime", endRestrucOrder.get("splitplanpreparetime"));
        segResBill.set("paplanbegintime", endRestrucOrder.get("splitplanbegintime"));
        segResBill.set("paplanendtime", endRestrucOrder.get("splitplanendtime"));
        segResBill.set("padealstatus", "A");
        segResBill.set("paorderentryid", endRestrucOrder.get("splitorderseq"));
        segResBill.set("pacostorg", endRestrucOrder.get("splitcostorg"));
        segResBill.set("pacostwarehouse", endRestrucOrder.get("splitcostwarehouse"));
        segResBill.set("pacostlocation", endRestrucOrder.get("splitcostlocation"));
        segResBill.set("pacostmaterial", endRestrucOrder.get("splitcostmaterial"));
        segResBill.set("pacostratio", endRestrucOrder.get("splitcostratio"));
        segResBill.set("splitrestructurereason", endRestrucOrder.get("splitreason"));
        segResBill.set("pasplitoprno", endRestrucOrder.get("splitoprno"));
        segResBill.set("paexpendbomtime", endRestrucOrder.get("splitexpendbomtime"));
        segResBill.set("panwardept", endRestrucOrder.get("splitinwardept"));
        segResBill.set("pasplitwarehouse", endRestrucOrder.get("splitwarehouse"));
        segResBill.set("palocation", endRestrucOrder.get("splitlocation"));
        segResBill.set("paecostcenter", endRestrucOrder.get("splitecostcenter"));
        segResBill.set("pabatchno", endRestrucOrder.get("splitbatchno"));
        // These three fields are copied only when the end entry's type declares the property, so
        // source types without supply organisation, supplier or purchase organisation columns can
        // still use this method.
        if (endRestrucOrder.containsProperty("supplyorg")){
            segResBill.set("pasupplyorg", endRestrucOrder.get("supplyorg"));
        }
        if (endRestrucOrder.containsProperty("splitomsupplier")){
            segResBill.set("pasupplier", endRestrucOrder.get("splitomsupplier"));
        }
        if (endRestrucOrder.containsProperty("splitpurchaseorg")){
            segResBill.set("papurorg", endRestrucOrder.get("splitpurchaseorg"));
        }
    }
}
