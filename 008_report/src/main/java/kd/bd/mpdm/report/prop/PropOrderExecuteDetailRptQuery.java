/*
 * Builds the production order execution detail report as a kd.bos.algo DataSet pipeline over
 * prop_mftorder entries. query drives it. appendFilter turns the report filter into QFilters for
 * the order query. getErrorDateData adds date deviations and an in-warehouse status, which
 * appendInWarehouseStatusFilter then filters on. getOtherBillNo, getSourceBillNo and
 * getSaleOrderData resolve each entry's upstream sales order, following a planned order to its
 * demand bill. Three sets created in query are filled and read across these calls, so they must
 * run in that order before getInBillData and calQty attach finished-goods inbound quantities per
 * quality status.
 */
package kd.bd.mpdm.report.prop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.utils.ReportUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产定单执行明细表插件类
 *
 */
public class PropOrderExecuteDetailRptQuery extends AbstractReportListDataPlugin {

    // 实体标识
    public static final String MPDM_PROPORDEREXEC = "mpdm_proporderexec";

    /**
     * Entry point called with the report parameters; returns one row per production order entry
     * that passes the filters, with sales order columns and inbound quantities joined on. Steps
     * follow data dependency: the source-bill sets must be filled before the sale and inbound
     * queries read them.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object obj) throws Throwable {
        // 用户查询UI参数集合
        FilterInfo filter = queryParam.getFilter();
        // Every QFilter in this list goes into the single order query, so these restrictions cut
        // rows before any join or derived column is computed.
        List<QFilter> qfList = appendFilter();
        // 字段集合
        String selectFields = getSelectFields();
        DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "prop_mftorder", selectFields, qfList.toArray(new QFilter[0]), null);
        queryDataSet=ReportUtils.fieldTypeIntToString(queryDataSet,new String[]{"e_orderrow"});
        queryDataSet = ReportUtils.joinAuxProperty(queryDataSet,"e_auxproperty","e_auxproperty2");
        // 计算工期偏差和完成偏差
        StringBuilder sql = getErrorDateData(queryDataSet);
        // 入仓状态
        DataSet selectDataSet = appendInWarehouseStatusFilter(queryDataSet.select(sql.toString()));

        // 计划单据编号集合
        Set<String> planBillNoSet = new HashSet<>(16);
        // 销售单据编号集合
        Set<String> saleBillNoSet = new HashSet<>(16);
        // 明细id集合
        Set<Long> orderEntrySet = new HashSet<>(16);
        // A copy is passed because getOtherBillNo iterates its input, while selectDataSet itself
        // is still needed for the join below; this call fills all three sets.
        DataSet billNoDataSet = getOtherBillNo(selectDataSet.copy(), planBillNoSet, saleBillNoSet, orderEntrySet);
        // 查询来源单据编号
        DataSet resourceDataSet = getSourceBillNo(planBillNoSet, saleBillNoSet, billNoDataSet);
        // Makes e_sourceentryseq comparable with the sale order seq, which arr casts to STRING, so
        // the three-key join in getSaleOrderData compares text with text.
        resourceDataSet=ReportUtils.fieldTypeIntToString(resourceDataSet,new String[]{"e_sourceentryseq"});
        // 获取上游销售订单信息
        DataSet saleDataSet = getSaleOrderData(saleBillNoSet, resourceDataSet);
        // The left join on entry id keeps entries whose source is neither a sales order nor a
        // planned order; their sale columns stay empty.
        DataSet orderDataSet = selectDataSet.leftJoin(saleDataSet).on("entryid", "e_entryid")
                .select(selectDataSet.getRowMeta().getFieldNames(), saleDataSet.getRowMeta().getFieldNames()).finish();
        // 获取成品入库单
        DataSet inBillDataSet = getInBillData("prop_mftorder",orderEntrySet);
        // 计算入库时的各种数量
        DataSet returnDataSet = calQty(orderDataSet, inBillDataSet);
        // A sort given in the query parameters is applied before the funnel filter and again after
        // it.
        if (this.getQueryParam().getSortInfo() != null) {
            returnDataSet = returnDataSet.orderBy(new String[]{this.getQueryParam().getSortInfo()});
        }
        // 条件数据对照表过滤
        returnDataSet = ReportUtils.funnelFilter(returnDataSet, filter,MPDM_PROPORDEREXEC);
        String sort = queryParam.getSortInfo();
        // Without an explicit sort, rows are ordered by order number, then row number, then
        // material number.
        if (StringUtils.isEmpty(sort)) {
            returnDataSet = returnDataSet.orderBy(new String[]{"e_order", "e_orderrow", "e_materialnum"});
        } else {
            returnDataSet = returnDataSet.orderBy(new String[]{sort});
        }
        return returnDataSet;
    }

    /**
     * Appends the auxiliary-unit inbound quantities for quality status A, B and D as three
     * columns, then derives totals. inBillDataSet is grouped by entry and status, so each status
     * slice has at most one row per entry and the left joins never duplicate order rows.
     */
    protected DataSet calQty(DataSet saleDataSet, DataSet inBillDataSet) {
        // The first two slices read from copies so that the third can consume inBillDataSet
        // itself.
        DataSet auxquainwaqty = inBillDataSet.copy().select("manuentryid,qualitystatus,qtyunit2nd e_auxquainwaqty").where("qualitystatus = 'A'");
        DataSet auxunquainwaqty = inBillDataSet.copy().select("manuentryid,qualitystatus,qtyunit2nd e_auxunquainwaqty").where("qualitystatus = 'B'");
        DataSet auxscrinwaqty = inBillDataSet.select("manuentryid,qualitystatus,qtyunit2nd e_auxscrinwaqty").where("qualitystatus = 'D'");
        saleDataSet = saleDataSet.leftJoin(auxquainwaqty).on("entryid", "manuentryid")
                .select(saleDataSet.getRowMeta().getFieldNames(),new String[]{"e_auxquainwaqty"}).finish();
        saleDataSet = saleDataSet.leftJoin(auxunquainwaqty).on("entryid", "manuentryid")
                .select(saleDataSet.getRowMeta().getFieldNames(),new String[]{"e_auxunquainwaqty"}).finish();
        saleDataSet = saleDataSet.leftJoin(auxscrinwaqty).on("entryid", "manuentryid")
                .select(saleDataSet.getRowMeta().getFieldNames(),new String[]{"e_auxscrinwaqty"}).finish();
        // Arrays.toString yields a bracketed comma list; the brackets are cut so the current
        // columns are repeated in the select ahead of the new expressions, relying on each field's
        // string form being a usable column expression.
        String fields = Arrays.toString(saleDataSet.getRowMeta().getFields());
        // An entry with no inbound row for a status gets no value from that left join, which is
        // why each term passes through ReportUtils.nvlZero. Example: A 5, B 2, no D gives
        // e_auxtotalqty 7; with e_auxptyqty 10, e_auxuntotalqty is 3. e_untotalqty instead uses
        // the base-unit order columns.
        saleDataSet = saleDataSet.select(fields.substring(1, fields.length() - 1) + ",(" + ReportUtils.nvlZero("e_auxquainwaqty") + "+" + ReportUtils.nvlZero("e_auxunquainwaqty") + "+" + ReportUtils.nvlZero("e_auxscrinwaqty") + ") e_auxtotalqty"
                //累计未入库数量
                + ",(e_orderqty - e_totalqty) e_untotalqty"
                //辅助累计未入库数量
                + ",(e_auxptyqty - " + ReportUtils.nvlZero("e_auxquainwaqty") + "-" + ReportUtils.nvlZero("e_auxunquainwaqty") + "-" + ReportUtils.nvlZero("e_auxscrinwaqty") + ") e_auxuntotalqty");
        return saleDataSet;
    }

