/*
 * Builds the rows of manufacturing-process bills (process sequences, operations, activities,
 * resources, groups) from route, order, work-card and work-plan rows, and fills activity
 * quantities by running their formulas. The loader methods fetch order or work-plan entry rows by
 * id into maps, and callers feed those rows one at a time into the set…Value mappers, which copy
 * fields onto new rows. Route-built operations end with recalculateEntryQty. That step needs the
 * row's head and operation quantities, units and ratios already copied, and the row attached to
 * its bill. Activity formulas either run as each row is created, which needs the row to sit inside
 * an operation inside a bill, or run later in bulk through the Set-based runFormula. Group rows,
 * sequence summaries and accounting organizations are then derived from the finished operation
 * rows.
 */
package kd.bd.mpdm.common.manuftech.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.MPDMCustFormulaFuntions;
import kd.bd.mpdm.common.utils.RegisterFuncUtil;
import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.kscript.runtime.Interpreter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Every method is static and changes the caller's DynamicObject rows in place. The only shared
 * state is the logger, the interpreter and the custom function holder.
 */
public class ManuftechCreateBillUtil {

    private static final Log logger = LogFactory.getLog(ManuftechCreateBillUtil.class);
    /**
     * One interpreter is reused by every evaluation in the Set-based runFormula. The single-row
     * runFormula calls the engine overload that takes no interpreter.
     */
    private static final Interpreter interpreter = new Interpreter();
    /**
     * This function holder is registered before each bulk evaluation. The single-row path
     * registers a fresh instance instead.
     */
    private static final MPDMCustFormulaFuntions custFormulaFuntions = new MPDMCustFormulaFuntions();

    /**
     * 获取订单明细行数据
     *
     * @param entity
     *            订单实体
     * @param entryIds
     *            明细行id
     * @param entrymap
     *            结果映射
     * @return 明细行id与明细行的映射
     */
    public static Map<Object, DynamicObject> getOrderEntityMap(String entity, Set<Object> entryIds,
            Map<Object, DynamicObject> entrymap) {
        // The filter targets entry ids, so the load returns the bills that own those rows. The
        // selected fields are the ones the sequence and operation mappers later read from an order
        // row: quantities, planned times, material, base unit, route and BOM time.
        QFilter qFilter = new QFilter("treeentryentity.id", "in", entryIds);
        DynamicObject[] load =
            BusinessDataServiceHelper.load(entity,
                "treeentryentity.id,treeentryentity.qty,treeentryentity.planbegintime,treeentryentity.planendtime,treeentryentity.material,treeentryentity.baseqty,treeentryentity.baseunit,treeentryentity.processroute,treeentryentity.expendbomtime",
                new QFilter[] {qFilter});

        // Each loaded bill is walked row by row, because the result is keyed by entry row rather
        // than by bill.
        for (DynamicObject order : load) {
            DynamicObjectCollection entry = order.getDynamicObjectCollection("treeentryentity");

            for (DynamicObject entryrow : entry) {
                // A loaded bill may hold rows outside entryIds, so each row is checked before it
                // is stored. Ids with no row in the database get no key. The caller's map is
                // filled and returned as the same instance, so keys it already held survive and a
                // repeated id is overwritten.
                if (entryIds.contains(entryrow.getPkValue())) {
                    entrymap.put(entryrow.getPkValue(), entryrow);
                }
            }
        }
        return entrymap;
    }

    /**
     * 根据entryIds获取对应的分录行
     *
     * @param entryIds
     *            分录id
     * @return 分录id与分录行的映射
     */
    public static Map<Object, DynamicObject> getSWSEntryEntityMap(Set<Long> entryIds) {
        // Unlike the order loaders, this one builds its own map. Rows are matched on their primary
        // key against the Long ids given, and the selected fields feed setSWSOprEntryEntityValue.
        Map<Object, DynamicObject> entryMap = new HashMap<>(16);
        DynamicObject[] load =
            BusinessDataServiceHelper.load("pom_mrosws",
                "billentry.id,billentry.progroup,billentry.professiona,billentry.workhours,billentry.enworkhourunit",
                new QFilter[] {new QFilter("billentry.id", "in", entryIds)});
        for (DynamicObject order : load) {
            DynamicObjectCollection entry = order.getDynamicObjectCollection("billentry");

            for (DynamicObject entryrow : entry) {
                // Only requested rows are kept from each loaded work plan; other rows of the same
                // bill are ignored.
                if (entryIds.contains(entryrow.getPkValue())) {
                    entryMap.put(entryrow.getPkValue(), entryrow);
                }
            }
        }
        return entryMap;
    }

    /**
     * 获取订单明细行数据
     *
     * @param entity
     *            订单实体
     * @param entryIds
     *            明细行id
     * @param entrymap
     *            结果映射
     * @return 明细行id与明细行的映射
     */
    public static Map<Object, DynamicObject> getMroOrderEntityMap(String entity, Set<Object> entryIds,
        Map<Object, DynamicObject> entrymap) {
        // Same lookup as getOrderEntityMap, but it also selects the maintenance fields (work card,
        // project, page sequence, source bill data, work-hour unit).
        // setPaneldefOprEntryEntityValue reads the work-hour unit and planned times from these
        // rows.
        QFilter qFilter = new QFilter("treeentryentity.id", "in", entryIds);
        DynamicObject[] load =
            BusinessDataServiceHelper.load(entity,
                "treeentryentity.id,treeentryentity.qty,treeentryentity.planbegintime,treeentryentity.planendtime,"
                    + "treeentryentity.material,treeentryentity.baseqty,treeentryentity.baseunit,treeentryentity.processroute,"
                    + "treeentryentity.workcard,treeentryentity.project,treeentryentity.pageseq,treeentryentity.sourcebilltype"
                    + ",treeentryentity.sourceentryseq,treeentryentity.workhourunit,treeentryentity.mulpaneldef",
                new QFilter[] {qFilter});

        for (DynamicObject order : load) {
            DynamicObjectCollection entry = order.getDynamicObjectCollection("treeentryentity");

            for (DynamicObject entryrow : entry) {
                // Rows of a loaded bill outside entryIds are skipped. Results go into the caller's
                // map, which is returned as the same instance.
                if (entryIds.contains(entryrow.getPkValue())) {
                    entrymap.put(entryrow.getPkValue(), entryrow);
                }
            }
        }
        return entrymap;
    }

