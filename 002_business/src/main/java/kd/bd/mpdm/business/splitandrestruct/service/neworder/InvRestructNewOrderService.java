/*
 * Supplies the inventory-restructure variant of the restructure push, changing only how rows are
 * found: a split-and-restructure row is picked when its own id, not its pborderentryid, is in the
 * given entry-id set.
 */
package kd.bd.mpdm.business.splitandrestruct.service.neworder;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 库存重构生成新单服务类
 */
public class InvRestructNewOrderService extends RestructNewOrderService {

    @Override
    public List<DynamicObject> getSplitAndRestructList(Set<Long> orderEntryIds, SplitAndRestructRequest request) {
        // 按拆分重构数据自身的ID匹配
        return request.getSplitAndRestructList().stream()
            .filter(x -> orderEntryIds.contains(x.getLong("id")))
            .collect(Collectors.toList());
    }

}
