/*
 * Rejects deleting orders that still have downstream documents, or whose process plan is in any
 * status other than A. validate gathers every selected order id and fetches the downstream bills
 * for all of them in one batch call, read as order id to entity key to target ids. For
 * pom_mftorder, getChildOrderIds then marks downstream pom_mftorder and om_mftorder rows that have
 * a parent order as children, and children do not block deletion. For each order, ignored entity
 * keys and child ids are stripped, and any downstream entry that remains raises an error.
 * checkPushMfttechnicsStatus then runs one query over all selected orders for their process plans.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.BotpUtils;
import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @filename OrderDeleteOnPushVal.java
 * @description 工单删除校验，存在下游单据，不能被删除
 */
public class OrderDeleteOnPushVal extends AbstractValidator {
    //默认生产工艺制定
    private String mfttechnicsEntityId = "sfc_manftech";
    /**
     * Default label for the plan-status error. validate overwrites it with each entity's type
     * display name, so the status check uses the value from the last loop pass.
     */
    private String billName = ResManager.loadKDString("生产工单", "OrderDeleteOnPushVal_1", "bd-mpdm-opplugin", new Object[0]);

    /**
     * Downstream entity keys that never block deletion. They are removed from each order's
     * downstream map before the emptiness test.
     */
    private static final Set<String> IGNOREBILLS = new HashSet<String>(16) {{
        add("pom_mftstock");
        add("sfc_manftech");
        add("om_mftstock");
        add("om_mfttechnics");
        add("pom_mrostock");
        add("sfc_mromanuftech");
        add("pom_mrotool");
        add("prop_mftstock");
        add("prop_manftech");
        add("prop_manftech");
        add("mpdm_kittinganalysis");

    }};