    /**
     * Scales the source quantity down to one operation: planned qty = converted source qty ×
     * operationqty ÷ headqty, rounded to the operation unit's precision. Before calling, the row
     * must be attached to its bill, and headqty, operationqty, oprunit, headunit, upperratio and
     * floorratio must be set. A headqty of zero makes divide throw ArithmeticException.
     */
    public static void recalculateEntryQty(DynamicObject afterEntryIndex, DynamicObject order){
        DynamicObject parent = (DynamicObject)afterEntryIndex
            .getParent();
        // The bill type decides the source quantity. A prop_manftech bill uses the order's base
        // quantity directly. Any other bill uses the base quantity of the process sequence row
        // this operation belongs to.
        String sfcmanftechNum = parent.getDataEntityType()
            .getName();
        //设置计划数量
        //获取订单上的数量
        BigDecimal qty = order.getBigDecimal("baseqty");
    
        if (!"prop_manftech".equals(sfcmanftechNum)) {
            // The sequence row is the one whose processseq equals this operation's oprparent. If
            // several match, the first in collection order wins.
            List<DynamicObject> proentity = ((DynamicObject) afterEntryIndex.getParent()).getDynamicObjectCollection("proentryentity").stream().filter(t -> Objects.equals(t.getString("processseq"), afterEntryIndex.getString("oprparent"))).collect(Collectors.toList());
            // When no sequence row matches, the source becomes zero, and so do the planned,
            // standard, upper and floor quantities set below.
            qty = proentity.size()>0?proentity.get(0).getBigDecimal("baseprocessseqqty"):BigDecimal.ZERO;
        }
    
        // Both values are read from the row itself, so the quantities copied from the route decide
        // the ratio applied to the source.
        BigDecimal oldHeadQty = afterEntryIndex.getBigDecimal("headqty");
        BigDecimal oldEntryQty = afterEntryIndex.getBigDecimal("operationqty");
        BigDecimal newEntryQty=BigDecimal.ZERO;
    
        DynamicObject unitObj = afterEntryIndex.getDynamicObject("oprunit");
        // Conversion is done for the master record of the order's material, between the order's
        // base unit and the operation's head unit.
        long material = order.getDynamicObject("material").getDynamicObject("masterid").getLong("id");
        long baseUnitId = order.getDynamicObject("baseunit").getLong("id");
        long headUnitId = afterEntryIndex.getDynamicObject("headunit").getLong("id");
        // The source quantity is converted into the operation's head unit for this material before
        // scaling, because headqty is measured in that unit.
        qty = UnitConvertHelper.calculateNewQty(qty, headUnitId, baseUnitId, material, new StringBuilder());
        // The rounding mode comes from the unit's precisionaccount setting through
        // UnitPrecisionUtils, and the scale from the unit's precision. The same ratio can
        // therefore round differently per unit.
        int deal = UnitPrecisionUtils.getPrecisionDeal(unitObj.getString("precisionaccount"));
        // Example: converted source 200, operationqty 3, headqty 10, precision 2 gives 200 × 3 =
        // 600, then 600 ÷ 10 = 60.00. Standard and planned quantities both receive this value.
        newEntryQty=qty.multiply(oldEntryQty).divide(oldHeadQty,unitObj.getInt("precision"),deal);
        //设置标准数量/计划数量
        afterEntryIndex.set("oprstandardqty", newEntryQty);
        afterEntryIndex.set("oprqty", newEntryQty);
        //设置上限数量
        BigDecimal divide = afterEntryIndex.getBigDecimal("upperratio").divide(new BigDecimal("100"),10,4);
        afterEntryIndex.set("upperqty", divide.add(BigDecimal.ONE).multiply(afterEntryIndex.getBigDecimal("oprqty")));
        //设置下限数量
        BigDecimal decimal = afterEntryIndex.getBigDecimal("floorratio").divide(new BigDecimal("100"),10,4);
        afterEntryIndex.set("floorqty", BigDecimal.ONE.subtract(decimal).multiply(afterEntryIndex.getBigDecimal("oprqty")));
    }

    /**
     * 根据实际数量维度公式及变量表计算公式值
     * 
     * @param actentry
     *            实际作业
     */
    public static boolean runFormula(DynamicObject actentry) {
        // Evaluates with the bill exposed to the formula under the variable name sfc_manftech.
        return runFormula(actentry, "sfc_manftech");
    }

    /**
     * 根据实际数量维度公式及变量表计算公式值
     *
     * @param actentry
     *            实际作业
     */
    public static boolean runFormula(DynamicObject actentry, String entity) {
        // Returns true only when a formula ran without throwing. It returns false when the
        // activity has no formula or a blank one, and actplantotalqty is then left untouched. It
        // also returns false when evaluation threw, and actplantotalqty is then set to zero.
        boolean success = false;
        // 取实际数量维度公式
        DynamicObject actstandardformula = actentry.getDynamicObject("actstandardformula");
        if (actstandardformula != null) {

            // Only the formula text is needed, so the record is fetched through the cached loader
            // by the referenced primary key with just that field.
            actstandardformula = BusinessDataServiceHelper.loadSingleFromCache(actstandardformula.getPkValue(),
                "mpdm_processformula", "formula");
            // 取公式
            String formulaStr = actstandardformula.getString("formula");
            if (StringUtils.isBlank(formulaStr)) {
                return success;
            }

            // 构造公式中使用的变量及变量值
            Map<String, Object> varValues = new HashMap<>();

            DynamicObjectCollection actentrys = new DynamicObjectCollection();
            // The formula sees a copy of the bill that holds only this activity's operation, and
            // that operation holds only this activity, so field references resolve to this one
            // row. Working on copies keeps the live bill's collections intact. The activity must
            // already sit under an operation row inside a bill, because both parents are read.
            DynamicObject oprentry = (DynamicObject)OrmUtils.clone((DynamicObject)actentry.getParent(), false, true);
            actentrys.add((DynamicObject)OrmUtils.clone(actentry, false, true));
            oprentry.set("actsubentryentity", actentrys);
            // 制造订单单据模型
            DynamicObject cloneSfcmanuftech = (DynamicObject)OrmUtils
                .clone((IDataEntityBase)((DynamicObject)actentry.getParent()).getParent(), false, true);
            // Clearing the copied operation list and adding the single copied operation narrows
            // the view. The real oprentryentity keeps all its rows.
            DynamicObjectCollection dynamicObjectCollection = cloneSfcmanuftech.getDynamicObjectCollection("oprentryentity");
            dynamicObjectCollection.clear();
            dynamicObjectCollection.add(oprentry);
            // The entity argument becomes the variable name under which the formula reaches the
            // narrowed bill copy.
            varValues.put(entity, cloneSfcmanuftech);

            try {
                // 注册公式
                RegisterFuncUtil.registerFunc(new MPDMCustFormulaFuntions());
                Object result = FormulaEngine.runFormula(formulaStr, varValues);
                // String results are trimmed and parsed as a whole long. NumberUtils.toLong
                // returns 0 for text it cannot parse, so "12" gives 12, while "1.5" or "abc" give
                // 0. Other result types are stored exactly as returned.
                if (result instanceof String) {
                    actentry.set("actplantotalqty", Long.valueOf(NumberUtils.toLong(result.toString().trim())));
                } else {
                    actentry.set("actplantotalqty", result);
                }
                success = true;
            } catch (Exception exp) {
                // 公式计算时出现异常
                logger.warn(String.format("公式计算时出现异常 - 参数1 %s  参数2 !----!%s ", formulaStr, varValues.toString()), exp);
                actentry.set("actplantotalqty", BigDecimal.ZERO);
            }
        }
        return success;

    }

