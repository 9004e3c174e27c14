/*
 * Completes inventory in-bills produced by a push from an order. A first pass over the target
 * bills gathers distinct org, production org and inventory scheme ids. These ids are then resolved
 * in bulk: shipper account and base currency per org, currency records, and schemes. A second pass
 * fills the shipper, settlement currency and default inventory type and status. It also recomputes
 * auxiliary quantities and initialises the book date. For the production in-bill type, a third
 * pass sets the settlement org on every entry from the bill's production org.
 */
package kd.bd.mpdm.opplugin.botp;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.CloseDateHelper;
import kd.bd.mpdm.business.helper.InvBillBotpHelper;
import kd.bd.mpdm.business.helper.InvBillHelper;
import kd.bd.mpdm.common.utils.AuxQtyAndUnitHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class OrderToInBillInvPlugin extends AbstractConvertPlugIn {
  @Override
  public void afterConvert(AfterConvertEventArgs e) {
    super.afterConvert(e);

    ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
    // 目标单
    String tgtMainType = getTgtMainType().toString();
    ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);

    Set<Long> orgIds = new HashSet<>(entitys.length);
    Set<Long> productionorgIds = new HashSet<>(entitys.length);
    Set<Long> invSchemeIds = new HashSet<>(entitys.length);
    // Sets de-duplicate ids, so each org is looked up once below however many bills share it.
    for (int i = 0; i < entitys.length; i++) {
      DynamicObject obj = (DynamicObject) entitys[i].getDataEntity();
      if (obj.getDynamicObject("org") != null) {
        orgIds.add(obj.getDynamicObject("org").getLong("id"));
      }
      if (obj.getDynamicObject("productionorg") != null) {
        productionorgIds.add(obj.getDynamicObject("productionorg").getLong("id"));
      }
      if (obj.getDynamicObject("invscheme") != null) {
        invSchemeIds.add(obj.getDynamicObject("invscheme").getLong("id"));
      }

    }

    Map<Long, DynamicObject> shipperMap = new HashMap<>(128);
    Map<Long, Long> currencyMap = new HashMap<>(128);
    // 获取发货方
    if (CollectionUtils.isNotEmpty(orgIds)) {
      for (Long orgId : orgIds) {
        // Shipper account per org, fetched with the fixed code "05". The result is stored even if
        // it is null.
        shipperMap.put(orgId, InvBillBotpHelper.getAccountByOrg(orgId, "05"));
        // 获取结算币
        Map<String, Long> currencyAndExRateMap = InvBillBotpHelper.getCurrencyAndExRateTable(orgId);
        // Orgs without currency data get no entry, so their bills later receive a null settlement
        // currency.
        if (MapUtils.isNotEmpty(currencyAndExRateMap)) {
          currencyMap.put(orgId, currencyAndExRateMap.get("baseCurrencyID"));
        }
      }
    }
    // 获取基本信息和结算币币别
    Set<Long> baseCurrencyIds = new HashSet<>(currencyMap.values());
    // One query loads all base currencies at once; an org's currency is then found by id from this
    // map.
    QFilter filter = new QFilter("id", "in", baseCurrencyIds);
    Map<Object, DynamicObject> bdCurrency =
        BusinessDataServiceHelper.loadFromCache("bd_currency", new QFilter[] {filter});

    // 获取方案
    Map<Object, DynamicObject> invSchemeMap = InvBillBotpHelper.getInvScheme(invSchemeIds);

    for (int i = 0; i < entitys.length; i++) {
      ExtendedDataEntity entity = entitys[i];
      DynamicObject obj = (DynamicObject) entity.getDataEntity();

      // 发货方账户数据
      DynamicObject shipper = obj.getDynamicObject("shipper");
      DynamicObject org = obj.getDynamicObject("org");
      // 设置发货方账户
      if (org != null && shipper == null) {
        // The shipper is only filled when empty, so a value mapped by the conversion rule is kept.
        obj.set("shipper", shipperMap.get(org.getLong("id")));
      }

      if (org != null) {
        Long currencyId = currencyMap.get(org.getLong("id"));
        // Unlike the shipper, the settlement currency is always overwritten for bills with an org,
        // including with null when no base currency was found.
        obj.set("settlecurrency", bdCurrency.get(currencyId));
      }
      DynamicObjectCollection entrycols = obj.getDynamicObjectCollection("billentry");
      if (obj.getDynamicObject("invscheme") != null) {
        DynamicObject invScheme = invSchemeMap.get(obj.getDynamicObject("invscheme").getPkValue());
        DynamicObjectCollection invTypeEntry = invScheme.getDynamicObjectCollection("invtypeentry");
        // 库存类型默认值
        List<DynamicObject> invtypeisdefault = invTypeEntry.stream()
            .filter(item -> item.getBoolean("invtypeisdefault")).collect(Collectors.toList());
        // 库存状态
        DynamicObjectCollection invStatusEntry = invScheme.getDynamicObjectCollection("invstatusentry");
        List<DynamicObject> invstatusisdefault = invStatusEntry.stream()
            .filter(item -> item.getBoolean("invstatusisdefault")).collect(Collectors.toList());
        // 获取库存类型（默认值）
        // 获取库存状态（默认值）
        for (DynamicObject dynamicObject : entrycols) {
          DynamicObject invtype = dynamicObject.getDynamicObject("invtype");
          // Defaults apply only to entries with no inventory type or status yet; values set by
          // conversion are kept.
          if (CollectionUtils.isNotEmpty(invtypeisdefault) && invtype == null) {
            dynamicObject.set("invtype", invtypeisdefault.get(0).get("invtype"));
          }
          DynamicObject invstatus = dynamicObject.getDynamicObject("invstatus");
          if (CollectionUtils.isNotEmpty(invstatusisdefault) && invstatus == null) {
            dynamicObject.set("invstatus", invstatusisdefault.get(0).get("invstatus"));
          }
        }
      }

      // 调整辅单位数量
      convertAuxptyQty(entrycols);

      // Book date is set from the target and source main types after all other fields on the bill
      // are filled.
      CloseDateHelper.initBookDate(tgtMainType, obj, getSrcMainType());


    }

    // 产出入库单由转换规则转入，根据不同的生产组织以及默认主业务组织带出结算组织
    if ("im_mdc_mftmanuinbill".equals(tgtMainType)) {
      // Maps each production org id to its settlement org id, and loads those orgs in one cached
      // read.
      Map<Long, Long> dataMap = InvBillHelper.getSettleOrgMapByMftOrg(productionorgIds);
      Collection<Long> values = dataMap.values();
      Map<Object, DynamicObject> bos_orgIdMap =
          BusinessDataServiceHelper.loadFromCache(values.toArray(), "bos_org");
      for (int i = 0; i < entitys.length; i++) {
        ExtendedDataEntity entity = entitys[i];
        DynamicObject obj = (DynamicObject) entity.getDataEntity();
        DynamicObject org = obj.getDynamicObject("productionorg");
        if (org != null) {
          Long setId = dataMap.get(org.getLong("id"));
          if (setId != null) {
            DynamicObjectCollection entrycols = obj.getDynamicObjectCollection("billentry");
            for (DynamicObject dynamicObject : entrycols) {
              // Every entry of the bill gets the same settlement org, replacing any value from
              // conversion. Bills whose production org has no mapping are left unchanged.
              dynamicObject.set("entrysettleorg", bos_orgIdMap.get(setId));
            }
          }
        }
      }
    }

  }

  /**
   * 获取库存辅单位以及辅单位数量
   * @param entrycols 明细表
   */
  private void convertAuxptyQty(DynamicObjectCollection entrycols) {

    for (DynamicObject entry : entrycols) {
      // The material is reloaded with only its auxiliary unit and conversion direction fields,
      // which the helper needs to derive the second-unit quantity.
      DynamicObject material = entry.getDynamicObject("material");
      if (null != material) {
        String selectProperties = "auxptyunit,unitconvertdir";
        material = BusinessDataServiceHelper.loadSingleFromCache(material.getPkValue(), "bd_material",
            selectProperties);
        DynamicObject auxptyUnit = entry.getDynamicObject("unit2nd");
        // Works from baseqty and baseunit to fill qtyunit2nd, using the entry's current unit2nd as
        // the auxiliary unit.
        AuxQtyAndUnitHelper.changeUntAndQty(entry, material, auxptyUnit, "baseqty", "baseunit", "qtyunit2nd");
      }
    }
  }

}
