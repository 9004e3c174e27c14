/*
 * Rebuilds the operation rows of manufacturing technology bills ("sfc_manftech") from order
 * restructure bills. addOrderTechEntrys loads the tech bills by id and the production orders
 * holding the given order entries. It links each tech bill through "mftentryseq" to an order
 * entry, and through that entry's "sourceentryseq" to a restructure bill.
 * repackageTechToEntryEntity then clears the bill's operation rows and creates one row per
 * restructure "toentryentity" row. By change type it delegates to a route-based builder or a
 * work-centre-based builder, and each builder fills fields, recomputes quantities and adds
 * activity sub-rows. All loaded tech bills are saved together at the end and returned.
 */
package kd.bd.mpdm.business.splitandrestruct.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.helper.OrderSplitTechnicsHelper;
import kd.bd.mpdm.business.mftorder.OrderSpliteService;
import kd.bd.mpdm.common.manuftech.utils.ManuftechCreateBillUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 订单重整工具类
 */
public class OrderRestructureUtils {

    // 将订单重组中的工艺包插入到不同的工序行
    public static DynamicObject[] addOrderTechEntrys(List<DynamicObject> orderRestructureOrderBills, Set<Long> newOrderEntryIds, Set<Long> techIds) {

        // 获取关联的工艺包单据, 多条包含多个工序列表的工艺包单据
        String techEntityId = "sfc_manftech";
        // Loads the tech bills with every field of the operation, sequence and sub-entry
        // collections, so the rows can be rebuilt and saved. ",oprentryentity.seq" is appended so
        // the operation row's seq field is also loaded, since new rows get explicit seq values
        // below.
        DynamicObject[] afterTechBills = BusinessDataServiceHelper.load(techEntityId,
                OrderSplitTechnicsHelper.getAllProperties(techEntityId, "oprentryentity", "proentryentity", "ressubentryentity"
                        , "actsubentryentity", "repsubentryentity") + ",oprentryentity.seq", new QFilter[]{new QFilter("id", "in", techIds)});


        //查询生产订单（含子单据）
        String orderEntityId = "pom_mftorder";
        String selectPro = OrderSpliteService.getBillAllPropers(orderEntityId, "treeentryentity");
        // The filter selects orders by tree entry id; matchOrderEntry later searches the returned
        // bills' "treeentryentity" rows for each tech bill's linked entry.
        QFilter qFilter = new QFilter("treeentryentity.id", "in", newOrderEntryIds);
        DynamicObject[] mftorderBillForPks = BusinessDataServiceHelper.load(orderEntityId, selectPro, new QFilter[]{qFilter});


        // 处理工序逻辑
        //先找到关联的工艺路线
        Set<Object> processRouteIds=new HashSet<>(afterTechBills.length);
    	// Route ids go into a set first so a route shared by several tech bills is requested once,
    	// and all routes come from one cache call.
    	for(DynamicObject afterTechBill:afterTechBills) {
    		if(null!=afterTechBill.getDynamicObject("processroute"))
    		processRouteIds.add(afterTechBill.getDynamicObject("processroute").getPkValue());
    	}
    	
    	//再查询工艺路线
    	Map<Object,DynamicObject> processRoutes=BusinessDataServiceHelper.loadFromCache(processRouteIds.toArray(new Object[processRouteIds.size()]),"pdm_route");
    	
        // A tech bill is left as loaded (but still saved below) when it has no linked order entry,
        // when that entry is not among the loaded orders, or when no restructure bill matches.
        for (DynamicObject afterTechBill : afterTechBills) {
        	
        	//处理每个工艺包
            DynamicObject orderentryDyn = afterTechBill.getDynamicObject("mftentryseq");
            
            //找到对应的工艺路线
            DynamicObject processRouteObj=null;
            // A bill without a route keeps processRouteObj null, which makes both builders fall
            // back to default ratios and batch quantities.
            if(null!=afterTechBill.getDynamicObject("processroute"))
            	processRouteObj=processRoutes.get(afterTechBill.getDynamicObject("processroute").getPkValue());
            
            
            if (null != orderentryDyn) {
                // The key is turned into a Long via its string form because matchOrderEntry
                // compares with Long.equals, which only matches a Long primary key of equal value.
                Long srcOrderEntryId = Long.parseLong(orderentryDyn.getPkValue().toString());
                // 根据orderEntryId匹配出来对应的订单单据行
                DynamicObject orderEntry = matchOrderEntry(srcOrderEntryId, Arrays.asList(mftorderBillForPks));
                if (null != orderEntry) {
                    // The order entry's "sourceentryseq" holds the restructure bill id; a miss
                    // yields null, and repackageTechToEntryEntity then changes nothing on this
                    // tech bill.
                    DynamicObject orderRestructureOrderBill = matchorderRestructureOrderBillByPAorderEntryId(orderEntry.getLong("sourceentryseq"), orderRestructureOrderBills);
                    // 重构工艺包列表
                    repackageTechToEntryEntity(afterTechBill, orderRestructureOrderBill, orderEntry,processRouteObj);
                }
            }
        }

        // Saves every loaded tech bill in one batch, whether it was rebuilt or not; the same array
        // is returned so callers see the new rows.
        SaveServiceHelper.save(afterTechBills);
        return afterTechBills;
    }