    /**
     * 批量计算单据中满足条件的操作下各实际作业的公式值
     *
     * @param sfcBillEntitys
     *            单据集合
     * @param entity
     *            公式变量中的实体标识
     * @param oprTest
     *            操作行过滤条件
     */
    public static void runFormula(Set<DynamicObject> sfcBillEntitys, String entity, Predicate<DynamicObject> oprTest) {

        // Works per bill. It gathers the activities of operations that pass oprTest, loads all
        // their formulas in one query and copies the bill once. Then, for each copied activity, it
        // shrinks the copy to that operation and activity and evaluates. Results are written to
        // the live activities, never to the copies.
        for (DynamicObject sfcBillEntity : sfcBillEntitys) {
            // originActs finds live activities by key, formulaActIds collects the formula ids to
            // load, and formulaActIdsMap keeps only formulas with text.
            Map<String, DynamicObject> originActs = new HashMap<>();
            List<Long> formulaActIds = new ArrayList<>();
            Map<Long, String> formulaActIdsMap = new HashMap<>();

            DynamicObjectCollection oprs = sfcBillEntity.getDynamicObjectCollection("oprentryentity");
            for (DynamicObject opr : oprs) {
                if (!oprTest.test(opr)) {
                    continue;
                }
                DynamicObjectCollection acts = opr.getDynamicObjectCollection("actsubentryentity");
                for (DynamicObject act : acts) {
                    // Activities are matched between the live bill and its copy by "operation
                    // seq_activity seq". For example, operation 2 with activity 1 gives "2_1".
                    // Rows that share a key overwrite earlier ones, so the last row wins.
                    String actKey = opr.getString("seq") + "_" + act.getString("seq");
                    originActs.put(actKey, act);

                    DynamicObject actstandardformula = act.getDynamicObject("actstandardformula");
                    if (actstandardformula != null) {
                        formulaActIds.add(actstandardformula.getLong("id"));
                    }
                }
            }

            // One query per bill covers all referenced formula ids, and duplicate ids in the list
            // are harmless. Formulas with empty text are left out of the map, so their activities
            // are skipped below and keep their current quantity.
            if (!formulaActIds.isEmpty()) {
                DynamicObject[] actstandardformulas = BusinessDataServiceHelper.load("mpdm_processformula", "id,formula",
                    new QFilter[] {new QFilter("id", "in", formulaActIds)});
                for (DynamicObject actstandardformula : actstandardformulas) {
                    String formulaStr = actstandardformula.getString("formula");
                    if (kd.bos.util.StringUtils.isNotEmpty(formulaStr)) {
                        formulaActIdsMap.put(actstandardformula.getLong("id"), formulaStr);
                    }
                }
            }

            // A bill with no activity under any passing operation is skipped before the copy is
            // made.
            if (originActs.isEmpty()) {
                continue;
            }

            // The copy is taken once per bill and reused; each evaluation below rewrites its
            // operation and activity lists.
            DynamicObject sfcBillEntityClone =
                (DynamicObject)OrmUtils.clone(sfcBillEntity, false, true);
            Map<DynamicObject, DynamicObject> actOprClone = new HashMap<>();
            DynamicObjectCollection oprClones = sfcBillEntityClone.getDynamicObjectCollection("oprentryentity");
            for (DynamicObject oprClone : oprClones) {
                // oprTest is applied to the copies as well. It must judge a copy by the same
                // fields as the live row, or the two sides stop lining up.
                if (!oprTest.test(oprClone)) {
                    continue;
                }
                DynamicObjectCollection actClones = oprClone.getDynamicObjectCollection("actsubentryentity");
                for (DynamicObject actClone : actClones) {
                    // The operation–activity pairs are captured before any list is cleared, so the
                    // clearing below does not lose them. Because the map is a HashMap, activities
                    // are not evaluated in row order.
                    actOprClone.put(actClone, oprClone);
                }
            }

            for (Map.Entry<DynamicObject, DynamicObject> entry : actOprClone.entrySet()) {
                DynamicObject actClone = entry.getKey();
                DynamicObject oprClone = entry.getValue();
                // The key is rebuilt from the copied seq values, which match the live ones because
                // the copy carries the same seq fields.
                String actKey = oprClone.getString("seq") + "_" + actClone.getString("seq");
                DynamicObject actEntry = originActs.get(actKey);
                DynamicObject actstandardformula = actEntry.getDynamicObject("actstandardformula");
                // Activities without a formula, or whose formula was empty or not found, are
                // skipped and keep their existing quantity.
                if (actEntry == null || actstandardformula == null
                    || !formulaActIdsMap.containsKey(actstandardformula.getLong("id"))) {
                    continue;
                }

                String formulaStr = formulaActIdsMap.get(actstandardformula.getLong("id"));

                // 构造公式中使用的变量及变量值
                DynamicObjectCollection oprsTemp = sfcBillEntityClone.getDynamicObjectCollection("oprentryentity");
                // The shared copy is narrowed to one operation and one activity. The next pass
                // clears and refills it, so a formula never sees rows left from another pass.
                oprsTemp.clear();
                oprsTemp.add(oprClone);

                DynamicObjectCollection actsTemp = oprClone.getDynamicObjectCollection("actsubentryentity");
                actsTemp.clear();
                actsTemp.add(actClone);

                Map<String, Object> varValues = new HashMap<>();
                // The entity argument is the variable name the formula uses to reach the narrowed
                // copy.
                varValues.put(entity, sfcBillEntityClone);

                try {
                    // 注册公式
                    RegisterFuncUtil.registerFunc(custFormulaFuntions);
                    // Uses the shared static interpreter for every bulk evaluation.
                    Object result = FormulaEngine.runFormula(interpreter, formulaStr, varValues);
                    // Uses the same string handling as the single-row path: trimmed text is parsed
                    // as a long, and unparseable text gives 0. The continue only skips the plain
                    // store below.
                    if (result instanceof String) {
                        actEntry.set("actplantotalqty", Long.valueOf(NumberUtils.toLong(result.toString().trim())));
                        continue;
                    }
                    actEntry.set("actplantotalqty", result);
                } catch (Exception exp) {
                    // 公式计算时出现异常
                    logger.warn(String.format("公式计算时出现异常 - 参数1 %s  参数2 !----!%s ", formulaStr, varValues.toString()), exp);
                    // A failing formula is logged and zeroes only this activity; the loop goes on
                    // with the rest.
                    actEntry.set("actplantotalqty", BigDecimal.ZERO);
                }
            }

        }
    }

    public static void runFormula(Set<DynamicObject> sfcBillEntitys, String entity) {
        // This overload evaluates every operation of each bill.
        runFormula(sfcBillEntitys, entity, opr -> {
            return true;
        });
    }

    /**
     * 根据实际数量维度公式及变量表计算公式值
     * 
     * @param actentryCollection
     *            实际作业集合
     */
    public static void runFormulaBatch(DynamicObjectCollection actentryCollection, String entity) {
        // Each row is evaluated on its own through the single-row runFormula. Each activity must
        // therefore sit under an operation in a bill, and the returned success flags are not
        // collected.
        for (DynamicObject actentry : actentryCollection) {
            runFormula(actentry, entity);
        }
    }

    /**
     * 设置GetProEntryEntityValue
     */
    public static void setProEntryEntityValue(DynamicObject entryObj, DynamicObject orderEntryObj,
        DynamicObject newEntryObj) {
        // Route sequence fields are copied only when a route row is given. Quantities and times
        // always come from the order row, so a null route row still yields a sequence with
        // quantity and dates.
        if (entryObj != null) {
            // 分录实体
            newEntryObj.set("processseq", entryObj.get("processseq"));
            newEntryObj.set("processseqname", entryObj.get("processseqname"));
            newEntryObj.set("processseqtype", entryObj.getString("processseqtype"));
            newEntryObj.set("processremark", entryObj.get("processseqremark"));
            // The route row's primary key is kept so the sequence can be traced back to its
            // source.
            newEntryObj.set("sourceseqid", entryObj.getPkValue());
            newEntryObj.set("processreference", entryObj.get("reference"));
            newEntryObj.set("processrelation", entryObj.get("relation"));
            newEntryObj.set("processoutput", entryObj.get("output"));
            newEntryObj.set("processinput", entryObj.get("input"));
        }

        // Both the quantity and the base quantity start from the order's base quantity, or zero
        // when the order has none; no unit conversion is done here.
        newEntryObj.set("processseqqty", orderEntryObj.get("baseqty") == null ? BigDecimal.ZERO : orderEntryObj.getBigDecimal("baseqty"));
        newEntryObj.set("baseprocessseqqty", orderEntryObj.get("baseqty") == null ? BigDecimal.ZERO : orderEntryObj.getBigDecimal("baseqty"));
        // Planned begin and end are copied unchanged from the order row.
        newEntryObj.set("processplanbegintime", orderEntryObj.get("planbegintime"));
        newEntryObj.set("processplanendtime", orderEntryObj.get("planendtime"));
    }