    @Override
    public void validate() {
        //生产工单ids
        Set<Long> targetOrders = new HashSet<Long>(16);
        //委外加工订单ids
        Set<Long> targetOmOrders = new HashSet<Long>(16);
        Map<Long, Map<String, HashSet<Long>>> maps = new HashMap<>(16);
        List<Long> orderBillIds = new ArrayList<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject orderBill = dataEntity.getDataEntity();
            long orderBillId = Long.parseLong(orderBill.getPkValue().toString());
            orderBillIds.add(orderBillId);
        }
        //批量查询
        maps = BotpUtils.findTargetBillsBatch(getEntityKey(), orderBillIds.toArray(new Long[1]));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject orderBill = dataEntity.getDataEntity();
            long orderBillId = Long.parseLong(orderBill.getPkValue().toString());
            Map<String, HashSet<Long>> map = maps.get(orderBillId);
            if (map != null) {
                Set<String> targetEntitys = map.keySet();
                // 收集下游的生产工单、委外加工单
                if (StringUtils.equals("pom_mftorder", getEntityKey())
                        && (targetEntitys.contains("pom_mftorder") || targetEntitys.contains("om_mftorder"))) {
                    // Child collection happens only when the bill being deleted is itself
                    // pom_mftorder. For other entity keys childOrderIds stays empty, so every
                    // downstream order blocks deletion.
                    HashSet<Long> pom_mftorder = map.get("pom_mftorder");
                    if (pom_mftorder != null && pom_mftorder.size() > 0) {
                        targetOrders.addAll(map.get("pom_mftorder"));
                    }

                    //获取委外存在的加工单
                    HashSet<Long> om_mftorder = map.get("om_mftorder");
                    if (om_mftorder != null && om_mftorder.size() > 0) {
                        targetOmOrders.addAll(map.get("om_mftorder"));
                    }
                }
            }


        }
        //1.校验下游工单是否为子工单
        Set<Long> childOrderIds = new HashSet<Long>(16);
        getChildOrderIds(targetOrders, targetOmOrders, childOrderIds);
        //支持多工单批量删除

        for (ExtendedDataEntity dataEntity : dataEntities) {
            billName = dataEntity.getDataEntity().getDataEntityType().getDisplayName().getLocaleValue();
            // The plan entity is chosen by entity key before checkPushMfttechnicsStatus reads it:
            // om_mftorder uses om_mfttechnics, pom_mroorder uses sfc_mromanuftech, and all others
            // keep sfc_manftech.
            if (StringUtils.equals("om_mftorder", getEntityKey())) {
                mfttechnicsEntityId = "om_mfttechnics";
            }
            if (StringUtils.equals("pom_mroorder", getEntityKey())) {
                mfttechnicsEntityId = "sfc_mromanuftech";
            }
            DynamicObject orderBill = dataEntity.getDataEntity();
            Long orderBillId = Long.parseLong(orderBill.getPkValue().toString());
            Map<String, HashSet<Long>> map = maps.get(orderBillId);
            //map不为空，则存在下游单据
            if (null != map && map.size() > 0) {
                //过滤特殊实体
                map.keySet().removeIf(key -> IGNOREBILLS.contains(key));
                //2.过滤子工单id,不存在下游单据
                if (childOrderIds.size() > 0) {
                    // A missing key gets a throwaway empty set, so the removals below need no null
                    // check, and removing the absent key afterwards has no effect. Example: order
                    // 100 maps to pom_mftorder {200, 201} and sfc_manftech {300}. sfc_manftech is
                    // dropped as ignored. If 200 and 201 both have a parent order, the set
                    // empties, the key goes and no error is raised. If 201 has none, {201} remains
                    // and order 100 is rejected.
                    HashSet<Long> targetOrderids = map.get("pom_mftorder") == null ? new HashSet<>(1) : map.get("pom_mftorder");
                    HashSet<Long> targetOmOrderids = map.get("om_mftorder") == null ? new HashSet<>(1) : map.get("om_mftorder");
                    targetOrderids.removeIf(key -> childOrderIds.contains(key));
                    targetOmOrderids.removeIf(key -> childOrderIds.contains(key));
                    if (targetOrderids.size() < 1) {
                        map.remove("pom_mftorder");
                    }
                    if (targetOmOrderids.size() < 1) {
                        map.remove("om_mftorder");
                    }
                }
                // Any key still present, including one not listed in IGNOREBILLS, counts as a real
                // downstream document, giving one error per order.
                if (map.size() > 0) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("存在下游单据，不能删除。", "OrderDeleteOnPushVal_0", "bd-mpdm-opplugin", new Object[0]));
                }
            }
        }
        // Runs after the loop so that mfttechnicsEntityId and billName are already set. With no
        // selected entities the loop never runs and the defaults stay.
        checkPushMfttechnicsStatus();
    }


    /**
     * 获取生产工单、委外工单的子工单ids
     */
    private void getChildOrderIds(Set<Long> targetOrders, Set<Long> targetOmOrders, Set<Long> childOrderIds) {
        // The DataSets are built inside this try-with-resources AlgoContext, and each query runs
        // only for a non-empty id set.
        try (AlgoContext algo = Algo.newContext()) {
            DataSet dataSet = null;
            DataSet omDataSet = null;
            DataSet allDataSet = null;
            //生产工单子工单id
            if (targetOrders.size() > 0) {
                QFilter qFilter = new QFilter("id", "in", targetOrders);
                dataSet = QueryServiceHelper.queryDataSet(OrderDeleteOnPushVal.class.getName() + "validate", "pom_mftorder", "id,billno,parentorderid", qFilter.toArray(), null);

            }
            //委外加工订单子工单id
            if (targetOmOrders.size() > 0) {
                QFilter qFilter = new QFilter("id", "in", targetOmOrders);
                omDataSet = QueryServiceHelper.queryDataSet(OrderDeleteOnPushVal.class.getName() + "validate", "om_mftorder", "id,billno,parentorderid", qFilter.toArray(), null);

            }
            //合并dataSet
            if (dataSet != null && omDataSet != null) {
                // Both queries select the same three fields, so their rows can be unioned and read
                // in a single pass.
                allDataSet = dataSet.union(omDataSet);
            } else if (dataSet != null){
                allDataSet = dataSet;
            } else if (omDataSet != null) {
                allDataSet = omDataSet;
            }
            //抽取子工单id
            if (allDataSet != null) {
                Map<String, Object> params = new HashMap<>(16);
                params.put("parentid", 0L);
                // A parentorderid above zero marks a child order. Rows with parentorderid 0 stay
                // out of childOrderIds and still block deletion.
                allDataSet = allDataSet.filter("parentorderid > parentid", params);
                for (Row row : allDataSet) {
                    childOrderIds.add(row.getLong("id"));
                }
            }
        }
    }

    /**
     * 删除校验 增加生产工艺计划存在暂存以外状态的情况下不允许删除
     */
    private void checkPushMfttechnicsStatus() {
        // Ids are kept as strings because they are later compared with the queried
        // manufactureorderid read through getString.
        List<String> manufactureOrderIds = new ArrayList<>(10);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            manufactureOrderIds.add(extendedDataEntity.getBillPkId().toString());
        }
        List<QFilter> qFilterList = new ArrayList<>();
        // Only plans whose billstatus is other than A match, so an order whose plans are all in
        // status A passes.
        QFilter qFilter = new QFilter("billstatus", "!=", "A");
        qFilterList.add(qFilter);
        QFilter qFilter1 = new QFilter("manufactureorderid", "in", manufactureOrderIds);
        qFilterList.add(qFilter1);
        DynamicObjectCollection query = QueryServiceHelper.query(mfttechnicsEntityId, "manufactureorderid", qFilterList.toArray(new QFilter[qFilterList.size()]));
        Set<String> set = new HashSet<>(16);
        if (null != query && query.size() > 0) {
            for (DynamicObject dynamicObject : query) {
                String manufactureorderid = dynamicObject.getString("manufactureorderid");
                // set records orders already reported, so several non-A plans for one order yield
                // a single error.
                if (set.contains(manufactureorderid)) {
                    continue;
                }
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    String orderId = extendedDataEntity.getBillPkId().toString();
                    if (StringUtils.equals(manufactureorderid, orderId)) {
                        set.add(orderId);
                        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("对应的工序计划存在非暂存状态，%1$s删除失败。", "OrderDeleteOnPushVal_5", "bd-mpdm-opplugin", new Object[0]), billName));
                    }
                }
            }
        }


    }
}