    /**
     * 重构工艺包,根据工序重整单工序生成对应工艺包工序
     *
     * @param techBill                   原工艺包单据
     * @param orderRestructureOrderBill  订单重整后单据
     * @param orderEntry                 订单行
     * @param processRoute               工艺路线
     */

    private static void repackageTechToEntryEntity(DynamicObject techBill, DynamicObject orderRestructureOrderBill, DynamicObject orderEntry, DynamicObject processRoute) {
        // Replaces all operation rows of the tech bill with rows generated from the restructure
        // bill's "toentryentity" rows, then prunes sequence rows that no new operation refers to.
        // Nothing happens when either bill is null.
        if (null != techBill && null != orderRestructureOrderBill) {
            // 获取工艺包的工序序列, 没有则新增主序列
            DynamicObjectCollection proentryentity = techBill.getDynamicObjectCollection("proentryentity");
            // A bill with no sequence rows gets a main sequence "1" sized by the bill's base
            // quantity and spanning its planned start and finish, so new operations whose parent
            // is "1" have a sequence; if none uses it, the pruning below removes it again.
            if (proentryentity.size() == 0) {
                DynamicObject newTechOprEntry = proentryentity.addNew();
                // 子序列分录
                newTechOprEntry.set("processseq", "1");
                newTechOprEntry.set("processseqname", ResManager.loadKDString("主序列", "OrderRestructureUtils_1", "bd-mpdm-business"));
                newTechOprEntry.set("processseqtype", "A");
                newTechOprEntry.set("processseqqty", techBill.getBigDecimal("baseqty"));
                newTechOprEntry.set("baseprocessseqqty", techBill.getBigDecimal("baseqty"));
                // 默认计划开始时间跟结束时间 使用 工艺包单据上的 计划开始时间跟结束时间
                newTechOprEntry.set("processplanbegintime", techBill.get("planstarttime"));
                newTechOprEntry.set("processplanendtime", techBill.get("planfinishtime"));
            }

            // The old operation rows are cleared before rebuilding, and anything nested under
            // those rows goes with them.
            DynamicObjectCollection techOprEntry = techBill.getDynamicObjectCollection("oprentryentity");
            // 原有工序分录进行删除
            techOprEntry.clear();

            DynamicObjectCollection toentryentity = orderRestructureOrderBill.getDynamicObjectCollection("toentryentity");
            // 记录新工序所属的序列, 未被使用的序列最终会被去掉
            List<String> oprparentList = new ArrayList<>(16);
            // Rows are handled in restructure order and each one becomes the next operation row.
            // Change type "B" uses the work-centre builder, "" or "C" the route builder. Any other
            // value, including null (StringUtils.equals("", null) is false), creates no operation
            // row.
            for (DynamicObject techToEntry : toentryentity) {
                // 拿到对应的类型进行比较插入对应的新工序
                String tochangetype = techToEntry.getString("tochangetype");
                if (StringUtils.equals("B", tochangetype)) {
                    // 插入调入的工序
                    // 新的工序的序号, 取原有上一个工序数量+1
                    int seq = techOprEntry.size();
                    DynamicObject newTechOprEntry = techOprEntry.addNew();
                    // seq was read before addNew, so incrementing gives the row's 1-based
                    // position: after the clear, the first row gets 1 and the third gets 3.
                    seq++;
                    newTechOprEntry.set("seq", seq);
                    // 设置新增的工序数据, 并填上对应的插入分录工序
                    restructTechToEntryEntity(techBill, newTechOprEntry, orderRestructureOrderBill, techToEntry, orderEntry,processRoute);
                    // The sequence named by the new row is recorded so the pruning step keeps it.
                    oprparentList.add(newTechOprEntry.getString("oprparent"));
                }
                if (StringUtils.equals("", tochangetype) || StringUtils.equals("C", tochangetype)) {
                    // 按工艺路线插入新工艺的工序
                    int seq = techOprEntry.size();
                    DynamicObject newTechOprEntry = techOprEntry.addNew();
                    seq++;
                    newTechOprEntry.set("seq", seq);
                    // The route builder also sets oprsourcetype before adding activities, which
                    // that activity step depends on.
                    restructTechToEntryByRoute(techBill, newTechOprEntry, orderRestructureOrderBill, techToEntry, orderEntry,processRoute);
                    oprparentList.add(newTechOprEntry.getString("oprparent"));
                }
            }
            // 没有工序引用的工序序列需要跟随删除, 逐个进行比较
            List<DynamicObject> newTechOprEntryList = new ArrayList<>(16);
            // Sequence rows to drop are collected first and removed after the loop, so the
            // collection is not changed while it is being iterated. Example: sequences "1" and "2"
            // with new operations only under "1" leave just "1". If no operation row was created
            // at all, every sequence row is removed.
            for (DynamicObject entryentity : proentryentity) {
                if (!oprparentList.contains(entryentity.getString("processseq"))) {
                    newTechOprEntryList.add(entryentity);
                }
            }
            if (!newTechOprEntryList.isEmpty()) {
                proentryentity.removeAll(newTechOprEntryList);
            }
        }
    }

    
    // 根据订单重组单据上的工序信息和工艺路线，生成对应的工艺包工序
    private static void restructTechToEntryByRoute(DynamicObject techBill, DynamicObject newTechOprEntry,
			DynamicObject orderRestructureOrderBill, DynamicObject techToEntry, DynamicObject orderEntry,
			DynamicObject processRouteObj) {
    	
    	 // 根据重整单配置生成
        newTechOprEntry.set("oprno", techToEntry.get("tooprno"));
        // Fills a new operation row from the restructure row's "to" fields. When the route has an
        // operation with the same parent sequence and operation number, its values are copied as
        // well. The method then recomputes quantities, sets the source type, adds route activities
        // and applies plan times and status defaults. repackageTechToEntryEntity uses it for
        // change type "" or "C".
        newTechOprEntry.set("oprparent", techToEntry.get("tooprparent"));
        newTechOprEntry.set("oprorg", techToEntry.get("toprocessorg"));
        newTechOprEntry.set("oprworkcenter", techToEntry.get("tooprworkcenter"));
        newTechOprEntry.set("oprworkshop", techToEntry.get("tooprworkshop"));
        newTechOprEntry.set("oproperation", techToEntry.get("tooproperation"));
        newTechOprEntry.set("oprdescription", techToEntry.get("tooprdescription"));
        newTechOprEntry.set("oprctrlstrategy", techToEntry.get("tooprctrlstrategy"));
        newTechOprEntry.set("machiningtype", techToEntry.get("tomachiningtype"));
        newTechOprEntry.set("oprunit", techToEntry.get("tooprunit"));
        // The head unit starts as the bill's base unit; a matching route operation overrides it
        // below.
        newTechOprEntry.set("headunit", techBill.get("baseunit"));

        //从工艺路线中找到对应工序
        DynamicObject entryObj=null;
        if(null!=processRouteObj) {
        	for(DynamicObject entry:processRouteObj.getDynamicObjectCollection("processentry")) {
        		// A route operation matches only when both its parent sequence and operation
        		// number equal the restructure row's; the first match ends the search.
        		if(entry.getString("parent").equals(techToEntry.getString("tooprparent"))&&entry.getString("operationno").equals(techToEntry.get("tooprno"))) {
        			entryObj=entry;
        			break;
        		}
        	}
        }
        
        // 找到对应工序时继承其参数, 否则使用默认值
        if(null!=entryObj)
        {
        	newTechOprEntry.set("upperratio", entryObj.getBigDecimal("upperratio"));
            newTechOprEntry.set("floorratio", entryObj.getBigDecimal("floorratio"));
            // Upper quantity is oprqty × (1 + upperratio/100), using the row's oprqty as it stands
            // before recalculateEntryQty. For example, ratio 10 and oprqty 200 give 0.1 and then
            // 220; the division keeps 10 decimal places, rounded half up.
            BigDecimal divide = entryObj.getBigDecimal("upperratio").divide(new BigDecimal("100"), 10, BigDecimal.ROUND_HALF_UP);
            newTechOprEntry.set("upperqty", divide.add(BigDecimal.ONE).multiply(newTechOprEntry.getBigDecimal("oprqty")));
            // Lower quantity is oprqty × (1 − floorratio/100); ratio 5 with oprqty 200 gives 0.95
            // × 200 = 190.
            BigDecimal decimal = entryObj.getBigDecimal("floorratio").divide(new BigDecimal("100"), 10, BigDecimal.ROUND_HALF_UP);
            newTechOprEntry.set("floorqty", BigDecimal.ONE.subtract(decimal).multiply(newTechOprEntry.getBigDecimal("oprqty")));
            newTechOprEntry.set("basebatchqty", entryObj.getBigDecimal("basebatchqty"));
            newTechOprEntry.set("headqty", entryObj.getBigDecimal("headqty"));
            newTechOprEntry.set("headunit", entryObj.getDynamicObject("headunit"));
            newTechOprEntry.set("operationqty", entryObj.getBigDecimal("operationqty"));
            // Purchase organisation is copied only when the machining type is "1002"; the other
            // purchasing, tax and price fields are copied regardless.
            if ("1002".equals(newTechOprEntry.getString("machiningtype"))) {
                newTechOprEntry.set("purchaseorg", entryObj.getDynamicObject("purchaseorg"));
            }
            newTechOprEntry.set("purchasegroup", entryObj.getDynamicObject("purchasegroup"));
            newTechOprEntry.set("purchaseperson", entryObj.getDynamicObject("purchaseperson"));
            newTechOprEntry.set("purchaser", entryObj.getDynamicObject("purchaser"));
            newTechOprEntry.set("supplier", entryObj.getDynamicObject("supplier"));
            newTechOprEntry.set("currencyfield", entryObj.getDynamicObject("currencyfield"));
            newTechOprEntry.set("taxrate", entryObj.getDynamicObject("taxrate"));
            newTechOprEntry.set("taxprice", entryObj.getString("taxprice"));
            newTechOprEntry.set("price", entryObj.getString("price"));
            newTechOprEntry.set("settlementunit", entryObj.getDynamicObject("settlementunit"));
            newTechOprEntry.set("settlementcoefficient", entryObj.getString("settlementcoefficient"));
            // Links the new row back to the route operation it was built from.
            newTechOprEntry.set("oprsourceentryid",entryObj.getPkValue());
            newTechOprEntry.set("ismilestoneprocess", entryObj.get("ismilestoneprocess"));
        }
        else
        {
        	// Without a matching route operation, the ratios are zero, so the upper and lower
        	// quantities equal oprqty. The batch, head and output quantities and the settlement
        	// coefficient default to 1, and the currency is set to the fixed id 1L.
        	newTechOprEntry.set("upperratio", BigDecimal.ZERO); // 上限比例
            newTechOprEntry.set("floorratio", BigDecimal.ZERO); // 下限比例
            newTechOprEntry.set("basebatchqty", BigDecimal.ONE); // 基准件单位数量
            newTechOprEntry.set("headqty", BigDecimal.ONE); // 基准批量
            newTechOprEntry.set("operationqty", BigDecimal.ONE); // 工序产出数量
            newTechOprEntry.set("settlementcoefficient", BigDecimal.ONE); //结算系数
            newTechOprEntry.set("currencyfield", 1L); //币种
            newTechOprEntry.set("upperqty", newTechOprEntry.getBigDecimal("oprqty")); //上限数量
            newTechOprEntry.set("floorqty", newTechOprEntry.getBigDecimal("oprqty")); //下限数量
        }
        
        // Called only after the ratio and batch fields above are in place, so the recalculation
        // works on the filled row together with the order entry.
        ManuftechCreateBillUtil.recalculateEntryQty(newTechOprEntry, orderEntry);

        // 默认标准工序
        String oprsourcetype = "";
        // The source type must be set before setActSubEntryValueByRoute, which adds route
        // activities only when it is "A". Since this method only receives "" or "C" from
        // repackageTechToEntryEntity, the value here becomes "A".
        String tochangetype = techToEntry.getString("tochangetype");
        if (StringUtils.equals("B", tochangetype)) {
            oprsourcetype = "B";
        }
        if (StringUtils.equals("", tochangetype) || StringUtils.equals("C", tochangetype)) {
            oprsourcetype = "A";
        }
        newTechOprEntry.set("oprsourcetype", oprsourcetype);

        //复制路线活动信息
        setActSubEntryValueByRoute(orderEntry, newTechOprEntry);

        // 默认计划开始时间跟结束时间 使用 生产订单单据上的 计划开始时间跟结束时间
        newTechOprEntry.set("oprplanbegintime", orderEntry.get("planbegintime"));
        // Plan times come from the order entry, overriding nothing set earlier in this method.
        newTechOprEntry.set("oprplanfinishtime", orderEntry.get("planendtime"));

        // A rebuilt operation starts with nothing split, status "A", and the collaborative and
        // invalid flags off.
        newTechOprEntry.set("oprtotalsplitqty", BigDecimal.ZERO);
        newTechOprEntry.set("oprtotalsplitbaseqty", BigDecimal.ZERO);
        newTechOprEntry.set("oprstatus", "A");
        newTechOprEntry.set("collaborative", false);
        newTechOprEntry.set("oprinvalid", false);
        newTechOprEntry.set("storagepoint", techToEntry.get("tostoragepoint"));
        newTechOprEntry.set("inspectiontype", techToEntry.get("toinspectiontype"));

        // 时间单位
        if (StringUtils.isBlank(newTechOprEntry.getString("oprtimeunit"))) {
            // The time units default to "A" only when blank, so a value already on the row is
            // kept.
            newTechOprEntry.set("oprtimeunit", "A");
        }
        if (StringUtils.isBlank(newTechOprEntry.getString("oproverlaptimeunit"))) {
            newTechOprEntry.set("oproverlaptimeunit", "A");
        }
	}
	// 根据工艺路线处理活动单元信息
    public static void setActSubEntryValueByRoute(DynamicObject orderEntryObj, DynamicObject newTechOprEntry) {
        // Adds activity sub-rows by copying the activities of the matching operation on the order
        // entry's own process route, not the tech bill's route. Nothing is added when the row's
        // source type is not "A", when no route operation matches on both number and parent
        // sequence, or when the match has no activities.
        if (null != newTechOprEntry) {
            DynamicObject processRoute = orderEntryObj.getDynamicObject("processroute");// 工艺路线
            //获取工艺路线中的信息

            String selectProperties = "id,processentry.operationno,actentryentity,actentryentity.activity,actentryentity.baseqty,actentryentity.standardformula,actentryentity.standardformula1,actentryentity.actresource,parent";
            // The route is reloaded from cache with only the operation and activity fields read
            // below; id 0L is passed when the order entry has no route.
            processRoute = BusinessDataServiceHelper.loadSingleFromCache((processRoute == null ? Long.valueOf(0L) : processRoute.getPkValue()), "pdm_route", selectProperties);

            // 查询到当前工序
            String oprNo = newTechOprEntry.getString("oprno");
            String oprparent = newTechOprEntry.getString("oprparent");
            String oprSourceType = newTechOprEntry.getString("oprsourcetype");

            DynamicObjectCollection processEntrys = processRoute.getDynamicObjectCollection("processentry");
            for (DynamicObject processEntry : processEntrys) {

                String operationNo = processEntry.getString("operationno");
                String parent = processEntry.getString("parent");
                DynamicObjectCollection acEntrys = processEntry.getDynamicObjectCollection("actentryentity");

                if (acEntrys.size() != 0) {
                    // Every route operation that matches contributes all of its activities, one
                    // sub-row per activity row.
                    if (oprNo.equals(operationNo) && oprparent.equals(parent) && "A".equals(oprSourceType)) {

                        for (int x = 0; x < acEntrys.size(); x++) {
                            DynamicObject acEntry = (DynamicObject) acEntrys.get(x);

                            DynamicObject newSubEntryObj = newTechOprEntry.getDynamicObjectCollection("actsubentryentity").addNew();
                            // setActsubentryentityByRoute fills the new sub-row, including plan
                            // times, and runs its formula.
                            setActsubentryentityByRoute(acEntry, newSubEntryObj, orderEntryObj);

                        }
                    }
                }
            }
        }
    }
	