    /**
     * 设置GetProEntryEntityValue 操作单据工序信息映射值
     *
     * @param xManuFetchentry
     *            来源
     * @param manuFetchEntry
     *            目标
     */
    public static void setProEntryEntityValue(DynamicObject xManuFetchentry, DynamicObject manuFetchEntry) {
        // 分录实体
        if (xManuFetchentry != null) {
            // Copies one sequence row onto another with the same field names, including the
            // derived descriptions and planned in/out times. A null source leaves the target
            // unchanged.
            manuFetchEntry.set("processseq", xManuFetchentry.get("processseq"));
            manuFetchEntry.set("processseqqty", xManuFetchentry.get("processseqqty"));
            manuFetchEntry.set("baseprocessseqqty", xManuFetchentry.get("baseprocessseqqty"));
            manuFetchEntry.set("processseqname", xManuFetchentry.get("processseqname"));
            manuFetchEntry.set("processseqtype", xManuFetchentry.getString("processseqtype"));
            manuFetchEntry.set("processremark", xManuFetchentry.get("processremark"));
            manuFetchEntry.set("processrelation", xManuFetchentry.get("processrelation"));
            manuFetchEntry.set("processoutput", xManuFetchentry.get("processoutput"));
            manuFetchEntry.set("processinput", xManuFetchentry.get("processinput"));
            manuFetchEntry.set("processreference", xManuFetchentry.get("processreference"));
            manuFetchEntry.set("processoutputdesc", xManuFetchentry.get("processoutputdesc"));
            manuFetchEntry.set("processinputdesc", xManuFetchentry.get("processinputdesc"));
            manuFetchEntry.set("processplanbegintime", xManuFetchentry.get("processplanbegintime"));
            manuFetchEntry.set("processplanendtime", xManuFetchentry.get("processplanendtime"));
            manuFetchEntry.set("processplanouttime", xManuFetchentry.get("processplanouttime"));
            manuFetchEntry.set("processplanintime", xManuFetchentry.get("processplanintime"));
        }
    }

    /**
     * 设置工序序列的数量及输出、输入操作信息
     *
     * @param dataEntity
     *            实体对象
     * @param filed
     *            工序序列上与操作父级对应的字段
     */
    public static void setPorValue(DynamicObject dataEntity, String filed) {
        // For each process sequence row, its operations are those whose oprparent equals the row's
        // value in the field named by filed. That value must not be null, because equals is called
        // on it.
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("proentryentity");
        for (DynamicObject object : dynamicObjectCollection) {
            // The same operation collection is read on every pass; it is only filtered, never
            // changed.
            DynamicObjectCollection processEntry = dataEntity.getDynamicObjectCollection("oprentryentity");

            List<DynamicObject> collect = processEntry.stream()
                .filter(row -> object.getString(filed).equals(row.get("oprparent"))).collect(Collectors.toList());

            // The quantity comes from the operation with the smallest oprno compared as an int.
            // For example, operations 10, 20 and 30 give the quantity of 10. With no matching
            // operation, processseqqty is left unchanged.
            Optional<DynamicObject> dynamicObject =
                collect.stream().min(Comparator.comparing(row -> row.getInt("oprno")));
            if (dynamicObject.isPresent()) {
                object.set("processseqqty", dynamicObject.get().get("oprqty"));
            }
            // Sequences of type A skip the output/input lookup. For other types, the output
            // operation is found by matching processoutput to oprno as text, and the input
            // operation likewise by processinput.
            if (!"A".equals(object.getString("processseqtype"))) {
                List<DynamicObject> oprparent = collect.stream()
                    .filter(row -> object.getString("processoutput").equals(row.getString("oprno")))
                    .collect(Collectors.toList());

                // Without an output match the input step is skipped too, so the input description
                // and time keep their earlier values.
                if (CollectionUtils.isEmpty(oprparent)) {
                    continue;
                }

                DynamicObject outPut = oprparent.get(0);
                object.set("processoutputdesc", outPut.get("oprdescription"));
                // The output time is the operation's planned finish; the input time below is its
                // planned begin.
                object.set("processplanouttime", outPut.get("oprplanfinishtime"));

                List<DynamicObject> collect1 = collect.stream()
                    .filter(row -> object.getString("processinput").equals(row.getString("oprno")))
                    .collect(Collectors.toList());
                if (CollectionUtils.isEmpty(collect1)) {
                    continue;
                }
                DynamicObject inPut = collect1.get(0);
                object.set("processinputdesc", inPut.get("oprdescription"));
                object.set("processplanintime", inPut.get("oprplanbegintime"));
            }
        }
    }

    /**
     * 设置GetOprEntryEntityValue 操作实体信息赋值
     *
     * @param entryObj
     *            工艺路线操作行
     * @param orderEntryObj
     *            订单明细行
     * @param newEntryObj
     *            新操作行
     */
    public static void setOprEntryEntityValue(DynamicObject entryObj, DynamicObject orderEntryObj,
        DynamicObject newEntryObj) {
        // 分录实体
        newEntryObj.set("oprparent", entryObj.getString("parent"));// 集合中只有工序
        // Builds a new operation row from a route operation. Shared fields come from
        // setOprEntryValue, which must run before the recalculateEntryQty call at the end, because
        // that call reads the quantities, units and ratios copied here.
        setOprEntryValue(entryObj, orderEntryObj, newEntryObj);

        // The purchase organization is copied only for machiningtype 1002. The other purchasing,
        // supplier, tax and price fields are copied for every type.
        if ("1002".equals(entryObj.getString("machiningtype"))) {// 委外工序
            newEntryObj.set("purchaseorg", entryObj.getDynamicObject("purchaseorg"));
        }
        newEntryObj.set("purchasegroup", entryObj.getDynamicObject("purchasegroup"));
        newEntryObj.set("purchaseperson", entryObj.getDynamicObject("purchaseperson"));
        newEntryObj.set("purchaser", entryObj.getDynamicObject("purchaser"));
        newEntryObj.set("supplier", entryObj.getDynamicObject("supplier"));// 供应商
        newEntryObj.set("currencyfield", entryObj.getDynamicObject("currencyfield"));
        newEntryObj.set("taxrate", entryObj.getDynamicObject("taxrate"));
        newEntryObj.set("taxprice", entryObj.getString("taxprice"));
        newEntryObj.set("price", entryObj.getString("price"));
        newEntryObj.set("settlementunit", entryObj.getDynamicObject("settlementunit"));
        newEntryObj.set("settlementcoefficient", entryObj.getString("settlementcoefficient"));
        newEntryObj.set("entrymaterial", entryObj.getDynamicObject("entrymaterial"));
        // Earliest and latest begin both start at the order's planned begin, and earliest and
        // latest finish at its planned end.
        newEntryObj.set("oprearliestbegintime", orderEntryObj.get("planbegintime"));
        newEntryObj.set("oprlatestbegintime", orderEntryObj.get("planbegintime"));
        newEntryObj.set("oprearliestfinishtime", orderEntryObj.get("planendtime"));
        newEntryObj.set("oprlatestfinishtime", orderEntryObj.get("planendtime"));
        newEntryObj.set("oprorg", entryObj.getDynamicObject("productionorg"));
        // Route-built rows get source type A. Card and work-plan rows get C, and restructure rows
        // set B on their own field.
        newEntryObj.set("oprsourcetype", "A");
        newEntryObj.set("oprissplit", entryObj.getBoolean("issplit"));// 是否拆分
        newEntryObj.set("oprsuggestsplitqty", entryObj.getBigDecimal("splitqty"));// 建议拆分数量
        newEntryObj.set("oprminworktime", entryObj.getBigDecimal("minworktime"));// 最小工作时间
        newEntryObj.set("oprtimeunit", entryObj.getString("timeunit"));// 时间单位
        newEntryObj.set("oprisprocessoverlap", entryObj.getBoolean("isprocessoverlap"));// 允许工序重叠
        newEntryObj.set("oprminoverlaptime", entryObj.getBigDecimal("minoverlaptime"));// 最小重叠时间
        newEntryObj.set("oproverlaptimeunit", entryObj.getString("overlaptimeunit"));// 重叠时间单位
        newEntryObj.set("oproverlapqty", entryObj.getBigDecimal("overlapqty"));// 重叠数量
        newEntryObj.set("overlapunit", entryObj.getDynamicObject("overlapunit"));// 重叠单位
        newEntryObj.set("operationunit", entryObj.getDynamicObject("operationunit"));// 操作单位
        newEntryObj.set("storagepoint", entryObj.get("storagepoint"));
        // 关联计划特殊处理，避免空指针
        DynamicObject parent = (DynamicObject)newEntryObj.getParent();
        // First-inspection and backflush fields are set only when the row is attached to an
        // sfc_manftech bill. For other bills, or a row not yet attached, they are skipped.
        if (parent != null && "sfc_manftech".equals(parent.getDataEntityType().getName())) {
            newEntryObj.set("firstinspection", entryObj.get("firstcheck"));// 是否首检

            // firstcheck is unboxed, so the route row must carry a non-null value. When it is true
            // the control is set to A; otherwise the control keeps its current value.
            if ((Boolean)entryObj.get("firstcheck")) {
                newEntryObj.set("firstinspectioncontrol", "A");// 可开工可报工
            }

            DynamicObject oprctrlstrategy = entryObj.getDynamicObject("oprctrlstrategy");
            // Backflush is copied from the control strategy only when the route row has one.
            if (oprctrlstrategy != null) {
                newEntryObj.set("beginworkbf", oprctrlstrategy.get("startbackflush"));// 自动领料
            }
        }
        newEntryObj.set("inspectiontype", entryObj.get("checktype"));// 检验类型
        // 协同、里程碑
        newEntryObj.set("collaborative", entryObj.get("collaborative"));// 协同
        newEntryObj.set("ismilestoneprocess", entryObj.get("ismilestoneprocess"));// 里程碑工序
        newEntryObj.set("workstation", entryObj.get("workstation"));// 工位

        // This call must stay last. It needs the row attached to its bill, because it reads the
        // parent's type and, for bills other than prop_manftech, its proentryentity. It also
        // overwrites the standard, planned, upper and floor quantities.
        recalculateEntryQty(newEntryObj, orderEntryObj);

    }

