/*
 * Allocates requested quantities against replace-by-quantity control records and writes a log row
 * for each allocation. For each group of dtos, checkParam first marks each row as valid or failed.
 * Valid materials are then used to load one control record by org, product, material and,
 * optionally, BOM. Each valid material's entry has the request deducted from its unallocated
 * quantity, and the record is saved once per group. All groups share one transaction, so a failure
 * rolls back the saves of every group.
 */
package kd.bd.mpdm.common.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.dto.MpdmAllocatedLogDataDto;
import kd.bd.mpdm.common.dto.MpdmAllocatedLogDataDtos;
import kd.bd.mpdm.common.enums.MpdmAllocatedLogFieldEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * description 按量取代
 */

public class ReplaceByQtyBusiness {
    private static final Log logger = LogFactory.getLog(ReplaceByQtyBusiness.class);

    /**
     * Each group is processed in place, and the same array is returned with success, message and
     * unallocated quantity set on every dto. Any exception discards these results, rolls back the
     * groups already saved and yields a one-element array holding a single failed dto.
     */
    public static MpdmAllocatedLogDataDtos[] replaceByQty(MpdmAllocatedLogDataDtos[] dataDtoArrays) {
        // One transaction covers the whole loop, so the save for group N and the saves for groups
        // before it commit or roll back together.
        TXHandle tx = TX.required("replaceByQty");
        try {
            for (MpdmAllocatedLogDataDtos dataDtos : dataDtoArrays) {
                //校验参数
                checkParam(dataDtos);
                Long org = dataDtos.getSrcorg();
                List<Long> orgs = new ArrayList<>(2);
                orgs.add(org);
                QFilter ctrlfilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_replacebyqty", orgs, false);// 基础资料已审核、已启用、按组织过滤
                Long product = dataDtos.getSrcproduct();
                QFilter productfilter = new QFilter("material", "=", product);
                // Only materials that passed validation are used. Duplicate materials are failed
                // by checkParam, so each material appears at most once here.
                List<Long> materials = dataDtos.getDatas().stream().filter(MpdmAllocatedLogDataDto::getSucccess).map(d -> d.getSrcmaterial()).collect(Collectors.toList());
                if (materials.isEmpty()) {
                    // A group whose rows all failed validation is skipped, and its dtos keep their
                    // validation messages.
                    continue;
                }
                String materialStr = "entryentity.replacemateriel";
                QFilter materialfilter = new QFilter(materialStr, "in", materials);
                Long bom = dataDtos.getSrcbom();
                // Only a positive BOM id narrows the match. Zero or a negative id matches records
                // whatever their bomid.
                if (bom > 0) {
                    QFilter bomfilter = new QFilter("bomid", "=", bom);
                    // The conditions are chained onto ctrlfilter, and ctrlfilter is what
                    // loadSingle receives.
                    ctrlfilter.and(productfilter).and(materialfilter).and(bomfilter);
                } else {
                    ctrlfilter.and(productfilter).and(materialfilter);
                }
                DynamicObject data = BusinessDataServiceHelper.loadSingle("mpdm_replacebyqty", ctrlfilter.toArray());//控制数量
                if (data != null) {
                    Map<Long, List<MpdmAllocatedLogDataDto>> materialDatas = dataDtos.getDatas().stream().filter(MpdmAllocatedLogDataDto::getSucccess).filter(d -> d.getSrcmaterial() > 0).collect(Collectors.groupingBy(MpdmAllocatedLogDataDto::getSrcmaterial));
                    DynamicObjectCollection entryDatas = data.getDynamicObjectCollection("entryentity");
                    DynamicObjectCollection logDatas = data.getDynamicObjectCollection("entryentity_log");
                    for (Long material : materials) {
                        // Passing validation guarantees a positive material that appears only
                        // once, so this list always holds exactly one dto.
                        MpdmAllocatedLogDataDto dataDto = materialDatas.get(material).get(0);
                        Optional<DynamicObject> first = entryDatas.stream().filter(entry -> entry.getDynamicObject("replacemateriel").getPkValue().equals(material)).findFirst();
                        if (first.isPresent()) {
                            // A null request quantity counts as zero. Only an exact zero is
                            // rejected by checkParam.
                            BigDecimal srcallocatedqty = Optional.ofNullable(dataDto.getSrcallocatedqty()).orElse(BigDecimal.ZERO);
                            DynamicObject entryData = first.get();
                            BigDecimal qty = entryData.getBigDecimal("qty");
                            BigDecimal allocatedqty = entryData.getBigDecimal("allocatedqty");
                            BigDecimal unallocatedqty = entryData.getBigDecimal("unallocatedqty");
                            // Fails when nothing is left to allocate but a positive quantity is
                            // requested.
                            if (unallocatedqty.compareTo(BigDecimal.ZERO) <= 0 && srcallocatedqty.compareTo(BigDecimal.ZERO) > 0) {
                                buildErrorResult(dataDto, ResManager.loadKDString("该物料可分配数量为0，无法继续取代。", "ReplaceByQtyServiceImpl_1", "bd-mpdm-mservice"), unallocatedqty);
                                continue;
                            }
                            // Fails when the request is larger than what is left. For example,
                            // with 40 unallocated and 50 requested, the message reports 40 and the
                            // entry is not changed.
                            if (unallocatedqty.compareTo(srcallocatedqty) < 0) {
                                buildErrorResult(dataDto, String.format(ResManager.loadKDString("可分配数量不足，该物料可分配数量为%s。", "ReplaceByQtyServiceImpl_2", "bd-mpdm-mservice"), unallocatedqty), unallocatedqty);
                                continue;
                            }
                            // After the check above, min is the requested quantity. The remainder
                            // is then recomputed from qty. For example, qty 100, allocated 60 and
                            // request 25 give allocated 85 and unallocated 15.
                            BigDecimal min = unallocatedqty.min(srcallocatedqty);
                            allocatedqty = allocatedqty.add(min);
                            unallocatedqty = qty.subtract(allocatedqty);
                            // This can only occur when allocatedqty falls below zero, which
                            // happens with a negative request.
                            if (unallocatedqty.compareTo(qty) > 0) {
                                buildErrorResult(dataDto, ResManager.loadKDString("分配数量有误，分配数量不能大于指定数量。", "ReplaceByQtyServiceImpl_3", "bd-mpdm-mservice"), unallocatedqty);
                                continue;
                            }
                            entryData.set("allocatedqty", allocatedqty);
                            entryData.set("unallocatedqty", unallocatedqty);
                            dataDto.setSucccess(true);
                            // The remaining quantity is shown without trailing zeros. For example,
                            // 15.000 appears as 15.
                            dataDto.setMessage(String.format(ResManager.loadKDString("执行成功，剩余可以分配数量为%s。", "ReplaceByQtyServiceImpl_4", "bd-mpdm-mservice"), unallocatedqty.stripTrailingZeros().toPlainString()));
                            dataDto.setUnallocatedqty(unallocatedqty);
                            DynamicObject logData = logDatas.addNew();
                            logData.set("srcorg", dataDto.getSrcorg());
                            logData.set("srcbillno", dataDto.getSrcbillno());
                            logData.set("srcentity", dataDto.getSrcentity());
                            logData.set("srcproduct", dataDto.getSrcproduct());
                            logData.set("srcmaterial", dataDto.getSrcmaterial());
                            logData.set("srcrow", dataDto.getSrcrow());
                            logData.set("srcbom", dataDto.getSrcBom());
                            logData.set("srcunit", dataDto.getSrcunit());
                            logData.set("srcallocatedqty", dataDto.getSrcallocatedqty());
                            // Skips the not-found error below, because this material was
                            // allocated.
                            continue;
                        }
                        // The loaded record has no entry for this material.
                        buildErrorResult(dataDto, ResManager.loadKDString("查询不到按量取代数据。", "ReplaceByQtyServiceImpl_7", "bd-mpdm-mservice"), null);
                    }
                    // Saves once per group after all of its materials are handled, including the
                    // new log rows. Entries of materials that failed are saved unchanged.
                    SaveServiceHelper.save(new DynamicObject[]{data});
                } else {
                    // When no control record matches, every dto in the group fails. This includes
                    // dtos that already failed validation, whose messages are overwritten.
                    dataDtos.getDatas().forEach(dataDto -> {
                        buildErrorResult(dataDto, ResManager.loadKDString("查询不到按量取代数据。", "ReplaceByQtyServiceImpl_7", "bd-mpdm-mservice"), null);
                    });
                }
            }
            return dataDtoArrays;
        } catch (Exception e) {
            // The transaction is marked for rollback before it is closed in finally, so saves made
            // by earlier groups are undone as well.
            tx.markRollback();
            logger.error(e.getMessage(), e);
            MpdmAllocatedLogDataDtos mpdmAllocatedLogDataDtos = new MpdmAllocatedLogDataDtos();
            MpdmAllocatedLogDataDto dataDto = new MpdmAllocatedLogDataDto();
            buildErrorResult(dataDto, ResManager.loadKDString("调用按量取代接口出错，请查看后台调用日志。", "ReplaceByQtyServiceImpl_5", "bd-mpdm-mservice"), null);
            mpdmAllocatedLogDataDtos.addDataDto(dataDto);
            return new MpdmAllocatedLogDataDtos[]{mpdmAllocatedLogDataDtos};
        } finally {
            tx.close();
        }
    }

