/*
 * Builds segment result bills from a restructure bill by overriding the inherited setSegResBill.
 * For each "endrestrucorder" row it creates a bill with createSegResBill and finds the first
 * "beforesegmentrestruc" row that matches. On the inventory restructure bill the match is by
 * material, and on other bills it is by order row. The matching row's data is copied in through
 * the inherited setBeforeData. The end row's after-restructure fields and its operation, return
 * material and extra feed rows are then copied in. Each finished bill is appended to the caller's
 * list, and nothing is saved here.
 */
package kd.bd.mpdm.opplugin.splitandrestruct;

import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ExecuteResOpPlugin extends ExecuteSegResTplOpPlugin{
    @Override
    public void setSegResBill(DynamicObject dataEntity, ArrayList<DynamicObject> segResBillList){
        // Produces one bill per end row, so three end rows add three bills to segResBillList.
        DynamicObjectCollection endRestrucOrders=dataEntity.getDynamicObjectCollection("endrestrucorder");
        for(DynamicObject endRestrucOrder:endRestrucOrders){
            DynamicObject segResBill=createSegResBill(dataEntity);
            // The entity type name is the same on every pass, and it only chooses which key the
            // inner loop compares.
            String billName = dataEntity.getDataEntityType().getName();
            // This order row object is compared with each start row's "orderseq" and is later
            // stored as "paorderentryid".
            DynamicObject splitOrderId=endRestrucOrder.getDynamicObject("splitorderseq");
            DynamicObjectCollection startRestrucOrders=dataEntity.getDynamicObjectCollection("beforesegmentrestruc");
            // Start rows are scanned in order, and the first match supplies the before data. If no
            // row matches, the bill gets no before data but still gets its after data and is
            // added.
            for(DynamicObject startRestrucOrder:startRestrucOrders){
                if ("pom_restructure_invent".equals(billName)){
                    // 库存改制单比较材料
                    DynamicObject splitMaterial=endRestrucOrder.getDynamicObject("splitsourcematerial");
                    // Compares the start row's "mftmaterial" with the end row's source material,
                    // and any row that differs is skipped.
                    if(!startRestrucOrder.get("mftmaterial").equals(splitMaterial)){
                        continue;
                    }
                    setBeforeData(segResBill, startRestrucOrder,dataEntity);
                }else {
                    // 其它单据比较工单行号
                    if(!startRestrucOrder.get("orderseq").equals(splitOrderId)){
                        continue;
                    }
                    setBeforeData(segResBill, startRestrucOrder,dataEntity);
                }
                // Reached only after a match, because non-matching rows continue, so at most one
                // start row is copied.
                break;
            }
            // After data is applied last, and it fills the same bill whether or not a start row
            // matched.
            setAfterRetFeedData(segResBill, endRestrucOrder);
            segResBillList.add(segResBill);
        }
    }
    /**
     * Copies the end row's split fields onto the bill's "pa" fields and fixes "padealstatus" to
     * "A". The split quantities also fill the "pbrestructur" quantity fields, so with a splitqty
     * of 5, both "pbrestructurqty" and "parestructurqty" become 5.
     */
    private void setAfterRetFeedData(DynamicObject segResBill,DynamicObject endRestrucOrder){
        segResBill.set("pbrestructurqty",endRestrucOrder.get("splitqty"));
        segResBill.set("pbrestructurbaseqty",endRestrucOrder.get("splitbaseqty"));
        // 物料属性
        segResBill.set("pamftmaterial",endRestrucOrder.get("splitmaterial"));
        // "splitmaterial" must be set, because its "masterid" is read directly to fill
        // "pamaterial" alongside the manufacturing material itself.
        segResBill.set("pamaterial",endRestrucOrder.getDynamicObject("splitmaterial").getDynamicObject("masterid"));
        segResBill.set("paauxproperty",endRestrucOrder.get("splitauxproperty"));
        segResBill.set("paconfiguredcode",endRestrucOrder.get("splitconfiguredcode"));
        // 核算维度
        segResBill.set("pabdproject",endRestrucOrder.get("splitbdproject"));
        segResBill.set("pawbs",endRestrucOrder.get("splitwbs"));
        segResBill.set("patracknumber",endRestrucOrder.get("splittracknumber"));
        segResBill.set("parequiretype",endRestrucOrder.get("splitrequiretype"));
        segResBill.set("paproducedept",endRestrucOrder.get("splitproducedept"));
        segResBill.set("pabiztype",endRestrucOrder.get("splitbiztype"));
        segResBill.set("patransactiontype",endRestrucOrder.get("splittransactiontype"));
        segResBill.set("paunit",endRestrucOrder.get("splitunit"));
        segResBill.set("parestructurqty",endRestrucOrder.get("splitqty"));
        segResBill.set("pabaseunit",endRestrucOrder.get("splitbaseunit"));
        segResBill.set("parestructurbaseqty",endRestrucOrder.get("splitbaseqty"));
        segResBill.set("pabom",endRestrucOrder.get("splitbomid"));
        segResBill.set("paprocessroute",endRestrucOrder.get("splitprocessroute"));
        segResBill.set("paworkcenter",endRestrucOrder.get("splitworkcenter"));
        segResBill.set("paplanpreparetime",endRestrucOrder.get("splitplanpreparetime"));
        segResBill.set("paplanbegintime",endRestrucOrder.get("splitplanbegintime"));
        segResBill.set("paplanendtime",endRestrucOrder.get("splitplanendtime"));
        segResBill.set("padealstatus","A");
        // Stores the same order row object that the start row matching compared against.
        segResBill.set("paorderentryid",endRestrucOrder.get("splitorderseq"));
        segResBill.set("pacostorg",endRestrucOrder.get("splitcostorg"));
        segResBill.set("pacostwarehouse",endRestrucOrder.get("splitcostwarehouse"));
        segResBill.set("pacostlocation",endRestrucOrder.get("splitcostlocation"));
        segResBill.set("pacostmaterial",endRestrucOrder.get("splitcostmaterial"));
        segResBill.set("pacostratio",endRestrucOrder.get("splitcostratio"));
        //  工序等
        segResBill.set("splitrestructurereason",endRestrucOrder.get("splitreason"));
        segResBill.set("pasplitoprno",endRestrucOrder.get("splitoprno"));
        segResBill.set("paexpendbomtime",endRestrucOrder.get("splitexpendbomtime"));
        segResBill.set("panwardept",endRestrucOrder.get("splitinwardept"));
        segResBill.set("pasplitwarehouse",endRestrucOrder.get("splitwarehouse"));
        segResBill.set("palocation",endRestrucOrder.get("splitlocation"));
        segResBill.set("paecostcenter",endRestrucOrder.get("splitecostcenter"));
        segResBill.set("pabatchno",endRestrucOrder.get("splitbatchno"));
        // 工序
        setTaroprData(segResBill, endRestrucOrder);
        //  退料物料分录
        setDiffReturnData(segResBill, endRestrucOrder);
        //  补领物料分录
        setExtraFeedData(segResBill, endRestrucOrder);
    }

    /**
     * 赋值补领物料数据
     */
    private void setExtraFeedData(DynamicObject segResBill, DynamicObject endRestrucOrder){
        // The "endrestrucfeed" rows of this end row are the source, and an empty collection leaves
        // "extrafeedstockentry" untouched.
        DynamicObjectCollection endRestrucFeeds=endRestrucOrder.getDynamicObjectCollection("endrestrucfeed");
        if(endRestrucFeeds.isEmpty()){
            return;
        }
        DynamicObjectCollection extraFeedStockEntries=segResBill.getDynamicObjectCollection("extrafeedstockentry");
        // New rows are built from the target collection's own type so they fit that entry, and
        // they are appended after any rows already present.
        DynamicObjectType extraType=extraFeedStockEntries.getDynamicObjectType();
        for(DynamicObject endRestrucFeed:endRestrucFeeds){
            DynamicObject extraEntry=new DynamicObject(extraType);
            extraEntry.set("extmftmaterial",endRestrucFeed.get("feedmftmaterial"));
            // "feedmftmaterial" must be set, because its "masterid" is read directly.
            extraEntry.set("extmaterial",endRestrucFeed.getDynamicObject("feedmftmaterial").getDynamicObject("masterid"));
            extraEntry.set("extauxpropertyid",endRestrucFeed.get("feedauxpropertyid"));
            extraEntry.set("extmaterialunitid",endRestrucFeed.get("feedmaterialunitid"));
            extraEntry.set("extqtynumerator",endRestrucFeed.get("feedqtynumerator"));
            extraEntry.set("extqtydenominator",endRestrucFeed.get("feedqtydenominator"));
            extraEntry.set("extuseratio",endRestrucFeed.get("feeduseratio"));
            extraEntry.set("extplanfeedbaseqty",endRestrucFeed.get("feedplanfeedbaseqty"));
            extraEntry.set("extfeedreason",endRestrucFeed.get("feedreason"));
            extraEntry.set("extsupplymode","bos_org");
            // Owners are looked up again for every row with the bill's org id, so "org" must
            // already be set on the bill. The first owner becomes the supplier, and when there are
            // no owners the supplier stays unset.
            List<Object> ownerArray=MPDMMftGenStocksUtils.getOwners(segResBill.getDynamicObject("org").getLong("id"));
            if(!ownerArray.isEmpty())
                extraEntry.set("extsupplierid",ownerArray.get(0));
            extraEntry.set("extsupplyorgid",endRestrucFeed.get("feedsupplyorgid"));
            extraEntry.set("extwarehouse",endRestrucFeed.get("feedwarehouse"));
            extraEntry.set("extretlocation",endRestrucFeed.get("feedlocation"));
            extraEntry.set("extrequiretype",endRestrucFeed.get("feedrequiretype"));
            extraEntry.set("extbdproject",endRestrucFeed.get("feedbdproject"));
            extraEntry.set("extwbs",endRestrucFeed.get("feedwbs"));
            extraEntry.set("exttracknumber",endRestrucFeed.get("feedtracknumber"));
            extraEntry.set("extconfiguredcode",endRestrucFeed.get("feedconfiguredcode"));
            extraEntry.set("extoprparent",endRestrucFeed.get("feedoprparent"));
            extraEntry.set("extoprno",endRestrucFeed.get("feedoprno"));
            extraEntry.set("extqtytype",endRestrucFeed.get("feedqtytype"));
            extraEntry.set("extbatchno",endRestrucFeed.get("feedbatchno"));
            extraFeedStockEntries.add(extraEntry);
        }
    }

    /**
     * 赋值退料物料数据
     */
    private void setDiffReturnData(DynamicObject segResBill, DynamicObject endRestrucOrder){
        DynamicObjectCollection endRestrucReturns=endRestrucOrder.getDynamicObjectCollection("endrestrucreturn");
        if(endRestrucReturns.isEmpty()){
            return;
        }
        // Each "endrestrucreturn" row becomes one appended row of "diffreturnstockentry", typed
        // from that collection.
        DynamicObjectCollection diffReturnStockEntries=segResBill.getDynamicObjectCollection("diffreturnstockentry");
        DynamicObjectType diffType=diffReturnStockEntries.getDynamicObjectType();
        for(DynamicObject endRestrucReturn:endRestrucReturns){
            DynamicObject diffEntry=new DynamicObject(diffType);
            diffEntry.set("diffmftmaterial",endRestrucReturn.get("retmftmaterial"));
            // "retmftmaterial" must be set, because its "masterid" is read directly.
            diffEntry.set("diffmaterial",endRestrucReturn.getDynamicObject("retmftmaterial").getDynamicObject("masterid"));
            diffEntry.set("diffauxpropertyid",endRestrucReturn.get("retauxpropertyid"));
            diffEntry.set("diffmaterialunitid",endRestrucReturn.get("retmaterialunitid"));
            diffEntry.set("diffqtynumerator",endRestrucReturn.get("retqtynumerator"));
            diffEntry.set("diffqtydenominator",endRestrucReturn.get("retqtydenominator"));
            diffEntry.set("diffuseratio",endRestrucReturn.get("retuseratio"));
            diffEntry.set("diffplanreturnbaseqty",endRestrucReturn.get("retplanreturnbaseqty"));
            // The source field "rettype" fills "diffreturntype".
            diffEntry.set("diffreturntype",endRestrucReturn.get("rettype"));
            diffEntry.set("diffreturnreason",endRestrucReturn.get("retreason"));
            diffEntry.set("diffsupplymode","bos_org");
            // Same owner rule as the feed rows: the first owner for the bill's org becomes the
            // supplier, and none leaves it unset.
            List<Object> ownerArray=MPDMMftGenStocksUtils.getOwners(segResBill.getDynamicObject("org").getLong("id"));
            if(!ownerArray.isEmpty())
                diffEntry.set("diffsupplierid",ownerArray.get(0));
            diffEntry.set("diffsupplyorgid",endRestrucReturn.get("retsupplyorgid"));
            diffEntry.set("diffsupplyorgid",endRestrucReturn.get("retsupplyorgid"));
            diffEntry.set("diffwarehouse",endRestrucReturn.get("retwarehouse"));
            diffEntry.set("diffretlocation",endRestrucReturn.get("retlocation"));
            diffEntry.set("diffrequiretype",endRestrucReturn.get("retrequiretype"));
            diffEntry.set("diffbdproject",endRestrucReturn.get("retbdproject"));
            diffEntry.set("diffwbs",endRestrucReturn.get("retwbs"));
            diffEntry.set("difftracknumber",endRestrucReturn.get("rettracknumber"));
            diffEntry.set("diffconfiguredcode",endRestrucReturn.get("retconfiguredcode"));
            diffEntry.set("diffoprparent",endRestrucReturn.get("retoprparent"));
            diffEntry.set("diffoprno",endRestrucReturn.get("retoprno"));
            diffEntry.set("diffqtytype",endRestrucReturn.get("retqtytype"));
            diffEntry.set("diffbatchno",endRestrucReturn.get("retbatchno"));
            diffReturnStockEntries.add(diffEntry);
        }
    }

    /**
     * 赋值工序数据
     */
    private void setTaroprData(DynamicObject segResBill, DynamicObject endRestrucOrder){
        // 工序分录
        DynamicObjectCollection endRestrucRoutes=endRestrucOrder.getDynamicObjectCollection("endrestrucroute");
        // With no "endrestrucroute" rows, "toentryentity" is left as it is.
        if(endRestrucRoutes.isEmpty()){
            return;
        }
        DynamicObjectCollection toEntryEntities=segResBill.getDynamicObjectCollection("toentryentity");
        DynamicObjectType toType=toEntryEntities.getDynamicObjectType();
        for (DynamicObject endRestrucRoute:endRestrucRoutes){
            DynamicObject toEntry=new DynamicObject(toType);
            // The route's "toroutesourcetype" fills "tochangetype", while "tosourcetype" below is
            // always set to "A" for these rows.
            toEntry.set("tochangetype",endRestrucRoute.get("toroutesourcetype"));
            toEntry.set("tooprno",endRestrucRoute.get("tooprno"));
            toEntry.set("tooproperation",endRestrucRoute.get("tooproperation"));
            toEntry.set("tooprdescription",endRestrucRoute.get("tooprdescription"));
            toEntry.set("tooprparent",endRestrucRoute.get("tooprparent"));
            toEntry.set("toprocessseqtype",endRestrucRoute.get("toprocessseqtype"));
            toEntry.set("toprocessseqname",endRestrucRoute.get("toprocessseqname"));
            toEntry.set("toprocessorg",endRestrucRoute.get("toprocessorg"));
            toEntry.set("tooprworkshop",endRestrucRoute.get("tooprworkshop"));
            toEntry.set("tooprworkcenter",endRestrucRoute.get("tooprworkcenter"));
            toEntry.set("tooprctrlstrategy",endRestrucRoute.get("tooprctrlstrategy"));
            toEntry.set("tomachiningtype",endRestrucRoute.get("tomachiningtype"));
            toEntry.set("toinspectiontype",endRestrucRoute.get("toinspectiontype"));
            // The operation unit is read from the route field "tooprnoutil".
            toEntry.set("tooprunit",endRestrucRoute.get("tooprnoutil"));
            toEntry.set("tosourcetype","A");
            toEntryEntities.add(toEntry);
        }
    }
}