    /**
     * 设置RestructureOprEntryEntityValue 重构单操作实体信息赋值
     *
     * @param processRouteEntryObj
     *            工艺路线操作行
     * @param pdmRouteEntry
     *            工序序列行
     * @param newEntryObj
     *            新操作行
     */
    public static void setRestructureOprEntryEntityValue(DynamicObject processRouteEntryObj,
        DynamicObject pdmRouteEntry, DynamicObject newEntryObj) {
        // 设置来源类型
        newEntryObj.set("tosourcetype", "B");

        // Source type B is set unconditionally. Route fields are copied only when a route row is
        // given, and sequence type and name only when a sequence row is given, so either argument
        // may be null.
        if (null != processRouteEntryObj) {
            // 添加的工序操作设置变更类型为空，暂定为空
            String tochangetype = "";
            newEntryObj.set("tochangetype", tochangetype);
            // Route field names such as operationno and operationunit are mapped onto the
            // to-prefixed fields of the restructure row.
            newEntryObj.set("tooprno", processRouteEntryObj.getString("operationno"));
            newEntryObj.set("tooprparent", processRouteEntryObj.getString("parent"));
            newEntryObj.set("tooproperation", processRouteEntryObj.getDynamicObject("operation"));
            newEntryObj.set("tooprdescription", processRouteEntryObj.getString("operationdesc"));
            newEntryObj.set("tooprorg", processRouteEntryObj.getDynamicObject("productionorg"));
            newEntryObj.set("tooprworkshop", processRouteEntryObj.getDynamicObject("productionworkshop"));
            newEntryObj.set("tooprworkcenter", processRouteEntryObj.getDynamicObject("workcenter"));
            newEntryObj.set("tooprctrlstrategy", processRouteEntryObj.getDynamicObject("oprctrlstrategy"));
            newEntryObj.set("tomachiningtype", processRouteEntryObj.getString("machiningtype"));
            newEntryObj.set("toinspectiontype", processRouteEntryObj.get("checktype"));
            newEntryObj.set("tooprunit", processRouteEntryObj.getDynamicObject("operationunit"));
            newEntryObj.set("tostoragepoint", processRouteEntryObj.get("storagepoint"));
        }

        if (null != pdmRouteEntry) {
            // 新增工序分录行信息设置
            newEntryObj.set("toprocessseqtype", pdmRouteEntry.get("processseqtype"));
            newEntryObj.set("toprocessseqname", pdmRouteEntry.get("processseqname"));
        }
    }

    /**
     * 设置PaneldefOprEntryEntityValue 工卡单操作实体信息赋值
     *
     * @param technicsObj
     *            工艺单据
     * @param oprInfo
     *            操作信息
     * @param orderEntryObj
     *            订单明细行
     * @param newEntryObj
     *            新操作行
     */
    public static void setPaneldefOprEntryEntityValue(DynamicObject technicsObj, Map<String, Object> oprInfo,
        DynamicObject orderEntryObj, DynamicObject newEntryObj) {

        // 分录实体
        newEntryObj.set("oprparent", "1");
        // The new row is placed under parent 1 with status A. Quantity and organization come from
        // the technics bill header, and hours, work group and profession from oprInfo under the
        // keys progroup, major and workhours; a missing key stores null.
        newEntryObj.set("oprstatus", "A");
        newEntryObj.set("oprproductionqty", technicsObj.getBigDecimal("qty"));
        newEntryObj.set("oprorg", technicsObj.getDynamicObject("org"));

        // 如用车间选择 应由专业、工种带出
        newEntryObj.set("oprprocessgroup", oprInfo.get("progroup"));// 工种
        newEntryObj.set("oprprofessiona", oprInfo.get("major"));// 专业
        newEntryObj.set("oprworkhourunit", orderEntryObj.get("workhourunit"));// 工时单位
        newEntryObj.set("oprworkhours", oprInfo.get("workhours"));

        newEntryObj.set("oprsourcetype", "C");
        newEntryObj.set("oprplanbegintime", orderEntryObj.get("planbegintime"));
        newEntryObj.set("oprplanfinishtime", orderEntryObj.get("planendtime"));

        // With zero ratios and head and operation quantities of 1, any later recalculateEntryQty
        // gives qty × 1 ÷ 1, and upper and floor equal the planned quantity.
        newEntryObj.set("upperratio", BigDecimal.ZERO);
        newEntryObj.set("floorratio", BigDecimal.ZERO);
        newEntryObj.set("basebatchqty", BigDecimal.ONE);
        newEntryObj.set("headqty", BigDecimal.ONE);
        // The upper and floor quantities below copy whatever oprqty the row already holds, because
        // this method never sets oprqty. With zero ratios, the formulas in those comments reduce
        // to that value.
        newEntryObj.set("operationqty", BigDecimal.ONE);

        // 操作定额单位 = 工时单位
        newEntryObj.set("oprunit", orderEntryObj.get("workhourunit"));
        // 基本单位 = 工时单位
        newEntryObj.set("headunit", orderEntryObj.get("workhourunit"));
        // 工序上限数量=计划数量*(1+上限比例)
        newEntryObj.set("upperqty", newEntryObj.getBigDecimal("oprqty"));
        // 工序下限数量=计划数量*(1-下限比例)
        newEntryObj.set("floorqty", newEntryObj.getBigDecimal("oprqty"));
    }

