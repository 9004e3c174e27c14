/*
 * Fills in derived values on production order bills before they are saved, working on the product
 * rows in each bill's "treeentryentity". For main-product rows (producttype "C") it computes
 * auxiliary quantities from material master units. It rebuilds co-product and by-product rows from
 * the row's coproduct BOM, or, for "prop_mftorder", from the production programme's group entries.
 * It sets the quality org and inspection flag for each manufacturing org, and derives receipt and
 * report bounds from material manufacturing info that querymftmaterials loads and the caller
 * passes to assignIndeptQty and assignRptQty. Lookups are gathered into ID sets in a first pass
 * and resolved through cached batch queries before a second pass writes the values.
 */
package kd.bd.mpdm.business.mftorder.validate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.mftorder.OrderQualityOrgService;
import kd.bd.mpdm.common.mftorder.enums.PrecisionAccountEnum;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.utils.AuxQtyAndUnitHelper;
import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 保存前自动赋值类
 *
 */
public class OrderAutoSetDefaultValueService {
    private static final Log logger = LogFactory.getLog(OrderAutoSetDefaultValueService.class);

    // 不COPY分录上的字段
    private static final String[] NOCOPYENTRYFIELDS = {"configuredcode", "tracknumber", "auxptyqty"};
    // 主产品COPY到联副产品的值
    private static final String[] FILEDS = {"supplier", "purorg", "producedept", "sourcebilltype", "sourcebillnumber",
        "sourceentryseq"};

    /**
     * 自动计算工单辅助数量
     *
     * @param objs
     */
    public static void assignPlanQty(DynamicObject[] objs) {
        // Holds manufacturing-info IDs whose material master is not present on the row, so the
        // full records can be fetched in one cached query below.
        Set<Object> mftIDSet = new HashSet<Object>(16); // 物料生产信息ID集合
        Set<Object> mIDSet = new HashSet<Object>(16); // 物料ID集合
        // Maps a manufacturing-info primary key to its material master key; the second pass uses
        // it to reach the material master for each row.
        Map<Object, Object> mftToMaterialMap = new HashMap<Object, Object>();
        // First pass only gathers keys from main-product rows that have a material; nothing is
        // written to the rows here.
        for (DynamicObject bill : objs) {
            DynamicObjectCollection orderEntryEntitys = bill.getDynamicObjectCollection("treeentryentity"); // 工单分录

            // 存放物料生产信息PKValue集合
            for (DynamicObject orderEntry : orderEntryEntitys) {
                String productType = orderEntry.getString("producttype");
                // 产品类型为主产品
                if (!StringUtils.equals("C", productType)) {
                    continue;
                }
                DynamicObject mftMaterialInfo = orderEntry.getDynamicObject("material");
                if (null == mftMaterialInfo) {
                    continue;
                }
                // When the row's manufacturing info carries no master reference, its ID is queued
                // for lookup instead of the row being dropped.
                if (mftMaterialInfo.getDynamicObject("masterid") == null) {
                    mftIDSet.add(mftMaterialInfo.getPkValue());
                    continue;
                }
                // 物料主数据
                DynamicObject material = mftMaterialInfo.getDynamicObject("masterid");
                if (material == null) {
                    mftIDSet.add(mftMaterialInfo.getPkValue());
                    continue;
                }
                mIDSet.add(material.getPkValue());
                mftToMaterialMap.put(mftMaterialInfo.getPkValue(), material.getPkValue());
            }

        }
        // Resolves the queued manufacturing-info records; a record whose master is still missing
        // stays out of mftToMaterialMap, so its rows get no auxiliary quantity.
        if (!mftIDSet.isEmpty()) {
            Map<Object, DynamicObject> mftMap = MaterialMftQueryHelper.getDataCacheBySet(mftIDSet);
            for (Map.Entry<Object, DynamicObject> entry : mftMap.entrySet()) {
                DynamicObject mftMaterialInfo = entry.getValue();
                if (mftMaterialInfo.getDynamicObject("masterid") == null) {
                    continue;
                }
                DynamicObject material = mftMaterialInfo.getDynamicObject("masterid");
                if (material != null) {
                    mIDSet.add(material.getPkValue());
                    mftToMaterialMap.put(mftMaterialInfo.getPkValue(), material.getPkValue());
                }
            }
        }
        // Starts as an empty map so the second-pass lookups return null instead of failing when no
        // material IDs were gathered.
        Map<Object, DynamicObject> materialMap = new HashMap<Object, DynamicObject>(16);
        if (!mIDSet.isEmpty()) {
            materialMap = MaterialQueryHelper.getDataCacheBySet(mIDSet);
        }

        // Second pass writes auxptyqty only on main-product rows whose material resolved through
        // both maps.
        for (DynamicObject bill : objs) {
            DynamicObjectCollection orderEntryEntitys = bill.getDynamicObjectCollection("treeentryentity"); // 工单分录
            for (DynamicObject orderEntry : orderEntryEntitys) {

                String productType = orderEntry.getString("producttype");
                // 产品类型为主产品
                if (!StringUtils.equals("C", productType)) {
                    continue;
                }
                DynamicObject mftMaterialInfo = orderEntry.getDynamicObject("material");
                if (null == mftMaterialInfo) {
                    continue;
                }
                Object materialID = mftToMaterialMap.get(mftMaterialInfo.getPkValue());
                if (null == materialID) {
                    continue;
                }
                DynamicObject material = materialMap.get(materialID);
                if (null == material) {
                    continue;
                }
                DynamicObject baseunitDO = material.getDynamicObject("baseunit");
                BigDecimal baseQty = orderEntry.getBigDecimal("baseqty");
                DynamicObject auxunitDO = material.getDynamicObject("auxptyunit"); // 辅助单位
                // Only materials with an auxiliary unit get auxptyqty, converted from baseqty in
                // the base unit; otherwise the row keeps its current value.
                if (null != auxunitDO) {
                    BigDecimal auxunitQty = BillUnitAndQtytHelper.getDesQtyConv(material, baseunitDO, baseQty, auxunitDO);
                    orderEntry.set("auxptyqty", auxunitQty);
                }
            }
        }

    }

