/*
 * Gives the tree entries of bills pushed from an order new ids and carries over the source entry's
 * statuses and parent link. afterConvert counts all treeentryentity rows across the target bills
 * and draws that many ids in one call. It assigns them in order while mapping each source entry id
 * to its new id. After one query of the source entries' pid and status fields, each row copies the
 * statuses. Rows that are not type C then have their pid translated through that map, so the
 * pushed tree mirrors the source tree.
 */
package kd.bd.mpdm.opplugin.botp;

import com.google.common.primitives.Longs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class OrderToXOrderConvertPlugin extends AbstractConvertPlugIn {
  @Override
  public void afterConvert(AfterConvertEventArgs e) {
    super.afterConvert(e);

    // 目标单
    String tgtMainType = getTgtMainType().toString();
    // 源单
    String srcMainType = getSrcMainType().toString();

    ExtendedDataEntity[] billDataEntitys =
        e.getTargetExtDataEntitySet().FindByEntityKey(tgtMainType);
    // The total across all target bills. It sizes a single id request, and the counter below
    // indexes that list across bills.
    int pushEntryIdSize = 0;
    for (ExtendedDataEntity extendedDataEntity : billDataEntitys) {
      DynamicObjectCollection rows =
          (DynamicObjectCollection) extendedDataEntity.getValue("treeentryentity");
      if (CollectionUtils.isNotEmpty(rows)) {
        pushEntryIdSize += rows.size();
      }
    }

    // With no rows, no ids are requested and the bills are left unchanged.
    if (pushEntryIdSize > 0) {
      List<Long> pkList = genPkValues(pushEntryIdSize, srcMainType);
      // 存储来源分录
      Set<Long> srcbillentryIds = new HashSet<>(16);
      // 目标分录来源分录id和新id映射
      Map<Long, Long> srcEntryIdAndPushedEntryIdMap = new HashMap<>(16);
      int i = 0;
      for (ExtendedDataEntity extendedDataEntity : billDataEntitys) {
        DynamicObjectCollection rows =
            (DynamicObjectCollection) extendedDataEntity.getValue("treeentryentity");
        for (DynamicObject row : rows) {
          Long srcEntryId = row.getLong("srcbillentryid");
          Long pk = pkList.get(i);
          i++;
          row.set("id", pk);
          // If two rows share a source entry id, the later row's new id replaces the earlier one
          // in this map.
          srcEntryIdAndPushedEntryIdMap.put(srcEntryId, pk);
          srcbillentryIds.add(srcEntryId);
        }
      }


      // 获取源单分录的pid及状态信息
      Map<Long, Map<String, Object>> orderEntryIdAndpidMap =
          queryOrderInfo(srcbillentryIds, srcMainType);

      for (ExtendedDataEntity extendedDataEntity : billDataEntitys) {
        DynamicObjectCollection rows =
            (DynamicObjectCollection) extendedDataEntity.getValue("treeentryentity");
        for (DynamicObject row : rows) {
          String producttype = row.getString("producttype");
          Long xorderEntrySrcEntryId = row.getLong("srcbillentryid");
          Map<String, Object> orderInfoMap = orderEntryIdAndpidMap.get(xorderEntrySrcEntryId);

          if (null != orderInfoMap) {
            Long orderEntryPid = (Long) orderInfoMap.get("pid");
            String planstatus = (String) orderInfoMap.get("planstatus");
            String taskstatus = (String) orderInfoMap.get("taskstatus");
            String kittingstatus = (String) orderInfoMap.get("kittingstatus");
            String pickstatus = (String) orderInfoMap.get("pickstatus");
            String bizstatus = (String) orderInfoMap.get("bizstatus");

            // 主产品、联副产品都带出源单状态
            row.set("planstatus", planstatus);
            row.set("taskstatus", taskstatus);
            row.set("kittingstatus", kittingstatus);
            row.set("pickstatus", pickstatus);
            row.set("bizstatus", bizstatus);

            // 非联副产品pid取制令的pid
            if (!"C".equals(producttype)) {
              // The source pid is a source entry id, translated to the new id of the row pushed
              // from that parent. Example: source entries 10 and 11 (pid 10) get ids 500 and 501,
              // so the row from 11 gets pid 500. A parent that was not pushed yields null.
              Long xorderEntyPid = srcEntryIdAndPushedEntryIdMap.get(orderEntryPid);
              row.set("pid", xorderEntyPid);
            }
          }
        }
      }
    }

  }

  private List<Long> genPkValues(int size, String entityName) {
    ORM orm = ORM.create();
    // Ids are drawn from the source entity's treeentryentity sequence, named as srcMainType +
    // ".treeentryentity".
    long[] genLongIds = orm.genLongIds(entityName + ".treeentryentity", size);
    return Longs.asList(genLongIds);
  }

  private Map<Long, Map<String, Object>> queryOrderInfo(Set<Long> srcbillentryIds,
      String srcMainType) {
    Map<Long, Map<String, Object>> result = new HashMap<>(16);
    // An empty id set skips the query and returns an empty map.
    if (CollectionUtils.isNotEmpty(srcbillentryIds)) {
      QFilter qFilter = new QFilter("treeentryentity.id", "in", srcbillentryIds);
      String selectProperties = buildSelect();
      // 查询数据集
      try (DataSet ds =
          QueryServiceHelper.queryDataSet("kd.bd.mpdm.opplugin.botp.OrderToXOrderConvertPlugin.queryOrderInfo",
              srcMainType, selectProperties, new QFilter[] {qFilter}, "")) {
        for (Row row : ds) {
          Long entryId = row.getLong("treeentryentity.id");
          // A repeated entry id reuses its map, so the last row read sets each value.
          Map<String, Object> tempMap = result.get(entryId);
          if (null == tempMap) {
            tempMap = new HashMap<>(16);
          }
          tempMap.put("pid", row.getLong("treeentryentity.pid"));
          tempMap.put("planstatus", row.getString("treeentryentity.planstatus"));
          tempMap.put("taskstatus", row.getString("treeentryentity.taskstatus"));
          tempMap.put("kittingstatus", row.getString("treeentryentity.kittingstatus"));
          tempMap.put("pickstatus", row.getString("treeentryentity.pickstatus"));
          tempMap.put("bizstatus", row.getString("treeentryentity.bizstatus"));
          tempMap.put("isreqapply", row.getString("treeentryentity.isreqapply"));
          result.put(entryId, tempMap);
        }
      }
    }
    return result;
  }

  /**
   * 构造selectProperties
   * 
   * @return 查询字段
   */
  public String buildSelect() {
    // Builds a comma-separated list of eight treeentryentity fields: id, pid and six status flags,
    // read by queryOrderInfo.
    StringBuilder sBuilder = new StringBuilder();
    sBuilder.append("treeentryentity").append(".id,");
    sBuilder.append("treeentryentity").append(".pid,");
    sBuilder.append("treeentryentity").append('.').append("planstatus").append(',');
    sBuilder.append("treeentryentity").append('.').append("taskstatus").append(',');
    sBuilder.append("treeentryentity").append('.').append("kittingstatus").append(',');
    sBuilder.append("treeentryentity").append('.').append("pickstatus").append(',');
    sBuilder.append("treeentryentity").append('.').append("bizstatus").append(',');
    sBuilder.append("treeentryentity").append('.').append("isreqapply");
    return sBuilder.toString();
  }
}