    /**
     * 设置SwsOprEntryEntityValue 作业计划跨表信息赋值
     *
     * @param technicsObj
     *            工艺单据
     * @param entryObj
     *            作业计划分录行
     * @param orderEntryObj
     *            订单明细行
     * @param newEntryObj
     *            新操作行
     */
    public static void setSWSOprEntryEntityValue(DynamicObject technicsObj, DynamicObject entryObj,
        DynamicObject orderEntryObj, DynamicObject newEntryObj) {

        // 分录实体
        newEntryObj.set("seq", 1);
        // 跨表信息脑图无工序分组层级，默认脑图分组默认为1，换成工序编号，默认 10
        newEntryObj.set("oprparent", "1");
        // Work-plan rows have no grouping level, so the row gets a fixed seq 1, parent 1 and oprno
        // 10. Several rows built this way on one bill share these values.
        newEntryObj.set("oprno", "10");
        newEntryObj.set("oprstatus", "A");
        // 作业计划分录ID
        newEntryObj.set("oprswsentryid", entryObj.getPkValue());
        newEntryObj.set("oprproductionqty", technicsObj.getBigDecimal("qty"));
        newEntryObj.set("oprorg", technicsObj.getDynamicObject("org"));

        newEntryObj.set("oprprocessgroup", entryObj.getDynamicObject("progroup"));
        newEntryObj.set("oprprofessiona", entryObj.getDynamicObject("professiona"));
        newEntryObj.set("oprworkhourunit", entryObj.get("enworkhourunit"));
        newEntryObj.set("oprworkhours", entryObj.get("workhours"));

        // 作业计划耗费工时默认是等于标准工时
        newEntryObj.set("oprcustomhours", entryObj.get("workhours"));

        newEntryObj.set("oprsourcetype", "C");
        newEntryObj.set("oprplanbegintime", orderEntryObj.get("planbegintime"));
        newEntryObj.set("oprplanfinishtime", orderEntryObj.get("planendtime"));

        // Uses the same fixed ratios and unit quantities as setPaneldefOprEntryEntityValue. Head
        // and operation units both become the plan row's work-hour unit, and upper and floor copy
        // the existing oprqty.
        newEntryObj.set("upperratio", BigDecimal.ZERO);
        newEntryObj.set("floorratio", BigDecimal.ZERO);
        newEntryObj.set("basebatchqty", BigDecimal.ONE);
        newEntryObj.set("headqty", BigDecimal.ONE);
        newEntryObj.set("operationqty", BigDecimal.ONE);

        // 操作定额单位 = 工时单位
        newEntryObj.set("oprunit", entryObj.get("enworkhourunit"));
        // 基本单位 = 工时单位
        newEntryObj.set("headunit", entryObj.get("enworkhourunit"));
        // 工序上限数量=计划数量*(1+上限比例)
        newEntryObj.set("upperqty", newEntryObj.getBigDecimal("oprqty"));
        // 工序下限数量=计划数量*(1-下限比例)
        newEntryObj.set("floorqty", newEntryObj.getBigDecimal("oprqty"));
    }

    /**
     * 设置CardOprEntryEntityValue 工卡操作实体信息赋值
     *
     * @param orderTechnicsObj
     *            工艺单据
     * @param entryObj
     *            工卡操作行
     * @param orderEntryObj
     *            订单明细行
     * @param newEntryObj
     *            新操作行
     */
    public static void setCardOprEntryEntityValue(DynamicObject orderTechnicsObj, DynamicObject entryObj,
        DynamicObject orderEntryObj, DynamicObject newEntryObj) {

        // 分录实体
        newEntryObj.set("oprparent", "1");
        // Shared operation fields, ratios and head quantities are copied from the card operation
        // row, while the organization comes from the technics bill header.
        setOprEntryValue(entryObj, orderEntryObj, newEntryObj);
        newEntryObj.set("oprorg", orderTechnicsObj.getDynamicObject("org"));

        // 如用车间选择 应由专业、工种带出
        newEntryObj.set("oprprocessgroup", entryObj.getDynamicObject("processgroup"));// 工种
        newEntryObj.set("oprprofessiona", entryObj.getDynamicObject("professiona"));// 专业
        // Standard hours fill the work-hours field, and the hours entered on the card go to
        // oprcustomhours.
        newEntryObj.set("oprworkhours", entryObj.get("standardhours"));

        // 工卡操作上填写的耗费工时
        newEntryObj.set("oprcustomhours", entryObj.get("customhours"));
        newEntryObj.set("oprsourcetype", "C");
        newEntryObj.set("oprremark", entryObj.getString("remark"));
        newEntryObj.set("oprpageseq", entryObj.getString("pageseq1"));

        // 工序上限数量=计划数量*(1+上限比例)
        BigDecimal divide = entryObj.getBigDecimal("upperratio").divide(new BigDecimal("100"), 10, 4);
        newEntryObj.set("upperqty", divide.add(BigDecimal.ONE).multiply(newEntryObj.getBigDecimal("oprqty")));
        // 工序下限数量=计划数量*(1-下限比例)
        BigDecimal decimal = entryObj.getBigDecimal("floorratio").divide(new BigDecimal("100"), 10, 4);
        newEntryObj.set("floorqty", BigDecimal.ONE.subtract(decimal).multiply(newEntryObj.getBigDecimal("oprqty")));

    }

    /**
     * 设置OprEntryValue 操作实体值
     *
     * @param entryObj
     *            来源操作行
     * @param orderEntryObj
     *            订单明细行
     * @param newEntryObj
     *            新操作行
     */
    private static void setOprEntryValue(DynamicObject entryObj, DynamicObject orderEntryObj,
        DynamicObject newEntryObj) {
        // 分录实体
        newEntryObj.set("oprno", entryObj.getString("operationno"));
        // Maps route or card operation fields, whose names are like operationno and operationunit,
        // onto the opr-prefixed fields of the new row. Status starts at A, the split total starts
        // at zero, and the source row key is kept in oprsourceentryid.
        newEntryObj.set("oprworkcenter", entryObj.getDynamicObject("workcenter"));
        newEntryObj.set("oprworkshop", entryObj.getDynamicObject("productionworkshop"));
        newEntryObj.set("oproperation", entryObj.getDynamicObject("operation"));
        newEntryObj.set("oprdescription", entryObj.getString("operationdesc"));
        newEntryObj.set("oprctrlstrategy", entryObj.getDynamicObject("oprctrlstrategy"));
        newEntryObj.set("machiningtype", entryObj.getString("machiningtype"));
        newEntryObj.set("oprunit", entryObj.getDynamicObject("operationunit"));
        newEntryObj.set("oprstatus", "A");
        newEntryObj.set("oprtotalsplitqty", BigDecimal.ZERO);
        newEntryObj.set("oprsourceentryid", entryObj.getPkValue());
        // Planned begin and finish come from the order row rather than the source operation.
        newEntryObj.set("oprplanbegintime", orderEntryObj.get("planbegintime"));
        newEntryObj.set("oprplanfinishtime", orderEntryObj.get("planendtime"));
        // Ratios and the head, operation and batch quantities are copied as they are, because
        // recalculateEntryQty later reads them from the new row.
        newEntryObj.set("upperratio", entryObj.getBigDecimal("upperratio"));
        newEntryObj.set("floorratio", entryObj.getBigDecimal("floorratio"));
        newEntryObj.set("headqty", entryObj.getBigDecimal("headqty"));
        newEntryObj.set("headunit", entryObj.getDynamicObject("headunit"));
        newEntryObj.set("operationqty", entryObj.getBigDecimal("operationqty"));
        newEntryObj.set("basebatchqty", entryObj.getBigDecimal("basebatchqty"));
    }

