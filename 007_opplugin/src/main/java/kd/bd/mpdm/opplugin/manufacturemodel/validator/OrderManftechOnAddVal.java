/*
 * Blocks the operation when any order entry's process plan is currently locked. validate picks the
 * plan entity and, with one query, maps every entry id across all selected orders to its plan id.
 * getManFtechLock then reports which of those plan ids have bos_datalock records. Each order gets
 * one error listing the 1-based positions of its entries whose plan is locked.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * @description 校验分录对应的工序计划是否被编辑锁定
 */
public class OrderManftechOnAddVal extends AbstractValidator {
    private static final String KEY_BD_MPDM_OPPLUGIN = "bd-mpdm-opplugin";
    /**
     * Shared empty result, so getManFtechLock can skip the lock query and still return an empty
     * set when there are no plan ids.
     */
    private static final DynamicObject[] EmptyDynmaicObjects = {};

    @Override
    public void validate() {
        String manftechName;
        //生产工单调用
        if (this.getEntityKey().equals("pom_mftorder")) {
            // pom_mftorder and prop_xmftorder have fixed plan entities. Any other entity relies on
            // the operation option manuftech to name one.
            manftechName = "sfc_manftech";
        } else if (this.getEntityKey().equals("prop_xmftorder")) {
            manftechName = "prop_manftech";
        } else { //其他单据由操作参数指定
            manftechName = (String) this.getOption().getVariableValue("manuftech");
        }
        Set<Long> orderEntrySet = new HashSet<>(16);
        Map<Long, Long> orderEntryManftechMap = new HashMap<>(16);
        // 收集所有工单分录id
        for (int i = 0; i < this.dataEntities.length; ++i) {
            DynamicObject manufactureBill = this.dataEntities[i].getDataEntity();
            DynamicObjectCollection dyCol = manufactureBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject dym : dyCol) {
                orderEntrySet.add((Long) dym.getPkValue());
            }
        }

        //查询分录对应的工序计划
        DynamicObjectCollection objects = QueryServiceHelper.query(manftechName, "id,mftentryseq", new QFilter[]{new QFilter("mftentryseq", "in", orderEntrySet)});

        for (DynamicObject object : objects) {
            // Keyed by entry id. If two plans share an entry, the one read last wins.
            orderEntryManftechMap.put(object.getLong("mftentryseq"), object.getLong("id"));
        }
        //查询被锁定的工序计划id,以便后续做校验
        Set<String> lockIds = this.getManFtechLock((List) objects.stream().map(x -> x.getString("id")).collect(Collectors.toList()));
        // When no entry has a plan, nothing can be locked, so no error is possible.
        if (MapUtils.isEmpty(orderEntryManftechMap)) {
            return;
        }
        for (int i = 0; i < this.dataEntities.length; ++i) {
            List<Integer> manftechList = new ArrayList<>(16);
            DynamicObject manufactureBill = this.dataEntities[i].getDataEntity();
            DynamicObjectCollection dyCol = manufactureBill.getDynamicObjectCollection("treeentryentity");
            for (int j = 0; j < dyCol.size(); ++j) {
                DynamicObject dym = dyCol.get(j);
                Long manftechId = orderEntryManftechMap.get(dym.getPkValue());
                //如果有锁定信息，报错
                if (manftechId != null && lockIds.contains(manftechId.toString())) {
                    // j + 1 is the entry's position in the collection, not its seq field. Locked
                    // positions 1 and 3 produce the text 1、3 in one error for the order.
                    manftechList.add(j + 1);
                }
            }

            if (CollectionUtils.isNotEmpty(manftechList)) {
                StringJoiner stringJoiner = new StringJoiner("、");
                manftechList.forEach(t -> stringJoiner.add(String.valueOf(t)));
                this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("第%1$s行分录的工序计划正在被编辑或操作。", "OrderManftechOnAddVal_1", "bd-mpdm-opplugin", new Object[0]), stringJoiner));
            }
        }
    }

    /**
     * Lock rows are matched by objectid against plan ids held as strings. A plan counts as locked
     * if any lock row names it, and duplicate lock rows collapse in the returned set.
     */
    private Set<String> getManFtechLock(List<String> ids) {
        DynamicObject[] loads = EmptyDynmaicObjects;
        if (CollectionUtils.isNotEmpty(ids)) {
            loads = BusinessDataServiceHelper.load("bos_datalock", "objectid,entitykey.id", new QFilter[]{new QFilter("objectid", "in", ids)});
        }
        return Arrays.stream(loads).map(x -> x.getString("objectid")).collect(Collectors.toSet());
    }
}