    /**
     * Marks each dto as successful or failed. Failed dtos get every problem found, joined into one
     * message.
     */
    private static void checkParam(MpdmAllocatedLogDataDtos dtos) {
        String msg = ResManager.loadKDString("%s参数为空。\n", "ReplaceByQtyServiceImpl_6", "bd-mpdm-mservice");
        StringBuilder builder = new StringBuilder();
        List<MpdmAllocatedLogDataDto> datas = dtos.getDatas();
        // Counts how many rows use each positive material, so that every row sharing a material
        // can be flagged as a duplicate.
        Map<Long, Long> collect = datas.stream().filter(d -> d.getSrcmaterial() > 0).collect(Collectors.groupingBy(MpdmAllocatedLogDataDto::getSrcmaterial, Collectors.counting()));
        for (int i = 0; i < dtos.getDatas().size(); i++) {
            // 每行单独校验，不带上前一行的错误
            builder.setLength(0);
            MpdmAllocatedLogDataDto dto = datas.get(i);
            // Checks run once for each enum value. Codes not handled in the switch add nothing.
            for (MpdmAllocatedLogFieldEnum value : MpdmAllocatedLogFieldEnum.values()) {
                String name = value.getName().loadKDString();
                switch (value.getCode()) {
                    case "srcorg":
                        if (dto.getSrcorg() <= 0) {
                            builder.append(String.format(msg, name));
                        }
                        break;
                    case "srcmaterial":
                        if (dto.getSrcmaterial() <= 0) {
                            builder.append(String.format(msg, name));
                        } else if (collect.containsKey(dto.getSrcmaterial()) && collect.get(dto.getSrcmaterial()) > 1) {
                            builder.append(String.format(ResManager.loadKDString("存在重复的物料。", "ReplaceByQtyServiceImpl_8", "bd-mpdm-mservice")));
                        }
                        break;
                    case "srcproduct":
                        if (dto.getSrcproduct() <= 0) {
                            builder.append(String.format(msg, name));
                        }
                        break;
                    case "srcunit":
                        if (dto.getSrcunit() <= 0) {
                            builder.append(String.format(msg, name));
                        }
                        break;
                    case "srcentity":
                        if (StringUtils.isEmpty(dto.getSrcentity())) {
                            builder.append(String.format(msg, name));
                        }
                        break;
                    case "srcbillno":
                        if (StringUtils.isEmpty(dto.getSrcbillno())) {
                            builder.append(String.format(msg, name));
                        }
                        break;
                    case "srcallocatedqty":
                        // A null quantity passes this check. Only an exact zero is reported as
                        // empty.
                        if (dto.getSrcallocatedqty() != null && dto.getSrcallocatedqty().compareTo(BigDecimal.ZERO) == 0) {
                            builder.append(String.format(msg, name));
                        }
                        break;
                }
            }
            if (builder.length() > 0) {
                buildErrorResult(dto, builder.toString(), null);
            } else {
                dto.setSucccess(true);
            }
        }
    }

    /**
     * A null quantity is reported as zero.
     */
    public static void buildErrorResult(MpdmAllocatedLogDataDto dataDto, String errorMsg, BigDecimal plainString) {
        dataDto.setSucccess(false);
        dataDto.setMessage(errorMsg);
        dataDto.setUnallocatedqty(plainString == null ? BigDecimal.ZERO : plainString);
    }

    private static String getSelectFields() {
        List<String> fields = new ArrayList<>();
        fields.add("entryentity.replacemateriel");
        fields.add("entryentity.qty");//数量
        fields.add("entryentity.allocatedqty");// 已分配数量
        fields.add("entryentity.unallocatedqty");// 未分配数量
        return String.join(",", fields);
    }
}
