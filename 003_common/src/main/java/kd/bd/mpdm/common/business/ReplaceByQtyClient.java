/*
 * Builds replace-by-quantity requests from stock bills and their entries, sends them to
 * ReplaceByQtyBusiness.replaceByQty, and turns any failed results into a single business
 * exception. auditReplaceByQtyBusiness puts the qualifying entries of each bill into one
 * MpdmAllocatedLogDataDtos group. A caller-supplied predicate decides which entries count, and a
 * quantity function sets the quantity each one carries. replaceQtyByDiff reuses it for edited
 * bills: it reloads the stored version, sorts entries into added, modified and deleted, and passes
 * both versions with a filter and quantity function that yield only the signed change.
 * checkReplaceByQtyResult is then run on the returned array to raise failures.
 */
package kd.bd.mpdm.common.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.dto.MpdmAllocatedLogDataDto;
import kd.bd.mpdm.common.dto.MpdmAllocatedLogDataDtos;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class ReplaceByQtyClient {
    /**
     * Key of the primary-key field read from bills, entries and base data.
     */
    private static final String ID = "id";

    /**
     * 按量替代调用接口
     *
     * @param billName        单据名称
     * @param dataEntities    数据集合
     * @param filter          添加额外过滤条件
     * @param setQtyFunction 需要调用按量替代物料需求的参数设置
     */
    public static MpdmAllocatedLogDataDtos[] auditReplaceByQtyBusiness(String billName,
                                                                       DynamicObject[] dataEntities,
                                                                       Predicate<DynamicObject> filter,
                                                                       Function<DynamicObject, BigDecimal> setQtyFunction) {
        // Stays null when no bill yields a usable entry, so callers must accept a null return;
        // checkReplaceByQtyResult treats null as having no failures.
        MpdmAllocatedLogDataDtos[] result = null;
        // 按量替代dto列表
        List<MpdmAllocatedLogDataDtos> dataDtosList = new ArrayList<>();
        for (DynamicObject stock : dataEntities) {
            // 成品
            DynamicObject productMftInfo = stock.getDynamicObject("productid");
            DynamicObject productObj = productMftInfo != null ? productMftInfo.getDynamicObject("masterid") : null;
            // 物料清单
            DynamicObject bom = stock.getDynamicObject("bomid");
            // 组织
            DynamicObject org = stock.getDynamicObject("org");
            // 物料分录
            DynamicObjectCollection entrys = stock.getDynamicObjectCollection("stockentry");
            //参数准备
            if (productObj == null || bom == null || org == null || entrys.isEmpty()) {
                continue;
            }
            // One group per bill carries the bill-level source BOM, product and organization, and
            // its qualifying entries are added below.
            MpdmAllocatedLogDataDtos dataDtos = new MpdmAllocatedLogDataDtos();
            dataDtos.setSrcbom(bom.getLong(ID));
            dataDtos.setSrcproduct(productObj.getLong(ID));
            dataDtos.setSrcorg(org.getLong(ID));
            for (DynamicObject entry : entrys) {
                boolean isReplaceByQty = entry.getBoolean("repbynum");
                // 物料
                DynamicObject materialMftInfo = entry.getDynamicObject("materialid");
                DynamicObject materialObj = materialMftInfo != null ? materialMftInfo.getDynamicObject("masterid") : null;
                DynamicObject unit = entry.getDynamicObject("materialunitid");
                // 按量替代参数设置 不允许为空
                if (isReplaceByQty && materialObj != null && unit != null && filter.test(entry)) {
                    MpdmAllocatedLogDataDto dataDto = new MpdmAllocatedLogDataDto();
                    dataDto.setSrcorg(org.getLong(ID));
                    dataDto.setSrcbillno(stock.getString("billno"));
                    dataDto.setSrcentity(billName);
                    dataDto.setSrcrow(entry.getInt("seq"));
                    dataDto.setSrcproduct(productObj.getLong(ID));
                    dataDto.setSrcbom(bom.getLong(ID));
                    dataDto.setSrcmaterial(materialObj.getLong("id"));
                    dataDto.setSrcmaterialNo(materialObj.getString("number"));
                    dataDto.setSrcunit(unit.getLong(ID));
                    // Without a quantity function the entry's demandqty is used as it is.
                    if (setQtyFunction != null) {
                        dataDto.setSrcallocatedqty(setQtyFunction.apply(entry));
                    } else {
                        dataDto.setSrcallocatedqty(entry.getBigDecimal("demandqty"));
                    }
                    // Null or zero quantities are dropped, so an unchanged demand in the
                    // difference case produces no request; negative values are kept and submitted
                    // as they are.
                    if (dataDto.getSrcallocatedqty() != null && dataDto.getSrcallocatedqty().compareTo(BigDecimal.ZERO) != 0) {
                        dataDtos.addDataDto(dataDto);
                    }
                }
            }
            // Groups that end up with no entries are not sent.
            if (CollectionUtils.isNotEmpty(dataDtos.getDatas())) {
                dataDtosList.add(dataDtos);
            }
        }
        if (!dataDtosList.isEmpty()) {
            // All groups go to the business layer in one call, and its returned array is what this
            // method returns.
            result = ReplaceByQtyBusiness.replaceByQty(dataDtosList.toArray(new MpdmAllocatedLogDataDtos[0]));
        }
        return result;
    }

    /**
     * 校验按量替代的结果
     *
     * @param dataDtosList 结果
     * @throws KDBizException 存在物料按量替代失败情况
     */
    public static void checkReplaceByQtyResult(MpdmAllocatedLogDataDtos[] dataDtosList) {
        if (dataDtosList != null) {
            // 存在物料按量替代失败情况
            StringBuilder errorMessage = new StringBuilder();
            // Failures are grouped by material number, and the set drops repeated messages for the
            // same material; a null message is recorded as an empty string.
            Map<String, Set<String>> materialError = new HashMap<>();
            for (MpdmAllocatedLogDataDtos dataDtos : dataDtosList) {
                for (MpdmAllocatedLogDataDto dataDto : dataDtos.getDatas()) {
                    if (!dataDto.getSucccess()) {
                        String materialNum = dataDto.getSrcmaterialNo();
                        materialError.computeIfAbsent(materialNum, k -> new HashSet<>()).add(dataDto.getMessage() != null ? dataDto.getMessage().trim() : "");
                    }
                }
            }
            // HashMap iteration order is unspecified, so the order of materials in the message can
            // vary between runs.
            for (Map.Entry<String, Set<String>> entry : materialError.entrySet()) {
                String materialNum = entry.getKey();
                Set<String> errorMessages = entry.getValue();
                // Materials without a number contribute only their messages, with no material
                // prefix.
                if (StringUtils.isNotEmpty(materialNum)) {
                    String msg = String.format(ResManager.loadKDString("物料【%1$s】", "ReplaceByQtyClient_0", "bd-mpdm-business"), materialNum);
                    errorMessage.append(msg);
                }
                for (String message : errorMessages) {
                    errorMessage.append(message);
                }
            }
            // Throws only when some text was collected; failures whose number and messages are all
            // empty leave the builder empty and pass silently.
            if (errorMessage.length() > 0) {
                String tip = String.format(ResManager.loadKDString("按量取代失败，原因：%1$s", "ReplaceByQtyClient_1", "bd-mpdm-business"), errorMessage.toString());
                throw new KDBizException(new ErrorCode("ReplaceByQty0", tip));
            }
        }
    }


    /**
     * 按勾选变更进行调整按量替代的物料需求
     *
     * @param newStockEntities 单据集合
     */
    public static void replaceQtyByDiff(List<DynamicObject> newStockEntities) {
        if (newStockEntities == null || newStockEntities.isEmpty()) {
            return;
        }
        // The entity type of the first bill is used for the whole list, and only the three
        // mftstock bill types are handled.
        String billName = newStockEntities.get(0).getDataEntityType().getName();
        if (!("pom_mftstock".equals(billName) || "om_mftstock".equals(billName) || "prop_mftstock".equals(billName))) {
            return;
        }
        // Only bills already stored in the database and in status C are compared, because the diff
        // needs a stored version to reload.
        List<DynamicObject> newStocks = newStockEntities.stream().filter(stock -> stock.getDataEntityState().getFromDatabase())
            .filter(stock -> "C".equalsIgnoreCase(stock.getString("billstatus"))).collect(Collectors.toList());
        if (newStocks.isEmpty()) {
            return;
        }
        // Entries of all remaining bills, keyed by entry id; Collectors.toMap throws
        // IllegalStateException if two entries share an id.
        Map<Long, DynamicObject> newStockEntryMap = newStocks.stream()
            .flatMap(k -> k.getDynamicObjectCollection("stockentry").stream())
            .collect(Collectors.toMap(k -> k.getLong(ID), v -> v));
        // 1、查询原来数据
        QFilter filter = new QFilter(ID, "in", newStocks.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList()));
        // Reloads the stored version with only the fields that auditReplaceByQtyBusiness and the
        // quantity function read.
        DynamicObject[] oldStocks = BusinessDataServiceHelper.load(billName,
            "id,org,billno,productid,bomid," +
                "stockentry.id,stockentry.seq,stockentry.materialid,stockentry.materialunitid,stockentry.repbynum,stockentry.demandqty", new QFilter[]{filter});
        Map<Long, DynamicObject> oldStockEntryMap = Arrays.stream(oldStocks)
            .flatMap(k -> k.getDynamicObjectCollection("stockentry").stream())
            .collect(Collectors.toMap(k -> k.getLong(ID), v -> v));
        List<Long> addEntrys = new ArrayList<>(newStockEntryMap.size());
        List<Long> modifyEntrys = new ArrayList<>(newStockEntryMap.size());
        List<Long> delEntrys = new ArrayList<>(newStockEntryMap.size());

        // 2、获取有改变的分录
        for (DynamicObject newStock : newStockEntryMap.values()) {
            Long id = newStock.getLong(ID);
            if (!oldStockEntryMap.containsKey(id)) {
                addEntrys.add(id);
            } else {
                modifyEntrys.add(id);
            }
        }
        // 3、获取删除的分录
        oldStockEntryMap.values().forEach(k -> {
            Long id = k.getLong(ID);
            if (!newStockEntryMap.containsKey(id)) {
                delEntrys.add(id);
            }
        });
        // Both versions are submitted, so deleted entries and entries switched off can still be
        // reached through their stored copies.
        List<DynamicObject> newAndOldStocks = new ArrayList<>(newStockEntryMap.size());
        newAndOldStocks.addAll(newStocks);
        newAndOldStocks.addAll(Arrays.asList(oldStocks));
        // 4、组装按量替换数据
        MpdmAllocatedLogDataDtos[] dataDtosList = ReplaceByQtyClient.auditReplaceByQtyBusiness(billName, newAndOldStocks.toArray(new DynamicObject[0]),
            stockEntry -> {
                Long id = stockEntry.getLong(ID);
                // 满足 修改、新、原 状态都是勾选按量替代
                if (modifyEntrys.contains(id)) {
                    // For an entry flagged in both versions, the stored copy is rejected by
                    // identity comparison, so the difference is sent once, through the current
                    // copy. In every other case the filter passes, and the repbynum check in
                    // auditReplaceByQtyBusiness keeps only the copy whose flag is on.
                    Boolean newIsOn = newStockEntryMap.get(id).getBoolean("repbynum"), oldIsOn = oldStockEntryMap.get(id).getBoolean("repbynum");
                    if (newIsOn && oldIsOn && stockEntry == oldStockEntryMap.get(id)) {
                        return false;
                    }
                }
                return true;
            },
            stockEntry -> {
                Long id = stockEntry.getLong(ID);
                // Added entries carry their full demand.
                if (addEntrys.contains(id)) {
                    // 新增的分录 调用需求量 新增
                    return stockEntry.getBigDecimal("demandqty");
                } else if (modifyEntrys.contains(id)) {
                    Boolean newIsOn = newStockEntryMap.get(id).getBoolean("repbynum"), oldIsOn = oldStockEntryMap.get(id).getBoolean("repbynum");
                    BigDecimal newQty = newStockEntryMap.get(id).getBigDecimal("demandqty"), oldQty = oldStockEntryMap.get(id).getBigDecimal("demandqty");
                    // For a modified entry the result follows the flag change. With both on it
                    // sends new minus old (old 10, new 15 gives 5). Switched off, it sends minus
                    // the old quantity (minus 10). Switched on, it sends the new quantity (15).
                    // With both off it returns zero.
                    if (newIsOn && oldIsOn) {
                        return newQty.subtract(oldQty);
                    } else if (!newIsOn && oldIsOn) {
                        return BigDecimal.ZERO.subtract(oldQty);
                    } else if (newIsOn && !oldIsOn) {
                        return newQty;
                    }
                    return BigDecimal.ZERO;
                } else if (delEntrys.contains(id)) {
                    // 删除的分录 调用需求量反向
                    BigDecimal oldQty = oldStockEntryMap.get(id).getBigDecimal("demandqty");
                    // A deleted entry exists only in the stored copy and sends its old demand
                    // negated, so 10 becomes minus 10; it is included only if its stored flag was
                    // on.
                    return BigDecimal.ZERO.subtract(oldQty);
                }
                // Any other id yields zero and is therefore dropped before submission.
                return BigDecimal.ZERO;
            });
        // Any failure among the submitted changes surfaces as a KDBizException thrown to the
        // caller.
        checkReplaceByQtyResult(dataDtosList);
    }
}