    /**
     * 设置OprEntryValue 操作单据操作信息映射
     *
     * @param xManuFetchentry
     *            来源
     * @param manuFetchEntry
     *            目标
     */
    public static void setOprEntryValue(DynamicObject xManuFetchentry, DynamicObject manuFetchEntry) {
        // 操作分录
        manuFetchEntry.set("oprparent", xManuFetchentry.getString("oprparent"));
        // Copies one operation row onto another with identical field names, including computed
        // quantities, times, purchasing and accounting-organization fields, so nothing is
        // recalculated. The source must not be null.
        manuFetchEntry.set("oprno", xManuFetchentry.getString("oprno"));
        manuFetchEntry.set("oprorg", xManuFetchentry.getDynamicObject("oprorg"));
        manuFetchEntry.set("oprworkcenter", xManuFetchentry.getDynamicObject("oprworkcenter"));
        manuFetchEntry.set("oprworkshop", xManuFetchentry.getDynamicObject("oprworkshop"));
        manuFetchEntry.set("oproperation", xManuFetchentry.getDynamicObject("oproperation"));
        manuFetchEntry.set("oprdescription", xManuFetchentry.getString("oprdescription"));
        manuFetchEntry.set("oprctrlstrategy", xManuFetchentry.getDynamicObject("oprctrlstrategy"));
        manuFetchEntry.set("machiningtype", xManuFetchentry.getString("machiningtype"));
        manuFetchEntry.set("inspectiontype", xManuFetchentry.getString("inspectiontype")); // 检验类型
        manuFetchEntry.set("oprunit", xManuFetchentry.getDynamicObject("oprunit"));
        manuFetchEntry.set("oprplanbegintime", xManuFetchentry.get("oprplanbegintime"));
        manuFetchEntry.set("oprplanfinishtime", xManuFetchentry.get("oprplanfinishtime"));
        manuFetchEntry.set("oprstatus", xManuFetchentry.getString("oprstatus"));
        manuFetchEntry.set("oprsourcetype", xManuFetchentry.getString("oprsourcetype"));
        manuFetchEntry.set("upperratio", xManuFetchentry.getBigDecimal("upperratio"));
        manuFetchEntry.set("floorratio", xManuFetchentry.getBigDecimal("floorratio"));
        manuFetchEntry.set("upperqty", xManuFetchentry.getBigDecimal("upperqty"));
        manuFetchEntry.set("floorqty", xManuFetchentry.getBigDecimal("floorqty"));
        manuFetchEntry.set("oprstandardqty", xManuFetchentry.getBigDecimal("oprstandardqty"));
        manuFetchEntry.set("oprqty", xManuFetchentry.getBigDecimal("oprqty"));
        manuFetchEntry.set("storagepoint", xManuFetchentry.get("storagepoint"));
        manuFetchEntry.set("ismilestoneprocess", xManuFetchentry.get("ismilestoneprocess"));
        manuFetchEntry.set("collaborative", xManuFetchentry.get("collaborative"));
        manuFetchEntry.set("firstinspection", xManuFetchentry.get("firstinspection"));

        // 工序日期时间字段
        manuFetchEntry.set("oprearliestbegintime", xManuFetchentry.get("oprearliestbegintime"));
        manuFetchEntry.set("oprlatestbegintime", xManuFetchentry.get("oprlatestbegintime"));
        manuFetchEntry.set("oprearliestfinishtime", xManuFetchentry.get("oprearliestfinishtime"));
        manuFetchEntry.set("oprlatestfinishtime", xManuFetchentry.get("oprlatestfinishtime"));

        // 首检控制字段
        manuFetchEntry.set("firstinspectioncontrol", xManuFetchentry.get("firstinspectioncontrol"));

        // 底盘数量、底盘单位等基本数量信息
        manuFetchEntry.set("headqty", xManuFetchentry.getBigDecimal("headqty"));
        manuFetchEntry.set("headunit", xManuFetchentry.getDynamicObject("headunit"));
        manuFetchEntry.set("operationqty", xManuFetchentry.getBigDecimal("operationqty"));
        manuFetchEntry.set("basebatchqty", xManuFetchentry.getBigDecimal("basebatchqty"));
        manuFetchEntry.set("workstation", xManuFetchentry.getDynamicObject("workstation"));
        manuFetchEntry.set("purchaseorg", xManuFetchentry.getDynamicObject("purchaseorg"));
        manuFetchEntry.set("purchasegroup", xManuFetchentry.getDynamicObject("purchasegroup"));
        manuFetchEntry.set("purchaser", xManuFetchentry.getDynamicObject("purchaser"));
        manuFetchEntry.set("supplier", xManuFetchentry.getDynamicObject("supplier"));
        manuFetchEntry.set("opraccountingorg", xManuFetchentry.getDynamicObject("opraccountingorg"));
        manuFetchEntry.set("opriscrossesacctorg", xManuFetchentry.get("opriscrossesacctorg"));
    }

    /**
     * 设置 操作实体Act值 - 操作单据操作实体Act信息映射
     *
     * @param xManuFetchentry
     *            来源
     * @param manuFetchEntry
     *            目标
     */
    public static void setActSubEntryEntityValue(DynamicObject xManuFetchentry, DynamicObject manuFetchEntry) {
        // 实际子分录 - 自定义子分录Act公式维度
        manuFetchEntry.set("actactivity", xManuFetchentry.get("actactivity"));
        // Copies an activity row field by field, including formula references and the already
        // computed actplantotalqty, so no formula is run.
        manuFetchEntry.set("actunit", xManuFetchentry.getDynamicObject("actunit"));
        manuFetchEntry.set("actresources", xManuFetchentry.get("actresources"));
        manuFetchEntry.set("actqty", xManuFetchentry.getBigDecimal("actqty"));
        // 标准数量公式
        manuFetchEntry.set("actstandardformula", xManuFetchentry.get("actstandardformula"));
        manuFetchEntry.set("actstandardformula1", xManuFetchentry.get("actstandardformula1"));
        manuFetchEntry.set("biztype", xManuFetchentry.get("biztype"));
        // 工序阶段
        if (xManuFetchentry.get("actactivity") != null) {
            // The process stage is taken from the activity record only when an activity is set;
            // otherwise the target keeps its current stage.
            manuFetchEntry.set("processstage",
                xManuFetchentry.getDynamicObject("actactivity").get("processstage"));
        }
        // 作业计划时间及实际总投入数量
        manuFetchEntry.set("actplanbegintime", xManuFetchentry.get("actplanbegintime"));
        manuFetchEntry.set("actplanfinishtime", xManuFetchentry.get("actplanfinishtime"));
        manuFetchEntry.set("actplantotalqty", xManuFetchentry.get("actplantotalqty"));
    }

    /**
     * 获取操作实体信息的子分录实体
     *
     * @param entryObj
     *            工艺路线操作行
     * @param orderEntryObj
     *            订单明细行
     * @param newEntryObj
     *            新操作行
     */
    public static void setActSubEntryEntityValue(DynamicObject entryObj, DynamicObject orderEntryObj,
        DynamicObject newEntryObj) {
        // Uses sfc_manftech as the formula variable name.
        setActSubEntryEntityValue(entryObj, orderEntryObj, newEntryObj, "sfc_manftech");

    }

    /**
     * 获取操作实体信息的子分录实体
     *
     * @param routeOprEntry
     *            工艺路线操作行
     * @param orderEntryObj
     *            订单明细行
     * @param newOprEntry
     *            新操作行
     * @param entity
     *            公式变量中的实体标识
     */
    @Deprecated
    public static void setActSubEntryEntityValue(DynamicObject routeOprEntry, DynamicObject orderEntryObj,
        DynamicObject newOprEntry, String entity) {
        // 工艺路线中子分录Act公式维度
        DynamicObjectCollection subEntryCol = routeOprEntry.getDynamicObjectCollection("actentryentity");
        // Each route activity row becomes a new activity under the operation, and its formula runs
        // at once, so newOprEntry must already be inside its bill.
        // setActSubEntryEntityValueNoRunForm builds the same rows without that requirement.
        for (int k = 0; k < subEntryCol.size(); k++) {
            DynamicObject subEntryObj = (DynamicObject)subEntryCol.get(k);
            // 制造订单子分录实体
            DynamicObject newSubEntryObj = newOprEntry.getDynamicObjectCollection("actsubentryentity").addNew();
            // 序号取来源行序号，为空时按行号
            if (newSubEntryObj.containsProperty("seq") && subEntryObj.containsProperty("seq")) {
                // seq is taken from the source row and falls back to the row's 1-based position;
                // for example, the third row gets 3. This happens only when both rows define seq.
                newSubEntryObj.set("seq", (subEntryObj.get("seq") != null) ? subEntryObj.get("seq") : k + 1);
            }

            newSubEntryObj.set("actactivity", subEntryObj.get("activity"));
            // The unit comes from the activity record; no activity gives a null unit.
            newSubEntryObj.set("actunit",
                (subEntryObj.getDynamicObject("activity") == null) ? null
                    : subEntryObj.getDynamicObject("activity").getDynamicObject("unit"));
            newSubEntryObj.set("actresources", subEntryObj.get("actresource"));
            newSubEntryObj.set("actqty", subEntryObj.getBigDecimal("baseqty"));
            newSubEntryObj.set("actstandardformula", subEntryObj.get("standardformula"));
            newSubEntryObj.set("actminformula", subEntryObj.get("minformula"));
            newSubEntryObj.set("actstandardformula1", subEntryObj.get("standardformula1"));
            newSubEntryObj.set("actminformula1", subEntryObj.get("minformula1"));
            newSubEntryObj.set("biztype", subEntryObj.get("biztype"));
            // 工序阶段
            if (subEntryObj.get("activity") != null) {
                newSubEntryObj.set("processstage",
                    subEntryObj.getDynamicObject("activity").get("processstage"));
            }
            // Source keys on activity and resource rows link them back to the route rows.
            newSubEntryObj.set("sourceactid", subEntryObj.getPkValue());
            newSubEntryObj.set("actplanbegintime", orderEntryObj.get("planbegintime"));
            newSubEntryObj.set("actplanfinishtime", orderEntryObj.get("planendtime"));

            // 计算公式
            runFormula(newSubEntryObj, entity);
        }

        // 子分录设置资源实体
        subEntryCol = routeOprEntry.getDynamicObjectCollection("subentryentity");
        // Resource rows are appended under ressubentryentity, one per route resource row, carrying
        // only the resource and its source key.
        for (int k = 0; k < subEntryCol.size(); k++) {
            DynamicObject subEntryObj = (DynamicObject)subEntryCol.get(k);
            // 制造订单子分录实体
            DynamicObject newSubEntryObj = newOprEntry.getDynamicObjectCollection("ressubentryentity").addNew();

            newSubEntryObj.set("schresource", subEntryObj.get("resource"));
            newSubEntryObj.set("sourceresid", subEntryObj.getPkValue());
        }
    }

