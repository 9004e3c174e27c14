/*
 * Fills in merged manufacturing stock bills after a push conversion. The query is widened to read
 * the source bill number, and the custom conversion parameters are kept from initVariable so
 * afterConvert can hand them to the link-fixing helper. afterConvert first walks every target bill
 * to collect the distinct source bill numbers, assign a bill number if empty and repair row links.
 * It then walks every stock entry to set its source type and, where needed, its quantity ratio.
 * The ratio test reads the bill-number set from the first pass, so the two passes cannot be
 * swapped or merged. Last, all target bills go to one demand-refresh call.
 */
package kd.bd.mpdm.opplugin.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.helper.MergeBotpAutoFixLinkHelper;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class MergeOrderStockConvertPlugin extends AbstractConvertPlugIn {
  private static final Log logger = LogFactory.getLog(MergeOrderStockConvertPlugin.class);
  /**
   * Conversion custom parameters captured in initVariable; stays null until that event has run,
   * and is passed unchanged to fixRowLink.
   */
  private Map<String, String> customParams = null;

  @Override
  public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    // Without this field the source rows carry no billno, and every source row would add null to
    // the bill-number set in afterConvert.
    e.addSrcField("billno");
  }

  @Override
  public void initVariable(InitVariableEventArgs e) {
    this.customParams = e.getConvertArgs().getCustomParams();
  }

  @Override
  public void afterConvert(AfterConvertEventArgs e) {
    String targetEntityNumber = this.getTgtMainType().getName();
    ExtendedDataEntity[] billDataEntitys =
        e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);

    MergeBotpAutoFixLinkHelper fixLinkHelper = new MergeBotpAutoFixLinkHelper("pom_mftstock");
    // Distinct source bill numbers across the whole conversion, not per target bill. Its size
    // decides whether single-source entries get their quantity ratio reset.
    Set<Object> srcStockBillNos = new HashSet<>(16);
    List<DynamicObject> stocks = new ArrayList<>(16);
    for (ExtendedDataEntity billDataEntity : billDataEntitys) {
      List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
      for (DynamicObject srcRow : srcRows) {
        srcStockBillNos.add(srcRow.get("billno"));
      }

      DynamicObject targetOrderbill = billDataEntity.getDataEntity();
      // The bill is added before numbering, so stocks.size() in the fallback is the bill's 1-based
      // position in this conversion.
      stocks.add(targetOrderbill);

      // 生成编码
      if ((targetOrderbill.get("billno") == null
          || StringUtils.isEmpty(targetOrderbill.getString("billno")))) {
        // The code rule runs per target bill with its org id as a string. A bill with no org would
        // fail here, so org must already be set by the conversion.
        String number = CodeRuleServiceHelper.getNumber("pom_mftstock", targetOrderbill,
            targetOrderbill.getDynamicObject("org").getPkValue().toString());
        if (StringUtils.isEmpty(number)) {
          // Fallback when the code rule yields no number: MERGE_ followed by the current epoch
          // milliseconds and the bill's position in this conversion.
          number = "MERGE_" + System.currentTimeMillis() + "_" + stocks.size();
        }
        targetOrderbill.set("billno", number);
      }

      // Repairs each bill's stockentry links back to the source orders, using the custom
      // parameters captured in initVariable.
      fixLinkHelper.fixRowLink(targetOrderbill, "stockentry", "pom_mftorder", customParams,
          "treeentryentity");
    }

    Map<String, DynamicProperty> fldProperties = e.getFldProperties();
    ExtendedDataEntity[] entryDataEntitys =
        e.getTargetExtDataEntitySet().FindByEntityKey("stockentry");
    for (ExtendedDataEntity entryDataEntity : entryDataEntitys) {
      DynamicObject targetOrderEntry = entryDataEntity.getDataEntity();
      // 源头类型，默认为手工录入，如果其中一行是系统生成，那么整笔都是系统生成
      targetOrderEntry.set("sourcetype", "B");

      List<DynamicObject> srcRows =
          (List<DynamicObject>) entryDataEntity.getValue("ConvertSource");
      for (DynamicObject srcRow : srcRows) {
        String sourcetype =
            (String) srcRow.get((IDataEntityProperty) fldProperties.get("sourcetype"));
        if (StringUtils.equals("A", sourcetype)) {
          targetOrderEntry.set("sourcetype", "A");
          break;
        }
      }

      // 合并串行、合批、借调、换料单，源单仅一个需求单据即可暂不调整生产需求数量，其余情况源单存在多个需求，则按定义转换需求数量比例逻辑调整生产需求数量
      if (srcRows != null) {
        // Example: an entry built from one source row, in a push spanning two bill numbers, gets
        // qtynumerator = its demandqty and qtydenominator = its own bill's qty. Entries merged from
        // several rows keep the converted ratio.
        if (srcRows.size() < 2 && srcStockBillNos.size() > 1) {
          // 生产需求数量
          targetOrderEntry.set("qtynumerator", targetOrderEntry.getBigDecimal("demandqty"));
          // 需求数量
          targetOrderEntry.set("qtydenominator",
              ((DynamicObject) targetOrderEntry.getParent()).getBigDecimal("qty"));
        }
      }

    }

    // 刷新需求单合批需求
    MPDMMftGenStocksUtils.updateRepPid(stocks);
  }
}
