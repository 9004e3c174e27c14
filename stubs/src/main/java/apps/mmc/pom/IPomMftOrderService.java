// Stand-in for the order app's (mmc/pom) IPomMftOrderService: the business status of the order row that a process
// plan belongs to (its mftentryseq), read from the store's order rows; a row whose bizstatus is set and not normal (A)
// gives one message, a normal one none.
package apps.mmc.pom;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class IPomMftOrderService {

    public List<String> mftOrderBizstatus(DynamicObject plan, String entityName) {
        List<String> messages = new ArrayList<>(1);
        Object entry = plan.get("mftentryseq");
        Object entryId = entry instanceof DynamicObject ? ((DynamicObject) entry).getPkValue() : entry;
        if (entryId == null) {
            return messages;
        }
        String orderEntity = "prop_manftech".equals(entityName) ? "prop_mftorder"
                : "om_mfttechnics".equals(entityName) ? "om_mftorder" : "pom_mftorder";
        DynamicObject row = QueryServiceHelper.queryOne(orderEntity,
                "billno, treeentryentity.seq seq, treeentryentity.bizstatus bizstatus",
                new QFilter[] {new QFilter("treeentryentity.id", "=", entryId)});
        String status = row == null ? null : row.getString("bizstatus");
        if (status != null && !status.isEmpty() && !"A".equals(status)) {
            messages.add(String.format("工单“%1$s”第%2$s行业务状态不是正常，不允许反审核。", row.getString("billno"),
                    row.getInt("seq")));
        }
        return messages;
    }
}
