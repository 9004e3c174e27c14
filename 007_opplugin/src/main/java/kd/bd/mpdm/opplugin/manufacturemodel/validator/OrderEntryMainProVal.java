/*
 * Checks each production order's tree entries for product type rules and WBS consistency. For each
 * bill it collects the route and BOM ids its entries use, and loads the wbs.id of each from
 * pdm_route and pdm_mftbom into two maps. It then walks the entries again to compare. Type C rows
 * may not point to a parent, and other rows must point to one unless the option
 * isInvokeByXorderAudit is true. A row with a WBS must match the WBS of its BOM and its route when
 * those have one.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产订单分录校验主产品及WBS
 */
public class OrderEntryMainProVal extends AbstractValidator {
    public void validate() {
        // Read once per run. The default text false keeps the parent check on, and only the exact
        // text true turns it off.
        final String invokeByXorderAudit = (String)getOption().getVariableValue("isInvokeByXorderAudit", "false");
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject manufactureBill = dataEntities[i].getDataEntity();
            DynamicObjectCollection dyCol = manufactureBill.getDynamicObjectCollection("treeentryentity");
            // The maps are rebuilt for each bill, so each bill costs two queries and lookups only
            // see that bill's own routes and BOMs.
            HashMap<Long,Long> routeWbsMap = new HashMap<>();
            Set<Long> bomIdSet = new HashSet<>();
            Set<Long> routeIdSet = new HashSet<>();
            for (DynamicObject dym : dyCol) {
                if(dym.get("processroute")!=null){
                    routeIdSet.add((Long) dym.getDynamicObject("processroute").getPkValue());
                }
                if(dym.get("bomid")!=null){
                    bomIdSet.add((Long) dym.getDynamicObject("bomid").getPkValue());
                }
            }
            QFilter qfilter = new QFilter("id", "in", routeIdSet);
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass() + "findProcessRoute",
                    "pdm_route",  "id,wbs.id",
                             qfilter.toArray(),null);

            // e records a failure while reading rows, so that a later failure in close is attached
            // to it as suppressed instead of replacing it. The same pattern guards dataSet1 below.
            Throwable e = null;
            try {
                for (Row row : dataSet) {
                    routeWbsMap.put(row.getLong("id"),row.getLong("wbs.id"));
                }
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (dataSet != null) {
                    if (e != null) {
                        try {
                            dataSet.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        dataSet.close();
                    }
                }
            }

            HashMap<Long,Long> bomWbsMap = new HashMap<>();
            QFilter bomQFilter = new QFilter("id", "in", bomIdSet);
            DataSet dataSet1 = QueryServiceHelper.queryDataSet(this.getClass() + "findBom",
                    "pdm_mftbom", "id,wbs.id",
                             bomQFilter.toArray(),null);

            Throwable e1 = null;
            try {
                for (Row row : dataSet1) {
                    bomWbsMap.put(row.getLong("id"),row.getLong("wbs.id"));
                }
            } catch (Throwable e2) {
                e1 = e2;
                throw e2;
            } finally {
                if (dataSet1 != null) {
                    if (e1 != null) {
                        try {
                            dataSet1.close();
                        } catch (Throwable e2) {
                            e1.addSuppressed(e2);
                        }
                    } else {
                        dataSet1.close();
                    }
                }
            }
            // Second pass over the same entries, now able to look up each BOM and route WBS from
            // the maps.
            for (DynamicObject dym : dyCol) {
                //产品类型为C的行不允许关联上级产品
                if (StringUtils.equals("C", dym.getString("producttype"))
                        && dym.getLong("pid") > 0L) {
                    // Messages name the row by its seq field, not by its position in the
                    // collection.
                    addErrorMessage(dataEntities[i],
                            String.format(ResManager.loadKDString("第%s行分录“产品类型”不允许为主产品。",
                                    "OrderEntryMainProVal_0", "bd-mpdm-opplugin",
                                    new Object[0]),
                                    Integer.valueOf(dym.getInt("seq"))));
                }
                //产品类型不是C的行需要关联主产品（协同审核调用时不校验）
                if (!StringUtils.equals("true", invokeByXorderAudit)
                        && !(StringUtils.equals("C", dym.getString("producttype"))))
                    if ((null == dym.get("pid") || dym.getLong("pid") == 0L)) {
                        // A pid that is null or 0 means no parent link. A type C row is exempt,
                        // and so is every row when isInvokeByXorderAudit is true.
                        addErrorMessage(dataEntities[i],
                                String.format(ResManager.loadKDString("第%s行分录“产品类型”不是主产品，需要关联主产品。",
                                        "OrderEntryMainProVal_1", "bd-mpdm-opplugin",
                                        new Object[0]),
                                        Integer.valueOf(dym.getInt("seq"))));
                    }
                // The WBS checks run only when the row has a WBS, so an empty row WBS is never
                // compared.
                if(dym.get("wbs")!=null){
                    // A BOM or route whose wbs.id is 0 imposes no constraint; otherwise the row's
                    // WBS pk must equal it. Example: row WBS 5 with BOM WBS 7 gives the BOM error,
                    // while BOM WBS 0 or 5 gives none.
                    DynamicObject wbs =dym.getDynamicObject("wbs");
                    //明细中wbs为非必录字段，因此需要wbs有值的时候再进行后继的校验
                    //校验bom上的wbs
                    if(dym.get("bomid")!=null
                            && bomWbsMap.get(dym.getDynamicObject("bomid").getPkValue())!=0L
                            && !wbs.getPkValue().equals(bomWbsMap.get(dym.getDynamicObject("bomid").getPkValue()))
                    ){
                        addErrorMessage(dataEntities[i],
                                String.format(ResManager.loadKDString("第%1d行分录“WBS”与“BOM”的属性WBS不匹配。", "OrderEntryMainProVal_2", "bd-mpdm-opplugin", new Object[0]),
                                        Integer.valueOf(dym.getInt("seq"))));
                    }
                    //校验工艺路线上的wbs
                    if(dym.get("processroute")!=null
                            && routeWbsMap.get(dym.getDynamicObject("processroute").getPkValue())!=0L
                            && !wbs.getPkValue().equals(routeWbsMap.get(dym.getDynamicObject("processroute").getPkValue()))){
                        addErrorMessage(dataEntities[i],
                                String.format(ResManager.loadKDString("第%1d行分录“WBS”与“工艺路线编码”的属性WBS不匹配。", "OrderEntryMainProVal_3", "bd-mpdm-opplugin", new Object[0]),
                                        Integer.valueOf(dym.getInt("seq"))));
                    }
                }
            }
        }
    }
}