    /**
     * 获取成品入库单信息
     *
     * @param orderBillType 订单单据类型
     * @param orderEntrySet 订单分录id集合
     * @return 按分录和质量状态汇总的入库数量
     */
    protected DataSet getInBillData(String orderBillType, Set<Long> orderEntrySet) {
        // 获取关联的入库单
        QFilter qFilter = new QFilter("billentry.manuentryid", "in", orderEntrySet);
        // Only the three statuses that calQty turns into columns are fetched.
        qFilter.and(new QFilter("billentry.qualitystatus", "in", new String[]{"A", "B", "D"}));
        // Inbound entries are limited to product type C and production domain A, alongside the
        // product type C restriction that appendFilter puts on the order entries.
        qFilter.and(new QFilter("billentry.producttype", "=", "C"));
        qFilter.and(new QFilter("productiondomain", "=", "A"));
        DataSet inBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_mdc_mftmanuinbill",
                "billentry.manuentryid manuentryid,billentry.qualitystatus qualitystatus,billentry.qtyunit2nd qtyunit2nd", new QFilter[]{qFilter}, null);
        // Summing per entry and status merges several inbound bills into one quantity per status.
        // Example: two status A bills of 3 and 4 for the same entry give one row with 7.
        GroupbyDataSet groupBy = inBillDataSet.groupBy(new String[]{"manuentryid", "qualitystatus"});
        inBillDataSet = groupBy.sum("qtyunit2nd").finish();
        return inBillDataSet;
    }

    /**
     * 查询销售订单信息
     */
    private DataSet getSaleOrderData(Set<String> saleBillNoSet, DataSet resourceDataSet) {
        // 查询销售订单的信息
        DataSet saleDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "sm_salorder", getSaleOrderFields(),
                new QFilter[]{new QFilter("billno", "in", saleBillNoSet)}, null);
        // Sale rows are narrowed to arr's columns and joined on three keys. billname is the
        // literal 'sm_salorder', so only entries whose possibly rewritten source type is a sales
        // order can match, and they also need the same bill number and entry sequence.
        JoinDataSet joinDataSet = resourceDataSet.leftJoin(saleDataSet.select(getSaleArray()))
                .on("e_sourcebilltype", "billname").on("e_sourcebillnumber", "billno").on("e_sourceentryseq", "seq");
        resourceDataSet = joinDataSet.select(resourceDataSet.getRowMeta().getFieldNames(),
                saleDataSet.getRowMeta().getFieldNames()).finish();
        return resourceDataSet;
    }

    /**
     * 查询来源单据编号，来源为计划订单时取计划订单的需求销售订单
     */
    private DataSet getSourceBillNo(Set<String> planBillNoSet, Set<String> saleBillNoSet, DataSet billNoDataSet) {
        // 查询计划订单的需求单据，用于获取销售订单
        StringBuilder sql = new StringBuilder();
        // Looks up the planned orders collected by getOtherBillNo for their demand bill and demand
        // row.
        DataSet planDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_planorder",
                "billno,demandbill,demandseq", new QFilter[]{new QFilter("billno", "in", planBillNoSet)}, null);
        DataSet copy = planDataSet.copy();
        // Iterates a copy so planDataSet stays usable for the join; each demand bill goes into
        // saleBillNoSet, so getSaleOrderData also fetches sales orders reached through a planned
        // order.
        for (Row row : copy) {
            saleBillNoSet.add(row.getString("demandbill"));
        }
        // The join matches on bill number alone; the case expressions below read the plan columns
        // only when the source type is mrp_planorder, so other rows ignore them.
        DataSet finish = billNoDataSet.leftJoin(planDataSet).on("e_sourcebillnumber", "billno").select(
                new String[]{"e_entryid", "e_sourcebilltype", "e_sourcebillnumber", "e_sourceentryseq", "demandbill", "demandseq"}).
                finish();
        sql.append("e_entryid,");
        // Example: an entry sourced from planned order P1 whose demand bill is S9 row 3 becomes
        // type sm_salorder, number S9, sequence '3', e_planorder P1. Any other entry keeps its own
        // source values and gets an empty e_planorder.
        sql.append("(case when e_sourcebilltype = 'mrp_planorder' then 'sm_salorder' else e_sourcebilltype end) e_sourcebilltype,");
        sql.append("(case when e_sourcebilltype = 'mrp_planorder' then demandbill else e_sourcebillnumber end ) e_sourcebillnumber,");
        // A demand sequence of 0 becomes an empty string rather than '0'.
        sql.append("(case when e_sourcebilltype = 'mrp_planorder' then (case when demandseq = 0 then '' else cast(demandseq as STRING) end)" +
                " else e_sourceentryseq end ) e_sourceentryseq,");
        sql.append("(case when e_sourcebilltype = 'mrp_planorder' then e_sourcebillnumber else '' end ) e_planorder");
        // The output keeps the e_ column names that getSaleOrderData joins on and that query later
        // joins by e_entryid.
        DataSet select = finish.select(sql.toString());
        return select;
    }

    /**
     * 获取来源单据信息，并收集分录id和来源单据编号
     */
    private DataSet getOtherBillNo(DataSet dataSet, Set<String> planBillNoSet, Set<String> saleBillNoSet, Set<Long> orderEntrySet) {
        // The e_ names keep these columns apart from the order's own entryid and source columns
        // when the result is joined back onto the order rows.
        DataSet billNoDataSet = dataSet.select(
                "entryid e_entryid,sourcebilltype e_sourcebilltype,sourcebillnumber e_sourcebillnumber,sourceentryseq e_sourceentryseq");
        DataSet copy = billNoDataSet.copy();
        for (Row row : copy) {
            // Every entry id is collected whatever its source type, for the inbound-bill query.
            orderEntrySet.add(row.getLong("e_entryid"));
            String billType = row.getString("e_sourcebilltype");
            // 根据上游类型进行标记，用于记录上游为销售订单的销售订单编号和上游为计划订单的计划订单编号
            if ("mrp_planorder".equals(billType)) {
                // A planned order number goes only to planBillNoSet; its sales order is reached
                // later through the plan's demand bill.
                planBillNoSet.add(row.getString("e_sourcebillnumber"));
                continue;
            }
            // Source types other than these two add nothing beyond the entry id.
            if ("sm_salorder".equals(billType)) {
                saleBillNoSet.add(row.getString("e_sourcebillnumber"));
            }
        }
        // Returns the full projection rather than the iterated copy, so getSourceBillNo can still
        // join it.
        return billNoDataSet;
    }

    /**
     * Columns taken from the sale order query for the join. Each alias must exist in
     * getSaleOrderFields, and seq is cast to STRING to compare with e_sourceentryseq. Subclasses
     * can supply another list through getSaleArray.
     */
    static protected String[] arr = new String[]{"billname", "billno", "e_customer", "e_address", "e_receiveaddress",
            "cast(seq as STRING) seq", "e_deliverydate", "e_saleremark"};

    protected String[] getSaleArray(){
        return arr;
    }
    /**
     * 查询销售订单的字段
     */
    protected String getSaleOrderFields(){
        // These aliases are what arr and the join in getSaleOrderData refer to; billname is a
        // literal so every row carries the type used as a join key.
        StringBuilder sql = new StringBuilder();
        sql.append("'sm_salorder' billname,");
        sql.append("billno billno,");
        sql.append("customer e_customer,");
        sql.append("address e_address,");
        sql.append("receiveaddress e_receiveaddress,");
        sql.append("billentry.seq seq,");
        sql.append("billentry.deliverydate e_deliverydate,");
        sql.append("billentry.remark e_saleremark");
        return sql.toString();
    }

    /**
     * Returns a select list of all existing columns plus three derived ones, so applying it keeps
     * every column.
     */
    private StringBuilder getErrorDateData(DataSet queryDataSet) {
        String fields = Arrays.toString(queryDataSet.getRowMeta().getFields());
        StringBuilder sql = new StringBuilder();
        // Cuts the brackets from the Arrays.toString output to leave the comma list of current
        // columns.
        sql.append(fields.substring(1, fields.length() - 1));
        // Converting to text and back with the day pattern drops the time of day, so the D
        // difference counts calendar days: a planned start late on one day and an actual start
        // early two days later differ by 2.
        sql.append(",DATEDIF(TO_DATE(TO_CHAR(e_planstarttime,'yyyy-MM-dd'),'yyyy-MM-dd')");
        // An entry with no start time is measured against now, so its deviation keeps growing
        // until a start is recorded.
        sql.append(",TO_DATE(TO_CHAR(case when e_startworktime is null then cast(now() as Timestamp)");
        sql.append(" else e_startworktime end,'yyyy-MM-dd'),'yyyy-MM-dd'),D) e_starterrortime");
        sql.append(",DATEDIF(TO_DATE(TO_CHAR(e_planfinishtime,'yyyy-MM-dd'),'yyyy-MM-dd')");
        // An unfinished entry is likewise measured against now.
        sql.append(",TO_DATE(TO_CHAR(case when e_finishtime is null then cast(now() as Timestamp)");
        sql.append(" else e_finishtime end,'yyyy-MM-dd'),'yyyy-MM-dd'),D) e_finisherrortime");
        // C when the inbound total reaches the ordered base quantity, B when partly received,
        // otherwise A. Example with e_orderqty 100: e_totalqty 100 or 120 gives C, 40 gives B, 0
        // gives A.
        sql.append(",(case when e_totalqty >= e_orderqty then 'C' when");
        sql.append(" e_totalqty > 0 and e_totalqty < e_orderqty then 'B' else 'A' end)  inwarehousestatus");
        return sql;
    }

    /**
     * Column list for the prop_mftorder query; the aliases are the names that the later steps, the
     * sort and the funnel filter refer to.
     */
    protected String getSelectFields() {
        StringBuilder sql = new StringBuilder();
        //组织
        sql.append("org e_org,");
        sql.append("org.name e_orgname,");
        //生产部门
        sql.append("treeentryentity.producedept e_producedept,");
        sql.append("treeentryentity.producedept.name e_producedeptname,");
        // 物料
        sql.append("treeentryentity.materielmasterid e_material,");
        sql.append("treeentryentity.materielmasterid.number e_materialnum,");
        sql.append("treeentryentity.materielmasterid.name e_materialtoname,");
        sql.append("treeentryentity.materielmasterid.modelnum e_materialtomodel,");
        sql.append("treeentryentity.materielmasterid.length lengthmaterial,");
        sql.append("treeentryentity.materielmasterid.width widthmaterial,");
        //产品线
        sql.append("treeentryentity.productline productline,");
        sql.append("treeentryentity.productline.name productlinename,");
        //单位
        sql.append("treeentryentity.unit e_unit,");
        sql.append("treeentryentity.unit.name e_unitname,");
        sql.append("treeentryentity.baseunit e_baseunit,");
        sql.append("treeentryentity.baseunit.name e_baseunitname,");
        sql.append("treeentryentity.auxptyunit e_auxptyunit,");
        sql.append("treeentryentity.auxptyunit.name e_auxptyunitname,");
        //多属性
        sql.append("treeentryentity.auxproperty e_auxproperty,");
        //生产订单
        sql.append("billno e_order,");
        sql.append("treeentryentity.seq e_orderrow,");//行号
        sql.append("treeentryentity.qty e_qty,");//数量
        sql.append("treeentryentity.reportqty e_reportqty,");//累计报工数量
        //未报工数量
        sql.append("treeentryentity.qty - treeentryentity.reportqty e_unreportqty,");
        //完工率
        sql.append("treeentryentity.reportqty/treeentryentity.qty*100 e_finishrate,");
        //证实领料状态
        sql.append("treeentryentity.pickstatus e_pickstatus,");
        //基本单位数量，辅助单位数量
        sql.append("treeentryentity.baseqty e_orderqty,");
        sql.append("treeentryentity.auxptyqty e_auxptyqty,");
        //累计合格入库数量
        sql.append("treeentryentity.quainwaqty e_quainwaqty,");
        //累计不合格入库数量
        sql.append("treeentryentity.unquainwaqty e_unquainwaqty,");
        //累计报废入库数量
        sql.append("treeentryentity.scrinwaqty e_scrinwaqty,");
        //累计入库数量
        sql.append("treeentryentity.quainwaqty + treeentryentity.unquainwaqty + treeentryentity.scrinwaqty e_totalqty,");
        //入库率
        sql.append("(treeentryentity.quainwaqty + treeentryentity.unquainwaqty + treeentryentity.scrinwaqty)/treeentryentity.baseqty*100 e_conversionrate");
        //计划开始时间
        sql.append(",treeentryentity.planbegintime e_planstarttime");
        //开工时间
        sql.append(",treeentryentity.startworktime e_startworktime");
        //计划完工时间
        sql.append(",treeentryentity.planendtime e_planfinishtime");
        //完工时间
        sql.append(",treeentryentity.endworktime e_finishtime");
        //业务类型
        sql.append(",transactiontype.transactiontype e_biztype");
        sql.append(",transactiontype.transactiontype.name e_biztypename");
        //交易类型
        sql.append(",transactiontype e_transactproduct");
        sql.append(",transactiontype.name e_transactproductname");
        //单据状态
        sql.append(",billstatus e_billstatus");
        //业务状态
        sql.append(",treeentryentity.bizstatus e_bizstatus");
        //计划状态
        sql.append(",treeentryentity.planstatus e_planstatus");
        //任务状态
        sql.append(",treeentryentity.taskstatus e_taskstatus");
        //创建人
        sql.append(",creator e_creator");
        sql.append(",creator.name e_creatorname");
        //创建时间
        sql.append(",createtime e_createtime");
        //修改人
        sql.append(",modifier e_modifier");
        sql.append(",modifier.name e_modifiername");
        //修改时间
        sql.append(",modifytime e_modifytime");
        //审核人
        sql.append(",auditor e_auditor");
        sql.append(",auditor.name e_auditorname");
        //审核时间
        sql.append(",auditdate e_auditdate");
        //备注
        sql.append(",remark e_orderremark");
        //上游单据类型
        sql.append(",treeentryentity.sourcebilltype sourcebilltype");
        sql.append(",treeentryentity.sourcebillnumber sourcebillnumber");
        sql.append(",treeentryentity.sourceentryseq sourceentryseq");
        sql.append(",treeentryentity.id entryid");
        return sql.toString();
    }

    /**
     * 过滤条件
     */
    protected List<QFilter> appendFilter() {
        //左边表的的数据过滤
        FilterInfo filter = this.getQueryParam().getFilter();
        // 过滤条件
        List<QFilter> qfList = new ArrayList<QFilter>();
        //生产订单的分录为C
        qfList.add(new QFilter("treeentryentity.producttype", "=", "C"));
        // Each appender adds zero or more QFilters. The org, start-time and status appenders add
        // theirs unconditionally and read their values without a null check, so those values must
        // be present in the filter.
        appendOrgFilter(filter, qfList);
        appendBiztypeFilter(filter, qfList);
        appendProductTypeFilter(filter, qfList);
        appendSupplierFilter(filter, qfList);
        appendOrderFilter(filter, qfList);
        //开始时间和结束时间
        appendStartTimeFilter(filter, qfList);
        //完工时间
        appendFinishTimeFilter(filter, qfList);
        appendProductDeptFilter(filter, qfList);
        appendMaterialFilter(filter, qfList);
        appendTaskStatusFilter(filter, qfList);
        appendPlanStatusFilter(filter, qfList);
        appendBizStatusFilter(filter, qfList);
        //单据状态
        appendBillStatusFilter(filter, qfList);
        appendPickStatusFilter(filter, qfList);
        //产品线
        appendProductlineFilter(filter, qfList);
        return qfList;
    }
    // 产品线
    private void appendProductlineFilter(FilterInfo filter, List<QFilter> qfList) {
		// A non-null collection always adds an in filter, even when no product line is selected.
		DynamicObjectCollection productlines = filter.getDynamicObjectCollection("head_productline");
		if (productlines != null) {
			List<Object> ids = (List<Object>) productlines.stream().map(DataEntityBase::getPkValue)
					.collect(Collectors.toList());
			qfList.add(new QFilter("treeentryentity.productline", "in", ids));
		}
	}

    /**
     * Requires an org to be selected; only that single org is queried.
     */
    private void appendOrgFilter(FilterInfo filter, List<QFilter> qfList) {
        // 组织
        qfList.add(new QFilter("org", "=", filter.getDynamicObject("org").getPkValue()));
    }

    /**
     * 业务类型
     */
    private void appendBiztypeFilter(FilterInfo filter, List<QFilter> qfList) {
        // Business type is matched against the type referenced by the order's transaction type,
        // while appendProductTypeFilter matches the transaction type itself.
        if (filter.getDynamicObjectCollection("biztype") != null) {
            Set<Object> idSet = new HashSet<>(filter.getDynamicObjectCollection("biztype").size());
            filter.getDynamicObjectCollection("biztype").forEach(obj -> idSet.add(obj.getPkValue()));
            qfList.add(new QFilter("transactiontype.transactiontype", "in", idSet));
        }
    }

    /**
     * 交易类型
     */
    private void appendProductTypeFilter(FilterInfo filter, List<QFilter> qfList) {
        if (filter.getDynamicObjectCollection("transactproduct") != null) {
            Set<Object> idSet = new HashSet<>(filter.getDynamicObjectCollection("transactproduct").size());
            filter.getDynamicObjectCollection("transactproduct").forEach(obj -> idSet.add(obj.getPkValue()));
            qfList.add(new QFilter("transactiontype", "in", idSet));
        }
    }

    /**
     * 执行供应商
     */
    private void appendSupplierFilter(FilterInfo filter, List<QFilter> qfList) {
        if (filter.getDynamicObjectCollection("supplier") != null) {
            Set<Object> idSet = new HashSet<>(filter.getDynamicObjectCollection("supplier").size());
            filter.getDynamicObjectCollection("supplier").forEach(obj -> idSet.add(obj.getPkValue()));
            qfList.add(new QFilter("treeentryentity.supplier", "in", idSet));
        }
    }

    /**
     * 生产订单
     */
    private void appendOrderFilter(FilterInfo filter, List<QFilter> qfList) {
        // Each bound is optional; billno is compared as text, so the two bounds form an
        // alphabetical range.
        if (filter.getString("order") != null && !"".equals(filter.getString("order"))) {
            qfList.add(new QFilter("billno", ">=", filter.getString("order")));
        }
        if (filter.getString("orderto") != null && !"".equals(filter.getString("orderto"))) {
            qfList.add(new QFilter("billno", "<=", filter.getString("orderto")));
        }
    }

    /**
     * 开始时间
     */
    private void appendStartTimeFilter(FilterInfo filter, List<QFilter> qfList) {
        // Both dates are read without a null check, so this range is always applied and both must
        // be set.
        Date beginDate = filter.getDate("begintime");
        Date endDate = filter.getDate("endtime");
        //开始时间为时间区间
        Calendar cal = Calendar.getInstance();
        //起始日期
        cal.setTime(beginDate);
        // Time fields are cleared so the lower bound is midnight of the begin day.
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        qfList.add(new QFilter("treeentryentity.planbegintime", ">=", cal.getTime()));
        //结束日期
        cal.setTime(endDate);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Moving to midnight of the next day and using '<' includes the whole end day. Example:
        // begin day 1, end day 5 at 15:30 gives planbegintime from day 1 00:00 up to but not
        // including day 6 00:00.
        cal.add(Calendar.DAY_OF_MONTH, 1); //结束时间之后的日期
        qfList.add(new QFilter("treeentryentity.planbegintime", "<", cal.getTime()));
    }

    /**
     * 完工时间
     */
    private void appendFinishTimeFilter(FilterInfo filter, List<QFilter> qfList) {
        // Applied only when both dates are set; the range tests planned finish time planendtime,
        // with the same whole-day bounds as appendStartTimeFilter.
        if (filter.getDate("finishbegin") != null && filter.getDate("finishend") != null) {
            Date beginDate = filter.getDate("finishbegin");
            Date endDate = filter.getDate("finishend");
            //开始时间为时间区间
            Calendar cal = Calendar.getInstance();
            //起始日期
            cal.setTime(beginDate);
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            qfList.add(new QFilter("treeentryentity.planendtime", ">=", cal.getTime()));
            //结束日期
            cal.setTime(endDate);
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.DAY_OF_MONTH, 1); //结束时间之后的日期
            qfList.add(new QFilter("treeentryentity.planendtime", "<", cal.getTime()));
        }
    }

    /**
     * 生产部门
     */
    private void appendProductDeptFilter(FilterInfo filter, List<QFilter> qfList) {
        if (filter.getDynamicObject("producedept") != null) {
            qfList.add(new QFilter("treeentryentity.producedept", "=", filter.getDynamicObject("producedept").getPkValue()));
        }
    }

    /**
     * 物料
     */
    private void appendMaterialFilter(FilterInfo filter, List<QFilter> qfList) {
        if (filter.getDynamicObjectCollection("material") != null) {
            // One selected material becomes a lower bound rather than an equality, so with
            // materialto it forms a masterid range; several selections become an in list, and an
            // empty collection gives an empty in list.
            if (filter.getDynamicObjectCollection("material").size() == 1) {
                qfList.add(new QFilter("treeentryentity.material.masterid", ">=", filter.getDynamicObjectCollection("material").get(0).getPkValue()));
            } else {
                Set<Object> idSet = new HashSet<>(filter.getDynamicObjectCollection("material").size());
                filter.getDynamicObjectCollection("material").forEach(obj -> idSet.add(obj.getPkValue()));
                qfList.add(new QFilter("treeentryentity.material.masterid", "in", idSet));
            }
        }
        // materialto adds an upper bound however many materials were selected.
        if (filter.getDynamicObject("materialto") != null) {
            qfList.add(new QFilter("treeentryentity.material.masterid", "<=", filter.getDynamicObject("materialto").getPkValue()));
        }
    }

    /**
     * 任务状态
     */
    private void appendTaskStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        // The status value is expected with a delimiter at each end: the first and last characters
        // are cut and the rest split on commas. Example: ',A,C,' becomes A and C.
        qfList.add(new QFilter("treeentryentity.taskstatus",
                "in",
                filter.getString("taskstatus")
                        .substring(1, (filter.getString("taskstatus")).length() - 1)
                        .split(",")));
    }

    /**
     * 计划状态
     */
    private void appendPlanStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        // Same delimiter parsing as the task status filter.
        qfList.add(new QFilter("treeentryentity.planstatus",
                "in",
                filter.getString("planstatus")
                        .substring(1, (filter.getString("planstatus")).length() - 1)
                        .split(",")));
    }

    /**
     * 业务状态
     */
    private void appendBizStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        qfList.add(new QFilter("treeentryentity.bizstatus",
                "in",
                filter.getString("bizstatus")
                        .substring(1,
                                (filter.getString("bizstatus")).length() - 1)
                        .split(",")));
    }

    /**
     * 单据状态
     */
    private void appendBillStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        // Same delimiter parsing for bill status values.
        qfList.add(new QFilter("billstatus",
                "in",
                filter.getString("billstatus")
                        .substring(1, (filter.getString("billstatus")).length() - 1)
                        .split(",")));
        // Rows with base quantity 0 are excluded whatever bill status is chosen; e_conversionrate
        // divides by this quantity.
        qfList.add(new QFilter("treeentryentity.baseqty", "!=", 0));
    }

    /**
     * 证实领料状态
     */
    private void appendPickStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        // Same delimiter parsing for pick status values.
        qfList.add(new QFilter("treeentryentity.pickstatus",
                "in",
                filter.getString("pickstatus")
                        .substring(1, (filter.getString("pickstatus")).length() - 1)
                        .split(",")));
    }

    /**
     * 入库状态
     */
    private DataSet appendInWarehouseStatusFilter(DataSet queryDataSet) {
        // Filters on the computed inwarehousestatus column, so it must run on the output of
        // getErrorDateData's select.
        FilterInfo filter = this.getQueryParam().getFilter();
        String[] split = filter.getString("inwarehousestatus")
                .substring(1,(filter.getString("inwarehousestatus")).length() - 1)
                .split(",");
        StringBuilder sql = new StringBuilder();
        for (String item : split) {
            // 入库状态为字母编码，其他内容按空值处理
            String str = item.matches("\\w*") ? item : "";
            // Items are quoted and comma-joined, then wrapped: ',A,B,' yields inwarehousestatus in
            // ('A','B').
            if (sql.length() == 0) {
                sql.append('\'');
                sql.append(str);
                sql.append('\'');
            } else {
                sql.append(",'");
                sql.append(str);
                sql.append('\'');
            }
        }
        sql.insert(0, "inwarehousestatus in (");
        sql.append(')');
        DataSet where = queryDataSet.where(sql.toString());
        return where;
    }
}