    /**
     * Rebuilds each bill's product rows: it keeps the main-product rows, drops every other row,
     * and appends freshly generated co-product rows after the main row they came from. seq is
     * renumbered from 1 for each bill. Example: main rows M1 and M2, where M1's BOM yields two
     * co-products, end up as M1=1, C1a=2, C1b=3, M2=4.
     */
    public static void autoGenEntryByBom(DynamicObject[] objs, String entityId) {
        ORM orm = ORM.create();
        // With no entity name given, the first bill's type name is used, so objs must then hold at
        // least one bill. The name builds the entry entity name and decides whether the programme
        // branch can run.
        if (StringUtils.isEmpty(entityId)) {
            entityId = objs[0].getDataEntityType().getName();
        }
        Date currentDate = new Date();
        // Batch-loads manufacturing info and material master for every copentry material of the
        // coproduct BOMs on main rows. Only the BOM branch uses these maps.
        Map<String, Map> mMap = initBatchQueryMap(objs);
        Map<Object, DynamicObject> mftMap = mMap == null ? null : mMap.get("mftMap");
        Map<Object, DynamicObject> materialMap = mMap == null ? null : mMap.get("materialMap");

        for (DynamicObject bill : objs) {
            // Sequence numbering restarts at 1 for each bill.
            int seq = 1; // 序列号
            DynamicObjectCollection orderEntryEntitys = bill.getDynamicObjectCollection("treeentryentity"); // 工单分录
            List<DynamicObject> newOrderEntryList = new ArrayList<DynamicObject>(16);// 复制行后的分录
            DynamicObject orgObj = bill.getDynamicObject("org");
            DynamicObject transactiontype = bill.getDynamicObject("transactiontype");
            for (DynamicObject orderEntry : orderEntryEntitys) {
                String productType = orderEntry.getString("producttype");
                // 产品类型为主产品
                long sourceentryseq = 0;
                // Non-main rows never reach newOrderEntryList, so earlier generated co-product
                // rows disappear when the collection is replaced at the end.
                if (!StringUtils.equals("C", productType)) {
                    continue;
                }

                // The main row's sourceentryseq is stamped on each row generated from it.
                sourceentryseq = orderEntry.getLong("sourceentryseq");
                orderEntry.set("seq", seq);
                seq++;
                newOrderEntryList.add(orderEntry);
                // 事务类型的stockmaterials为D时清空bomid，版本取生产方案的版本
                if ((transactiontype != null && "D".equals(transactiontype.getString("stockmaterials")))) {
                    orderEntry.set("bomid", null);
                    DynamicObject programme = orderEntry.getDynamicObject("programme"); // 生产方案
                    if (programme != null) {
                        DynamicObject version = programme.getDynamicObject("version");
                        orderEntry.set("versionid", version);
                    }

                }

                DynamicObject bom = orderEntry.getDynamicObject("bomid"); // 物料清单
                // Only BOMs flagged iscoproduct take this branch; any other row falls through to
                // the programme branch.
                if (bom != null && bom.getBoolean("iscoproduct")) {
                    logger.info("BOM不为空---");
                    // 联产品或联副产品查询详单
                    bom = MsBomQueryHelper.getDataCacheByID(bom.getPkValue());
                    // Rows without an expansion date share the single currentDate captured at the
                    // start of the call.
                    Date expendbomtime = orderEntry.getDate("expendbomtime"); // bom的展开时间
                    if (null == expendbomtime) {
                        expendbomtime = currentDate;
                    }

                    DynamicObjectCollection bomentry = bom.getDynamicObjectCollection("copentry"); // 联产品与副产品分录
                    for (DynamicObject coproduct : bomentry) {

                        DynamicObject dymftmaterial = (DynamicObject)coproduct.get("copentrymaterial");
                        // 物料生产信息
                        DynamicObject mftmaterial = mftMap == null ? null : mftMap.get(dymftmaterial.getPkValue());
                        // 物料是联产品或联副产品才会进行复制
                        if (mftmaterial != null && mftmaterial.getBoolean("isjointproduct")) {
                            Date copentryvaliddate = coproduct.getDate("copentryvaliddate"); // 联副产品生效日期
                            Date copentryinvaliddate = coproduct.getDate("copentryinvaliddate"); // 联副产品失效日期
                            // The validity window is inclusive: a co-product valid from the 1st
                            // and invalid after the 31st is kept when the date is the 31st and
                            // skipped on the next day.
                            if (expendbomtime.before(copentryvaliddate) || expendbomtime.after(copentryinvaliddate)) {
                                continue;
                            }
                            // 复制产生新的行
                            DynamicObject newEntry = createNewDynamicObject(entityId + "." + "treeentryentity", orm); // 产生新分录行
                            // 复制字段
                            for (String string : FILEDS) {
                                // Copies the FILEDS values that exist on the new row and are
                                // non-null on the main row; names listed in NOCOPYENTRYFIELDS are
                                // excluded.
                                if (newEntry.containsProperty(string) && null != orderEntry.get(string)
                                    && !Arrays.asList(NOCOPYENTRYFIELDS).contains(string)) {
                                    newEntry.set(string, orderEntry.get(string));
                                }
                            }
                            // Set explicitly from the value read earlier, whatever the FILEDS copy
                            // did.
                            newEntry.set("sourceentryseq", sourceentryseq);
                            // 10720联副产品 10719联产品
                            newEntry.set("producttype", "10720".equals(coproduct.getString("copentrytype")) ? "A" : "B");
                            newEntry.set("material", coproduct.get("copentrymaterial"));
                            DynamicObject copentryauxproperty = coproduct.getDynamicObject("copentryauxproperty");
                            newEntry.set("auxproperty", copentryauxproperty);// 辅助属性
                            // materielmasterid is set before the master lookup; if the master is
                            // not in materialMap, the row is abandoned by the continue below and
                            // never added.
                            DynamicObject material = (DynamicObject)mftmaterial.get("masterid");
                            newEntry.set("materielmasterid", material);// 物料
                            material = materialMap == null ? null : materialMap.get(material.getPkValue());
                            if (null == material || null == mftmaterial) {
                                continue;
                            }
                            // Passes the BOM copentry row as the quantity source;
                            // setCoproductEntry picks its formula by entityId.
                            setCoproductEntry(newEntry, orderEntry, mftmaterial, material, entityId, coproduct);
                            newEntry.set("outputoperation", coproduct.get("copentryoperation"));// 产出工序=联产品分录工序

                            // The generated row points to the reloaded BOM, not to the object
                            // originally on the main row.
                            newEntry.set("bomid", bom);// 物料清单
                            // BOM汇总
                            newEntry.set("materialspread", orderEntry.get("materialspread"));

                            newEntry.set("seq", seq); // 序列号
                            seq++;
                            // The parent is set here and again when the collection is rebuilt.
                            newEntry.setParent(bill);
                            newOrderEntryList.add(newEntry);
                        }
                    }

                } else {
                    // 按生产方案生成联副产品分录
                    if ("prop_mftorder".equals(entityId)) {

                        DynamicObject programme = orderEntry.getDynamicObject("programme");
                        logger.info("programme---start---");
                        if (programme != null) {
                            Date expendbomtime = orderEntry.getDate("expendbomtime"); // bom的展开时间
                            // Here the default expansion date is read from KDDateUtils.now() for
                            // each row, not from the currentDate captured once for the BOM branch.
                            Date now = KDDateUtils.now();
                            if (null != expendbomtime) {
                                now = expendbomtime;
                            }
                            DynamicObjectCollection groupEntity = programme.getDynamicObjectCollection("groupentity");
                            // 迭代联产品 获取生产订单联产品以及联副产品
                            final List<String> relproductList = Arrays.asList(new String[] {"A", "B"});
                            // Collects the materials of "A" and "B" group entries so their
                            // manufacturing info and master data can be fetched in one query each,
                            // scoped to the bill's org.
                            Set<Long> materialIdSet = groupEntity.stream().filter(e -> {
                                return relproductList.contains(e.getString("prodtype"));
                            }).map(x -> {
                                return x.getDynamicObject("entrymaterial").getLong("id");
                            }).collect(Collectors.toSet());
                            // The bill's org scopes both lookups, so the org must be set on the
                            // bill.
                            Long orgId = orgObj.getLong("id");
                            // 获取物料的生产属性
                            Map<Object, DynamicObject> materialMftInfoMap = MaterialMftQueryHelper.getDataCacheByMaterialSet(materialIdSet,
                                orgId);
                            // 获取物料基本信息
                            Map<Object, DynamicObject> mftDataMap = CreateStockUtils.getMaterialByMftInfo(orgId, materialIdSet);
                            // Repeats the prodtype filter and also skips entries without a
                            // material before any lookup.
                            for (DynamicObject xdata : groupEntity) {
                                String prodtype = xdata.getString("prodtype");
                                DynamicObject entrymaterial = xdata.getDynamicObject("entrymaterial");
                                if (!relproductList.contains(prodtype) || entrymaterial == null) {
                                    continue;
                                }

                                // 生产方案分录基本属性操作，生产方案类型在前面已经过滤了
                                if (now.before(xdata.getDate("entryvaliddate"))
                                    || now.after(xdata.getDate("entryinvaliddate"))) {
                                    // Entries whose inclusive validity window does not contain the
                                    // expansion date are skipped.
                                    continue;
                                }
                                // 物料生产信息
                                DynamicObject mftmaterial = materialMftInfoMap == null ? null
                                    : materialMftInfoMap.get(entrymaterial.getPkValue());
                                // 物料是联副产品才会进行复制
                                if (mftmaterial == null || !mftmaterial.getBoolean("isjointproduct")) {
                                    // Only materials flagged isjointproduct in their manufacturing
                                    // info produce a row.
                                    continue;
                                }
                                // 复制产生新的行
                                DynamicObject newEntry = createNewDynamicObject(entityId + "." + "treeentryentity", orm); // 产生新分录行
                                // Unlike the BOM branch, producttype is copied straight from
                                // prodtype, which the filter above limits to "A" or "B".
                                newEntry.set("sourceentryseq", sourceentryseq);
                                newEntry.set("producttype", prodtype);
                                newEntry.set("material", mftmaterial);
                                DynamicObject copentryauxproperty = xdata.getDynamicObject("entryauxproperty");
                                newEntry.set("auxproperty", copentryauxproperty);// 辅助属性
                                DynamicObject material2 = (DynamicObject)mftmaterial.get("masterid");
                                // Looks up the material master in the org-scoped map by the
                                // manufacturing info's master key and falls back to a single
                                // cached load from bd_material when it is missing.
                                DynamicObject material = mftDataMap == null ? null : mftDataMap.get(material2.getPkValue());
                                if (null == material || null == mftmaterial) {
                                    material = BusinessDataServiceHelper.loadSingleFromCache(material2.getPkValue(), "bd_material");
                                    logger.info("-----重新查询物料----" + material.getPkValue());
                                }
                                newEntry.set("materielmasterid", material);// 物料
                                // Passes the group entry, so the "prop_mftorder" formula reads
                                // entryqtynumerator and entryqtydenominator from it.
                                setCoproductEntry(newEntry, orderEntry, mftmaterial, material, entityId, xdata);
                                newEntry.set("outputoperation", xdata.get("prodstage"));// 产出工序=联产品分录工序
                                newEntry.set("programme", programme);// 生产方案ID
                                // The product line comes from the programme's proroute and the BOM
                                // version from the group entry's entryversion.
                                DynamicObject proute = programme.getDynamicObject("proroute");// 获取生产方案的产品路线
                                DynamicObject version = xdata.getDynamicObject("entryversion");
                                newEntry.set("productline", proute);
                                newEntry.set("versionid", version);// 设置BOM版本
                                // BOM汇总
                                newEntry.set("materialspread", orderEntry.get("materialspread"));

                                newEntry.set("seq", seq); // 序列号
                                seq++;
                                newEntry.setParent(bill);
                                newOrderEntryList.add(newEntry);
                            }
                        }
                    }
                }
            }
            // Replaces the bill's rows with the kept main rows plus the generated rows, in list
            // order.
            if (null != newOrderEntryList) {
                // Clearing comes first because the list holds the same main-row objects that are
                // re-added; every row is then re-parented to the bill.
                orderEntryEntitys.clear();
                for (DynamicObject newEntry : newOrderEntryList) {
                    newEntry.setParent(bill);
                }
                orderEntryEntitys.addAll(newOrderEntryList);
                logger.info("OrderSaveBeforeExeOp newOrderEntryList size:" + newOrderEntryList.size());
            }
        }

    }