    /**
     * 获取操作实体信息的子分录实体 不计算公式
     *
     * @param routeOprEntry
     *            工艺路线操作行
     * @param orderEntryObj
     *            订单明细行
     * @param newOprEntry
     *            新操作行
     */
    public static void setActSubEntryEntityValueNoRunForm(DynamicObject routeOprEntry, DynamicObject orderEntryObj,
        DynamicObject newOprEntry) {
        // 工艺路线中子分录Act公式维度
        DynamicObjectCollection subEntryCol = routeOprEntry.getDynamicObjectCollection("actentryentity");
        // Builds the same activity and resource rows as the four-argument
        // setActSubEntryEntityValue but leaves actplantotalqty unset, so the new operation need
        // not be in a bill yet. The Set-based runFormula can fill the quantities afterwards.
        for (int k = 0; k < subEntryCol.size(); k++) {
            DynamicObject subEntryObj = (DynamicObject)subEntryCol.get(k);
            // 制造订单子分录实体
            DynamicObject newSubEntryObj = newOprEntry.getDynamicObjectCollection("actsubentryentity").addNew();
            // 序号取来源行序号，为空时按行号
            if (newSubEntryObj.containsProperty("seq") && subEntryObj.containsProperty("seq")) {
                newSubEntryObj.set("seq", (subEntryObj.get("seq") != null) ? subEntryObj.get("seq") : k + 1);
            }

            newSubEntryObj.set("actactivity", subEntryObj.get("activity"));
            newSubEntryObj.set("actunit",
                (subEntryObj.getDynamicObject("activity") == null) ? null
                    : subEntryObj.getDynamicObject("activity").getDynamicObject("unit"));
            newSubEntryObj.set("actresources", subEntryObj.get("actresource"));
            newSubEntryObj.set("actqty", subEntryObj.getBigDecimal("baseqty"));
            newSubEntryObj.set("actstandardformula", subEntryObj.get("standardformula"));
            newSubEntryObj.set("actminformula", subEntryObj.get("minformula"));
            // 实际作业数量标准数量和最小投入数量
            newSubEntryObj.set("actstandardformula1", subEntryObj.get("standardformula1"));
            newSubEntryObj.set("actminformula1", subEntryObj.get("minformula1"));
            newSubEntryObj.set("biztype", subEntryObj.get("biztype"));
            // 工序阶段
            if (subEntryObj.get("activity") != null) {
                newSubEntryObj.set("processstage",
                    subEntryObj.getDynamicObject("activity").get("processstage"));
            }

            // The source activity key is kept, and planned times come from the order row, exactly
            // as in the formula-running variant.
            newSubEntryObj.set("sourceactid", subEntryObj.getPkValue());
            newSubEntryObj.set("actplanbegintime", orderEntryObj.get("planbegintime"));
            newSubEntryObj.set("actplanfinishtime", orderEntryObj.get("planendtime"));

        }

        // 子分录设置资源实体
        subEntryCol = routeOprEntry.getDynamicObjectCollection("subentryentity");
        for (int k = 0; k < subEntryCol.size(); k++) {
            DynamicObject subEntryObj = (DynamicObject)subEntryCol.get(k);
            // 制造订单子分录实体
            DynamicObject newSubEntryObj = newOprEntry.getDynamicObjectCollection("ressubentryentity").addNew();

            // Resources are copied one to one with their source keys.
            newSubEntryObj.set("schresource", subEntryObj.get("resource"));
            newSubEntryObj.set("sourceresid", subEntryObj.getPkValue());
        }
    }

    /**
     * 设置分组分录
     *
     * @param object 单据体
     * @param date   修改日期
     * @param userId 修改人id
     */
    public static void setGroEntryEntityValue(DynamicObject object, Date date, long userId) {
        // Operations are grouped by their process group object, and rows with no group are left
        // out.
        DynamicObjectCollection dynamicObjectCollection = object.getDynamicObjectCollection("oprentryentity");
        Map<DynamicObject, List<DynamicObject>> map =
            dynamicObjectCollection.stream().filter(x -> x.getDynamicObject("oprprocessgroup") != null)
                .collect(Collectors.groupingBy(x -> x.getDynamicObject("oprprocessgroup")));
        Map<DynamicObject, List<String>> result = new HashMap<>(16);
        map.forEach((k, v) -> result.put(k,
            v.stream().map(x -> x.getString("oprstatus")).collect(Collectors.toList())));
        // 获取用户
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user", "id");
        // When no operation has a group, the existing group rows are kept. Otherwise all are
        // removed and rebuilt, one per distinct group, each with status A and the given modifier
        // and time. New rows follow HashMap iteration order, not operation order.
        if (MapUtils.isNotEmpty(result)) {
            object.getDynamicObjectCollection("groentryentity")
                .removeAll(object.getDynamicObjectCollection("groentryentity"));
            result.forEach((k, v) -> {
                DynamicObject newEntryObj = object.getDynamicObjectCollection("groentryentity").addNew();
                newEntryObj.set("groprocessgroup", k);
                newEntryObj.set("grogroupstatus", "A");
                newEntryObj.set("gromodifier", user);
                newEntryObj.set("gromodifytime", date);
            });
        }

    }

    /**
     * 操作单核算组织
     *
     * @param entity
     *            单据
     * @param data
     *            组织id与核算组织键的映射
     * @param orgMap
     *            核算组织映射
     */
    public static void setOprEntryAccountingOrgValue(DynamicObject entity, Map<Long, Object> data,
        Map<Object, DynamicObject> orgMap) {
        // 分录实体
        DynamicObjectCollection oprEntry = entity.getDynamicObjectCollection("oprentryentity");
        // data maps an organization id to a key, and orgMap maps that key to the accounting
        // organization; an id or key missing from either map yields null. Operations without
        // oprorg are left unchanged.
        for (DynamicObject opr : oprEntry) {
            if (opr.getDynamicObject("oprorg") != null) {
                opr.set("opraccountingorg",
                    orgMap.get(data.get(opr.getDynamicObject("oprorg").getLong("id"))));
                // The cross flag is true when the header's accounting organization differs from
                // the operation's. Two nulls count as equal, so an unmapped header and an unmapped
                // operation give false. The header org must be set.
                opr.set("opriscrossesacctorg", !Objects.equals(
                    orgMap.get(data.get(entity.getDynamicObject("org").getLong("id"))),
                    orgMap.get(data.get(opr.getDynamicObject("oprorg").getLong("id")))));
            }
        }
    }
}