    /**
     * 根据订单重整单重构工艺包工序, 并同步工序下的活动单元
     *
     * @param techBill                   工艺包单据
     * @param newTechOprEntry            新工艺包工序
     * @param orderRestructureOrderBill  重整单
     * @param techToEntry                重整单工序
     * @param orderEntry                 订单行
     * @param processRouteObj            工艺路线
     */
    private static void restructTechToEntryEntity(DynamicObject techBill, DynamicObject newTechOprEntry, DynamicObject orderRestructureOrderBill, DynamicObject techToEntry, DynamicObject orderEntry,DynamicObject processRouteObj) {
        // 根据重整单配置生成
        newTechOprEntry.set("oprno", techToEntry.get("tooprno"));
        // Fills a new operation row from the restructure row's "to" fields and from the matching
        // route operation, in the same way as restructTechToEntryByRoute. Here the activity
        // sub-rows come from the row's work centre, and the time units get no defaults.
        // repackageTechToEntryEntity uses it for change type "B".
        newTechOprEntry.set("oprparent", techToEntry.get("tooprparent"));
        newTechOprEntry.set("oprorg", techToEntry.get("toprocessorg"));
        newTechOprEntry.set("oprworkcenter", techToEntry.get("tooprworkcenter"));
        newTechOprEntry.set("oprworkshop", techToEntry.get("tooprworkshop"));
        newTechOprEntry.set("oproperation", techToEntry.get("tooproperation"));
        newTechOprEntry.set("oprdescription", techToEntry.get("tooprdescription"));
        newTechOprEntry.set("oprctrlstrategy", techToEntry.get("tooprctrlstrategy"));
        newTechOprEntry.set("machiningtype", techToEntry.get("tomachiningtype"));
        newTechOprEntry.set("oprunit", techToEntry.get("tooprunit"));
        newTechOprEntry.set("headunit", techBill.get("baseunit"));

        DynamicObject entryObj=null;
        if(null!=processRouteObj) {
        	for(DynamicObject entry:processRouteObj.getDynamicObjectCollection("processentry")) {
        		// The match requires the same parent sequence and operation number as the
        		// restructure row; the first match ends the search.
        		if(entry.getString("parent").equals(techToEntry.getString("tooprparent"))&&entry.getString("operationno").equals(techToEntry.get("tooprno"))) {
        			entryObj=entry;
        			break;
        		}
        	}
        }
        
        // 继承工艺路线上同工序数据
        if(null!=entryObj)
        {
        	newTechOprEntry.set("upperratio", entryObj.getBigDecimal("upperratio"));
            newTechOprEntry.set("floorratio", entryObj.getBigDecimal("floorratio"));
            // Same rule as the route builder: with ratio 10 and oprqty 200, the upper quantity is
            // 1.1 × 200 = 220.
            BigDecimal divide = entryObj.getBigDecimal("upperratio").divide(new BigDecimal("100"), 10, BigDecimal.ROUND_HALF_UP);
            newTechOprEntry.set("upperqty", divide.add(BigDecimal.ONE).multiply(newTechOprEntry.getBigDecimal("oprqty")));
            BigDecimal decimal = entryObj.getBigDecimal("floorratio").divide(new BigDecimal("100"), 10, BigDecimal.ROUND_HALF_UP);
            newTechOprEntry.set("floorqty", BigDecimal.ONE.subtract(decimal).multiply(newTechOprEntry.getBigDecimal("oprqty")));
            newTechOprEntry.set("basebatchqty", entryObj.getBigDecimal("basebatchqty"));
            newTechOprEntry.set("headqty", entryObj.getBigDecimal("headqty"));
            newTechOprEntry.set("headunit", entryObj.getDynamicObject("headunit"));
            newTechOprEntry.set("operationqty", entryObj.getBigDecimal("operationqty"));
            // As in the route builder, the purchase organisation is copied only for machining type
            // "1002".
            if ("1002".equals(newTechOprEntry.getString("machiningtype"))) {
                newTechOprEntry.set("purchaseorg", entryObj.getDynamicObject("purchaseorg"));
            }
            newTechOprEntry.set("purchasegroup", entryObj.getDynamicObject("purchasegroup"));
            newTechOprEntry.set("purchaseperson", entryObj.getDynamicObject("purchaseperson"));
            newTechOprEntry.set("purchaser", entryObj.getDynamicObject("purchaser"));
            newTechOprEntry.set("supplier", entryObj.getDynamicObject("supplier"));
            newTechOprEntry.set("currencyfield", entryObj.getDynamicObject("currencyfield"));
            newTechOprEntry.set("taxrate", entryObj.getDynamicObject("taxrate"));
            newTechOprEntry.set("taxprice", entryObj.getString("taxprice"));
            newTechOprEntry.set("price", entryObj.getString("price"));
            newTechOprEntry.set("settlementunit", entryObj.getDynamicObject("settlementunit"));
            newTechOprEntry.set("settlementcoefficient", entryObj.getString("settlementcoefficient"));
            newTechOprEntry.set("oprsourceentryid",entryObj.getPkValue());
            newTechOprEntry.set("ismilestoneprocess", entryObj.get("ismilestoneprocess"));
        }
        else
        {
        	// Without a route match, the same defaults apply: zero ratios, quantities and
        	// coefficient of 1, currency id 1L, and limits equal to oprqty.
        	newTechOprEntry.set("upperratio", BigDecimal.ZERO); // 上限比例
            newTechOprEntry.set("floorratio", BigDecimal.ZERO); // 下限比例
            newTechOprEntry.set("basebatchqty", BigDecimal.ONE); // 基准件单位数量
            newTechOprEntry.set("headqty", BigDecimal.ONE); // 基准批量
            newTechOprEntry.set("operationqty", BigDecimal.ONE); // 工序产出数量
            newTechOprEntry.set("settlementcoefficient", BigDecimal.ONE); //结算系数
            newTechOprEntry.set("currencyfield", 1L); //币种
            newTechOprEntry.set("upperqty", newTechOprEntry.getBigDecimal("oprqty")); //上限数量
            newTechOprEntry.set("floorqty", newTechOprEntry.getBigDecimal("oprqty")); //下限数量
        }

        // 根据数量联动计算
        ManuftechCreateBillUtil.recalculateEntryQty(newTechOprEntry, orderEntry);

        //把工作中心分录下的活动同步到工序信息活动单元上
        setActSubEntryEntityValue(orderEntry, newTechOprEntry);

        // 默认计划开始时间跟结束时间 使用 生产订单单据上的 计划开始时间跟结束时间
        newTechOprEntry.set("oprplanbegintime", orderEntry.get("planbegintime"));
        newTechOprEntry.set("oprplanfinishtime", orderEntry.get("planendtime"));

        newTechOprEntry.set("oprtotalsplitqty", BigDecimal.ZERO);
        newTechOprEntry.set("oprtotalsplitbaseqty", BigDecimal.ZERO);
        newTechOprEntry.set("oprstatus", "A");

        // 默认标准工序
        String oprsourcetype = "";
        // For the "B" rows this method receives, the source type becomes "B"; only "" maps to "A"
        // here, and any other value leaves it empty.
        String tochangetype = techToEntry.getString("tochangetype");
        if (StringUtils.equals("B", tochangetype)) {
            oprsourcetype = "B";
        }
        if (StringUtils.equals("", tochangetype)) {
            oprsourcetype = "A";
        }
        newTechOprEntry.set("oprsourcetype", oprsourcetype);
        newTechOprEntry.set("collaborative", false);
        newTechOprEntry.set("oprinvalid", false);
        newTechOprEntry.set("storagepoint", techToEntry.get("tostoragepoint"));
        newTechOprEntry.set("inspectiontype", techToEntry.get("toinspectiontype"));
    }
    // 根据工作中心处理活动单元信息
    public static void setActSubEntryEntityValue(DynamicObject orderEntryObj, DynamicObject newTechOprEntry) {
        // Builds activity sub-rows from the work centre on the operation row. Each activity row
        // with a non-null activity yields one sub-row when the centre has no resources, or else
        // one per resource carrying that resource. For example, 2 activities and 3 resources give
        // 6 sub-rows, while an activity row with no "processnumber" gives none.
        if (null != newTechOprEntry) {
            DynamicObject workCenter = newTechOprEntry.getDynamicObject("oprworkcenter");// 工作中心
            String selectProperties = "id,entryresouce,entryresouce.resource,processactivetable,processactivetable.processnumber,processactivetable.processqty,processactivetable.activeformula,processactivetable.reportformula,processactivetable.processunit";
            // The work centre is reloaded from cache with only the resource and activity fields
            // read below; id 0L is used when the row has no work centre.
            workCenter = BusinessDataServiceHelper.loadSingleFromCache((workCenter == null ? Long.valueOf(0L) : workCenter.getPkValue()), "mpdm_workcentre", selectProperties);

            DynamicObjectCollection reEntrys = workCenter.getDynamicObjectCollection("entryresouce");
            DynamicObjectCollection acEntrys = workCenter.getDynamicObjectCollection("processactivetable");

            // With no activity rows, the operation gets no sub-rows, whatever resources exist.
            if (acEntrys.size() != 0) {
                for (int x = 0; x < acEntrys.size(); x++) {
                    DynamicObject acEntry = (DynamicObject) acEntrys.get(x);
                    if (null != acEntry.getDynamicObject("processnumber")) { // 当活动不为空时，才生成活动单元
                        if (reEntrys.size() == 0) {
                            DynamicObject newSubEntryObj = newTechOprEntry.getDynamicObjectCollection("actsubentryentity").addNew();
                            setActsubentryentity(acEntry, newSubEntryObj, orderEntryObj);
                        } else {
                            // 工作中心的每个资源各生成一个活动单元
                            for (int y = 0; y < reEntrys.size(); y++) {
                                DynamicObject reEntry = (DynamicObject) reEntrys.get(y);
                                DynamicObject newSubEntryObj = newTechOprEntry.getDynamicObjectCollection("actsubentryentity").addNew();
                                setActsubentryentity(acEntry, newSubEntryObj, orderEntryObj);
                                // The resource is set after setActsubentryentity, which does not
                                // set "actresources" itself.
                                newSubEntryObj.set("actresources", reEntry.get("resource"));
                            }
                        }
                    }
                }
            }
        }
    }

    
    /**通过加工路线中的信息处理*/
    public static void setActsubentryentityByRoute(DynamicObject acEntry, DynamicObject newSubEntryObj, DynamicObject orderEntryObj) {
        // Fills a sub-row from a route activity row. Stage and unit come from the referenced
        // activity object; quantity, both formulas and the resource come from the route row, and
        // plan times from the order entry. The activity reference is read directly, so it must be
        // non-null. runFormula runs last so it sees all these values.
        newSubEntryObj.set("processstage", acEntry.getDynamicObject("activity").get("processstage"));
        newSubEntryObj.set("actactivity", acEntry.get("activity"));
        newSubEntryObj.set("actqty", acEntry.get("baseqty"));
        newSubEntryObj.set("actunit", acEntry.getDynamicObject("activity").get("unit"));
        newSubEntryObj.set("actstandardformula", acEntry.get("standardformula"));
        newSubEntryObj.set("actstandardformula1", acEntry.get("standardformula1"));
        newSubEntryObj.set("actresources", acEntry.get("actresource"));

        // 默认计划开始时间跟结束时间 使用 生产订单单据上的 计划开始时间跟结束时间
        newSubEntryObj.set("actplanbegintime", orderEntryObj.get("planbegintime"));
        // The finish time comes from the order entry's "planendtime", matching the operation row's
        // own plan finish.
        newSubEntryObj.set("actplanfinishtime", orderEntryObj.get("planendtime"));
        //运行公式
        ManuftechCreateBillUtil.runFormula(newSubEntryObj, "sfc_manftech");
    }