    /**
     * Copies main-row attributes onto a generated row and derives its quantities. With
     * "prop_mftorder", baseqty = main baseqty × numerator ÷ denominator, rounded to base-unit
     * precision; otherwise baseqty = copentryqty × main baseqty. Example: main 100, numerator 1,
     * denominator 3, precision 2, half-up gives 33.33; copentryqty 0.25 gives 25.00. qty is then
     * converted from baseqty into the manufacturing unit.
     */
    private static void setCoproductEntry(DynamicObject newEntry, DynamicObject orderEntry, DynamicObject mftmaterial,
        DynamicObject material, String entityId, DynamicObject coproduct) {
        // 复制主产品分录字段
        for (String string : FILEDS) {
            // 只复制需要的字段
            if (newEntry.containsProperty(string) && null != orderEntry.get(string)
                && !Arrays.asList(NOCOPYENTRYFIELDS).contains(string)) {
                newEntry.set(string, orderEntry.get(string));
            }
        }
        // 主产品分录上的基本数量
        BigDecimal mainBaseqty = orderEntry.getBigDecimal("baseqty");
        // pid is the main row's id, linking the generated row to its parent row.
        newEntry.set("pid", orderEntry.get("id")); // 父分录ID
        // The row's unit is the manufacturing unit from the manufacturing info, and qty below is
        // converted into it.
        newEntry.set("unit", mftmaterial.get("mftunit"));
        DynamicObject baseunitDO = material.getDynamicObject("baseunit");// 基本单位
        DynamicObject unitDO = mftmaterial.getDynamicObject("mftunit");
        DynamicObject auxunitDO = material.getDynamicObject("auxptyunit");// 辅助单位
        // The base unit's precision and precisionaccount fix the scale and rounding of baseQty;
        // precisionaccount must parse as an integer.
        int precision = baseunitDO.getInt("precision");
        String precisionAccount = baseunitDO.getString("precisionaccount");
        BigDecimal baseQty = mainBaseqty;
        // 主产品基本数量 * 分录分子 / 分录分母 获取基本数量
        if ("prop_mftorder".equals(entityId)) {
            // The group entry's denominator must be non-zero, or BigDecimal.divide throws
            // ArithmeticException.
            baseQty = mainBaseqty.multiply(coproduct.getBigDecimal("entryqtynumerator"))
                .divide(coproduct.getBigDecimal("entryqtydenominator"), precision,
                    PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
        } else {
            // The work center is copied only on this path.
            newEntry.set("workcenter", orderEntry.get("workcenter")); // 产品分录-工作中心
            // BOM联副产品分录上的数量 * 工单分录的基本数量 = 工单副产品分录的基本数量
            baseQty = coproduct.getBigDecimal("copentryqty").multiply(mainBaseqty)
                .setScale(precision, PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
        }
        // 根据基本数量获取数量
        BigDecimal qty = BillUnitAndQtytHelper.getDesQtyConv(material, baseunitDO, baseQty, unitDO);
        // The rows that follow copy the main row's status, planning, department and route values
        // unchanged.
        newEntry.set("baseunit", baseunitDO);
        newEntry.set("auxptyunit", auxunitDO);
        newEntry.set("planstatus", orderEntry.get("planstatus")); // 产品分录-计划状态
        newEntry.set("taskstatus", orderEntry.get("taskstatus")); // 产品分录-拉料任务状态
        newEntry.set("bizstatus", orderEntry.get("bizstatus")); // 产品分录-业务状态
        newEntry.set("producedept", orderEntry.get("producedept")); // 产品分录-生产部门
        newEntry.set("tracknumber", orderEntry.get("tracknumber")); // 产品分录-跟踪号
        newEntry.set("bdproject", orderEntry.get("bdproject")); // 产品分录-项目
        newEntry.set("planscope", orderEntry.get("planscope")); // 产品分录-投料材料范围
        newEntry.set("supplyrule", orderEntry.get("supplyrule")); // 产品分录-拉料规则
        // qty and planqty get the same converted value, as do baseqty and planbaseqty.
        newEntry.set("qty", qty); // 产品分录-数量
        newEntry.set("baseqty", baseQty); // 产品分录-基本数量
        newEntry.set("planqty", qty); // 产品分录-计划投产数量
        newEntry.set("planbaseqty", baseQty); // 产品分录-计划投产数量（基本）
        newEntry.set("planbegintime", orderEntry.get("planbegintime")); // 产品分录-计划开始
        newEntry.set("planpreparetime", orderEntry.get("planpreparetime")); // 产品分录-计划准备
        newEntry.set("planendtime", orderEntry.get("planendtime")); // 产品分录-计划结束
        newEntry.set("expendbomtime", orderEntry.get("expendbomtime")); // 产品分录-展开BOM日期
        newEntry.set("inwardept", orderEntry.get("inwardept")); // 产品分录-入库部门
        newEntry.set("routereplace", orderEntry.get("routereplace")); // 产品分录-工艺路线替代
        newEntry.set("processroute", orderEntry.get("processroute")); // 产品分录-工艺路线
        newEntry.set("pickstatus", orderEntry.get("pickstatus")); // 产品分录-拉料任务状态
        // 自动计算辅助数量
        if (null != auxunitDO) {
            // Recomputes auxptyqty from baseqty and baseunit when the material has an auxiliary
            // unit.
            AuxQtyAndUnitHelper.changeUntAndQty(newEntry, material, auxunitDO, "baseqty", "baseunit", "auxptyqty");
        }
    }

    /**
     * Creates an empty row for an entity name of the form "<entity>.treeentryentity".
     */
    private static DynamicObject createNewDynamicObject(String entityID, ORM orm) {
        DynamicObject newEntry = orm.newDynamicObject(entityID);
        return newEntry;
    }

    /**
     * Gathers the copentry manufacturing-info keys of the coproduct BOMs on main rows, reading
     * copentry from the BOM object held on the row, then gathers their master keys. It returns
     * both cached maps under "mftMap" and "materialMap".
     */
    private static Map<String, Map> initBatchQueryMap(DynamicObject[] objs) {
        Map<String, Map> returnMap = new HashMap<String, Map>(16);
        Set<Object> mftIDSet = new HashSet<Object>(16); // 物料生产信息ID集合
        Set<Object> mIDSet = new HashSet<Object>(16); // 物料ID集合
        for (DynamicObject bill : objs) {
            DynamicObjectCollection orderEntryEntitys = bill.getDynamicObjectCollection("treeentryentity"); // 工单分录

            for (DynamicObject orderEntry : orderEntryEntitys) {
                String productType = orderEntry.getString("producttype");
                // 产品类型为主产品
                if (!StringUtils.equals("C", productType)) {
                    continue;
                }

                DynamicObject bom = orderEntry.getDynamicObject("bomid"); // 物料清单
                if (bom != null && bom.getBoolean("iscoproduct")) {
                    DynamicObjectCollection bomentry = bom.getDynamicObjectCollection("copentry"); // 联产品与副产品分录
                    for (DynamicObject coproduct : bomentry) {
                        DynamicObject dymftmaterial = (DynamicObject)coproduct.get("copentrymaterial");
                        // 物料生产信息
                        mftIDSet.add(dymftmaterial.getPkValue());
                    }

                }
            }
        }
        Map<Object, DynamicObject> mftMap = MaterialMftQueryHelper.getDataCacheBySet(mftIDSet);
        // If the manufacturing-info lookup gives null, no master keys are gathered and "mftMap"
        // holds null.
        if (null != mftMap) {
            for (Map.Entry<Object, DynamicObject> entry : mftMap.entrySet()) {
                DynamicObject mftMaterialInfo = entry.getValue();
                // 物料主数据
                DynamicObject material = (DynamicObject)mftMaterialInfo.get("masterid");
                mIDSet.add(material.getPkValue());
            }
        }
        Map<Object, DynamicObject> materialMap = MaterialQueryHelper.getDataCacheBySet(mIDSet);
        returnMap.put("materialMap", materialMap);
        returnMap.put("mftMap", mftMap);

        return returnMap;
    }

    /**
     * For each bill it finds an inspection org for the bill's org (cached by org ID within the
     * call), sets it as qualityorg on every row, resets isinspection and groups the rows under
     * "materialId_qcOrgId". It then queries each distinct inspection org for matching keys and
     * sets isinspection on the rows filed under those keys. Example: material 1001 with inspection
     * org 2002 gives key "1001_2002".
     */
    public static void assignQualityOrg(DynamicObject[] objs) {
        Map<Long, DynamicObject> cacheMap = new HashMap<Long, DynamicObject>(16);
        Map<String, List<DynamicObject>> orderEntryMap = new HashMap<String, List<DynamicObject>>(16);
        Set<Object> materialIDSet = new HashSet<Object>(16);// 物料ID，物料+质检组织对应质检表的id
        List<Object> qcOrgIDList = new ArrayList<Object>(16);
        for (DynamicObject bill : objs) {
            DynamicObject mftOrg = bill.getDynamicObject("org");
            long mftOrgId = mftOrg.getLong("id");
            DynamicObject initOrg;
            if (cacheMap.containsKey(mftOrgId)) {
                initOrg = cacheMap.get(mftOrgId);
            } else {
                // The inspection org ID comes from OrderQualityOrgService; the loaded org is
                // cached even when null, so each manufacturing org is looked up only once.
                long initOrgId = OrderQualityOrgService.queryFisqcInitOrgId(mftOrgId, "fisqc", "06");// 自制品质检组织
                initOrg = BusinessDataServiceHelper.loadSingleFromCache(initOrgId, "bos_org", "id");
                cacheMap.put(mftOrgId, initOrg);
            }

            // Without an inspection org the key ends in "_0", and no org is queued for it, so
            // those rows keep isinspection false.
            Long initOrgPkValue = null == initOrg ? 0L : initOrg.getLong("id");
            if (null != initOrg && !qcOrgIDList.contains(initOrg.getPkValue())) {
                qcOrgIDList.add(initOrg.getPkValue());
            }
            DynamicObjectCollection orderEntryEntitys = bill.getDynamicObjectCollection("treeentryentity"); // 工单分录

            for (DynamicObject orderEntry : orderEntryEntitys) {
                // Reads the material through the manufacturing info's master, so each row needs a
                // material whose master is present.
                orderEntry.set("qualityorg", initOrg);
                DynamicObject mftmaterial = orderEntry.getDynamicObject("material");
                DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
                Object pkValue = bdmaterial.getPkValue();
                materialIDSet.add(pkValue);
                // Every row starts as false, so only rows matched in the query loop below end up
                // true.
                orderEntry.set("isinspection", false);
                // Rows with the same material and inspection org share one list, so one match
                // updates all of them.
                List<DynamicObject> orderEntryList = orderEntryMap.get(pkValue + "_" + initOrgPkValue);
                if (orderEntryList == null) {
                    orderEntryList = new ArrayList<DynamicObject>(16);
                }
                orderEntryList.add(orderEntry);
                orderEntryMap.put(pkValue + "_" + initOrgPkValue, orderEntryList);
            }
        }
        // Runs one query for each distinct inspection org, passing the material IDs from all
        // bills; the returned strings are compared with the grouping keys.
        for (int i = 0; i < qcOrgIDList.size(); i++) {
            Long qcOrgID = (Long)qcOrgIDList.get(i);
            Set<String> materialQcIdSet = OrderQualityOrgService.queryMaterialQCIsTrueInfo(materialIDSet, qcOrgID);// 是否完工检验相关数据的获取
            if (materialQcIdSet != null && !materialQcIdSet.isEmpty()) {
                for (Map.Entry<String, List<DynamicObject>> orderEntrymaps : orderEntryMap.entrySet()) {
                    String keys = orderEntrymaps.getKey();
                    // A match requires the service to return keys in exactly the
                    // "materialId_qcOrgId" form built above.
                    if (materialQcIdSet.contains(keys)) {
                        List<DynamicObject> orderEntryList = orderEntrymaps.getValue();
                        for (int k = 0; k < orderEntryList.size(); k++) {
                            DynamicObject orderEntry = orderEntryList.get(k);
                            orderEntry.set("isinspection", true);// 设置为是否完工检验为true
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads, in one cached query, the limit fields of the manufacturing info for every row's
     * material, whatever its product type. It returns null when no row has a material;
     * assignIndeptQty and assignRptQty then skip every row.
     */
    public static Map<Object, DynamicObject> querymftmaterials(DynamicObject[] objs) {
        Map<Object, DynamicObject> result = null;
        Set<Object> mftmaterialPkValues = new HashSet<Object>(16);
        for (DynamicObject bill : objs) {
            DynamicObjectCollection orderEntryEntitys = bill.getDynamicObjectCollection("treeentryentity"); // 工单分录
            for (DynamicObject orderEntry : orderEntryEntitys) {
                DynamicObject mftmaterial = orderEntry.getDynamicObject("material");
                // 取物料生产信息id
                if (mftmaterial != null) {
                    mftmaterialPkValues.add(mftmaterial.getPkValue());
                }

            }
        }
        if (!mftmaterialPkValues.isEmpty()) {
            // 调用批量查询
            result = BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo",
                "isreportlimit,rpthighlimit,rptlowlimit,isstoragelimit,rcvinlowlimit,rcvinhighlimit",
                new QFilter[] {new QFilter("id", "in", mftmaterialPkValues)});
        }
        return result;
    }

    // 控制入库数量
    public static void assignIndeptQty(DynamicObject[] objs, Map<Object, DynamicObject> mftmaterialMap) {
        // For each row whose material is in the map, it copies the receipt limits and the control
        // flag and sets inwarmax and inwarmin; without a storage limit both equal baseqty.
        for (DynamicObject bill : objs) {

            DynamicObjectCollection orderEntryEntitys = bill.getDynamicObjectCollection("treeentryentity"); // 工单分录

            for (DynamicObject orderEntry : orderEntryEntitys) {
                DynamicObject mftmaterial = orderEntry.getDynamicObject("material");
                if (mftmaterial == null || null == mftmaterialMap || null == mftmaterialMap.get(mftmaterial.getPkValue())) {
                    continue;
                }
                mftmaterial = mftmaterialMap.get(mftmaterial.getPkValue());

                BigDecimal rcvinhighlimit = mftmaterial.getBigDecimal("rcvinhighlimit");
                BigDecimal rcvinlowlimit = mftmaterial.getBigDecimal("rcvinlowlimit");
                orderEntry.set("rcvinhighlimit", rcvinhighlimit);
                orderEntry.set("rcvinlowlimit", rcvinlowlimit);

                boolean isstoragelimit = mftmaterial.getBoolean("isstoragelimit");
                orderEntry.set("iscontrolqty", isstoragelimit);

                BigDecimal demandQty = orderEntry.getBigDecimal("baseqty");
                BigDecimal inwarmax = demandQty;
                BigDecimal inwarmin = demandQty;
                // Example: baseqty 200, high limit 5, low limit 10, precision 0 gives inwarmax 210
                // and inwarmin 180.
                if (isstoragelimit) {
                    // If the row has no base unit, both helpers return zero.
                    inwarmax = calHighQty(orderEntry);
                    inwarmin = calLowQty(orderEntry);
                }

                orderEntry.set("inwarmax", inwarmax);
                orderEntry.set("inwarmin", inwarmin);
            }

        }
    }

    // 控制报工数量
    public static void assignRptQty(DynamicObject[] objs, Map<Object, DynamicObject> mftmaterialMap) {
        // Mirrors assignIndeptQty but works on qty in the row's unit and the report limit rates,
        // setting repmaxqty and repminqty.
        for (DynamicObject bill : objs) {

            DynamicObjectCollection orderEntryEntitys = bill.getDynamicObjectCollection("treeentryentity"); // 工单分录

            for (DynamicObject orderEntry : orderEntryEntitys) {
                DynamicObject mftmaterial = orderEntry.getDynamicObject("material");
                if (mftmaterial == null || null == mftmaterialMap || null == mftmaterialMap.get(mftmaterial.getPkValue())) {
                    continue;
                }
                mftmaterial = mftmaterialMap.get(mftmaterial.getPkValue());

                boolean isreportlimit = mftmaterial.getBoolean("isreportlimit");
                BigDecimal repmaxrate = mftmaterial.getBigDecimal("rpthighlimit");
                BigDecimal repminrate = mftmaterial.getBigDecimal("rptlowlimit");

                orderEntry.set("repmaxrate", repmaxrate);
                orderEntry.set("repminrate", repminrate);
                orderEntry.set("isconreportqty", isreportlimit);

                BigDecimal qty = orderEntry.getBigDecimal("qty");
                BigDecimal repmaxqty = qty;
                BigDecimal repminqty = qty;
                if (isreportlimit) {
                    DynamicObject unit = orderEntry.getDynamicObject("unit");

                    // Without a unit, both report bounds stay equal to qty even when the limit is
                    // on.
                    if (null != unit) {
                        // The rate is divided by 100 at scale 4, and the product is then rounded
                        // to the unit precision. For example, qty 50 with rate 10 at precision 2
                        // gives 50 × 1.10 = 55.00.
                        repmaxqty = qty.multiply(BigDecimal.ONE
                            .add(repmaxrate.divide(BigDecimal.valueOf(100), 4, 4)))
                            .setScale(unit.getInt("precision"),
                                UnitPrecisionUtils.getPrecisionDeal(unit.getString("precisionaccount")));
                        repminqty = qty.multiply(BigDecimal.ONE
                            .subtract(repminrate.divide(BigDecimal.valueOf(100), 4, 4)))
                            .setScale(unit.getInt("precision"),
                                UnitPrecisionUtils.getPrecisionDeal(unit.getString("precisionaccount")));
                    }

                }

                orderEntry.set("repmaxqty", repmaxqty);
                orderEntry.set("repminqty", repminqty);
            }

        }
    }

    /**
     * Computes the upper receipt bound: baseqty × (1 + rcvinhighlimit / 100), scaled to the base
     * unit's precision with the rounding given by UnitPrecisionUtils. Example: 200 and 5 give 210.
     */
    private static BigDecimal calHighQty(DynamicObject orderEntry) {
        BigDecimal bigDecimal = BigDecimal.ZERO;
        BigDecimal demandQty = orderEntry.getBigDecimal("baseqty");
        BigDecimal highlimit = orderEntry.getBigDecimal("rcvinhighlimit");
        DynamicObject baseunit = orderEntry.getDynamicObject("baseunit");
        if (baseunit != null) {
            int baseprecision = baseunit.getInt("precision");// 基本精度
            String baseprecisionaccount = baseunit.getString("precisionaccount");// 基本精度设置
            int basepresisiondeal = UnitPrecisionUtils.getPrecisionDeal(baseprecisionaccount);

            // The rate is divided at scale 4 with rounding mode 4 (half-up), so a rate of 12.345
            // becomes 0.1235 before multiplying.
            bigDecimal = demandQty.multiply(BigDecimal.ONE.add(highlimit.divide(BigDecimal.valueOf(100), 4, 4)));
            bigDecimal = bigDecimal.setScale(baseprecision, basepresisiondeal);
        }
        return bigDecimal;
    }

    /**
     * Computes the lower receipt bound as baseqty × (1 − rate / 100); the local named highlimit
     * holds rcvinlowlimit. Example: 200 and 10 give 0.90 × 200 = 180.
     */
    private static BigDecimal calLowQty(DynamicObject orderEntry) {
        BigDecimal bigDecimal = BigDecimal.ZERO;
        BigDecimal demandQty = orderEntry.getBigDecimal("baseqty");
        BigDecimal highlimit = orderEntry.getBigDecimal("rcvinlowlimit");
        DynamicObject baseunit = orderEntry.getDynamicObject("baseunit");
        if (baseunit != null) {
            int baseprecision = baseunit.getInt("precision");// 基本精度
            String baseprecisionaccount = baseunit.getString("precisionaccount");// 基本精度设置
            int basepresisiondeal = UnitPrecisionUtils.getPrecisionDeal(baseprecisionaccount);

            // No floor is applied, so a rate above 100 gives a negative bound.
            bigDecimal = demandQty.multiply(BigDecimal.ONE.subtract(highlimit.divide(BigDecimal.valueOf(100), 4, 4)));
            bigDecimal = bigDecimal.setScale(baseprecision, basepresisiondeal);
        }
        return bigDecimal;
    }
}