    // 通过工作中心活动信息处理活动单元
    public static void setActsubentryentity(DynamicObject acEntry, DynamicObject newSubEntryObj, DynamicObject orderEntryObj) {
        // Fills a sub-row from a work-centre activity row. The caller guarantees "processnumber"
        // is non-null, and the caller also sets the resource. The formula runs after the plan
        // times are set.
        newSubEntryObj.set("processstage", acEntry.getDynamicObject("processnumber").get("processstage"));
        newSubEntryObj.set("actactivity", acEntry.get("processnumber"));
        newSubEntryObj.set("actqty", acEntry.get("processqty"));
        newSubEntryObj.set("actunit", acEntry.get("processunit"));
        newSubEntryObj.set("actstandardformula", acEntry.get("activeformula"));
        newSubEntryObj.set("actstandardformula1", acEntry.get("reportformula"));

        // 默认计划开始时间跟结束时间 使用 生产订单单据上的 计划开始时间跟结束时间
        newSubEntryObj.set("actplanbegintime", orderEntryObj.get("planbegintime"));
        newSubEntryObj.set("actplanfinishtime", orderEntryObj.get("planendtime"));
        //运行公式
        ManuftechCreateBillUtil.runFormula(newSubEntryObj, "sfc_manftech");
    }
    
    /**
     * 从orderBills中匹配出来订单单据行
     *
     * @param srcOrderEntryId 订单行id
     * @param orderBills      订单单据
     * @return 匹配出来的订单单据行
     */

    private static DynamicObject matchOrderEntry(Long srcOrderEntryId, List<DynamicObject> orderBills) {
        // Scans the tree entries of every order bill and returns the entry whose primary key
        // equals the given id, or null. break leaves only the inner loop, so later bills are still
        // scanned, and a later match would replace an earlier one.
        DynamicObject result = null;
        for (DynamicObject orderBill : orderBills) {
            DynamicObjectCollection orderEntrys = orderBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject orderEntry : orderEntrys) {
                if (srcOrderEntryId.equals(orderEntry.getPkValue())) {
                    result = orderEntry;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 从orderRestructureOrderBills中匹配出来订单重组单据
     *
     * @param restructIdInOrderEntry     订单行上记录的重组单据id
     * @param orderRestructureOrderBills 订单重组单据
     * @return 匹配出来的orderRestructureOrderBill
     */

    private static DynamicObject matchorderRestructureOrderBillByPAorderEntryId(Long restructIdInOrderEntry, List<DynamicObject> orderRestructureOrderBills) {
        // Returns the first restructure bill whose id equals the given id, or null when none does;
        // Long.equals returns false for a null argument, so a null id matches nothing.
        DynamicObject result = null;
        for (DynamicObject orderRestructureOrderBill : orderRestructureOrderBills) {
            Long restructBillId = orderRestructureOrderBill.getLong("id");
            if (restructBillId.equals(restructIdInOrderEntry)) {
                result = orderRestructureOrderBill;
                break;
            }
        }
        return result;
    }
}
