/*
 * Builds a report of material-issue detail lines for production orders and returns it as a
 * DataSet. query first turns the filter panel into QFilters through createHeadFilters, reads stock
 * bill lines with the columns from getSelectFields, and collects their order entry ids. Those ids
 * feed three lookups: source and plan-order data with auxiliary-unit inbound sums
 * (createOtherDataSet), and order status, assist unit and base inbound quantities
 * (createMftOrderOtherDataSet). query then left-joins them back onto each line, derives the
 * quantity and rate columns, and applies the row, status and funnel filters. Finally it sorts and
 * converts the row-number columns.
 */
package kd.bd.mpdm.report.prop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.ReportUtils;
import kd.bd.mpdm.common.propmft.consts.RequestReportConsts;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 订单领料明细查询
 */
public class PropOrderRequestDetailRptListPlugin extends AbstractReportListDataPlugin {
    /**
     * 本类名称
     */
    private final String thisClass = this.getClass().getName() + " : ";

    /**
     * Entry point of the report: the steps must run in this order, because each join selects from
     * the row meta of the result before it and later expressions use the fields added by earlier
     * ones.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object param) throws Throwable {
        // 获取查询条件参数
        FilterInfo filter = reportQueryParam.getFilter();
        // The aliases chosen here, such as mftentryid, demandqty and billstatus, are the names
        // every later join, expression and filter refers to.
        String selectedProperty = getSelectFields();
        // Panel conditions come first, then the three fixed conditions below are added to the same
        // list, and the whole list is passed to the query.
        List<QFilter> qFilterList = createHeadFilters(filter);
        // 默认过滤：产品类型为C、基本数量非0、物料非空
        qFilterList.add(new QFilter("orderentryid.producttype", "=", "C"));
        // Because lines with a zero order base quantity are excluded here, the completerate
        // division further down never divides by a zero baseqty.
        qFilterList.add(new QFilter("orderentryid.baseqty", "!=", 0));
        // Drops stock lines whose material id is 0L, which are lines with no material.
        qFilterList.add(new QFilter("stockentry.materialid", "!=", 0L));
        // 生产领料单
        DataSet results = QueryServiceHelper.queryDataSet(thisClass + "query", "prop_mftstock", selectedProperty,
                qFilterList.toArray(new QFilter[0]), null);
        // 明细单据主键集合
        Set<Long> entryIds = new HashSet<>();
        // Iterates a copy, so results itself is not consumed before the joins that follow;
        // duplicate entry ids collapse in the set.
        results.copy().forEach(r -> entryIds.add(r.getLong("mftentryid")));
        // 加工快照：计划单信息
        DataSet otherDataSet = createOtherDataSet(entryIds);
        // 关联计划单及入库信息
        results = results.leftJoin(otherDataSet).on("mftentryid", "entryid")
                .select(results.getRowMeta().getFieldNames(), new String[]{"demandbill", "demandrow", "planbillno",
                        "ass_quainwaqty", "ass_unquainwaqty", "ass_scrinwaqty"}).finish();
        // 加工快照：制造订单信息
        DataSet mftOrderOtherDataSet = createMftOrderOtherDataSet(entryIds);
        // The left side selects the row meta after the first join, so the plan and auxiliary
        // inbound columns are kept. The order entry id is matched against treeentryentity.id from
        // createMftOrderOtherDataSet.
        results = results.leftJoin(mftOrderOtherDataSet).on("mftentryid", "treeentryentity.id")
                .select(results.getRowMeta().getFieldNames(), new String[]{"billstatus", "remark", "hide_assistunitp",
                        "assistunitp", "assistqty", "quainwaqty", "unquainwaqty", "scrinwaqty"}).finish();
        // 对于计算字段生成组成公式列
        results = results.addField("quainwaqty + unquainwaqty + scrinwaqty", "inwarebaseqty");
        // Only the auxiliary sums are passed through ReportUtils.nvlZero before adding. These come
        // from the left-joined inbound data and can be missing for an entry, while the base
        // inbound quantities are read directly from the order entry.
        results = results.addField(ReportUtils.nvlZero("ass_quainwaqty") + " + " + ReportUtils.nvlZero("ass_unquainwaqty")
                + " + " + ReportUtils.nvlZero("ass_scrinwaqty"), "ass_inwarebaseqty");
        // Must follow the inwarebaseqty field it refers to. Example: baseqty 100 with 60
        // qualified, 5 unqualified and 5 scrapped gives inwarebaseqty 70, uninwarebaseqty 30 and
        // completerate 70.
        results = results.addField("baseqty - inwarebaseqty", "uninwarebaseqty");
        results = results.addField("assistqty - ass_inwarebaseqty", "ass_uninwarebaseqty");
        // Completion rate as a percentage of the order base quantity.
        results = results.addField("inwarebaseqty * 100 / baseqty", "completerate");
        // 发料率、已发数量
        results = results.addField("Case When demandqty<>0 then ((actissueqty + feedingqty - rejectedqty) * 100 / demandqty) end",
                "issuerate");
        // Issued quantity is actual issue plus feeding minus returns. Example: demandqty 50,
        // actissueqty 40, feedingqty 5 and rejectedqty 5 give sendingqty 40 and issuerate 80; when
        // demandqty is 0 the Case has no else branch, so issuerate is left empty.
        results = results.addField("actissueqty + feedingqty - rejectedqty", "sendingqty");
        // 获取辅助属性值名称
        results = ReportUtils.joinAuxProperty(results, "hide_auxproperty", "auxproperty");
        // 不显示需求、实发、退料、补料数量均为0的行
        if (!reportQueryParam.getFilter().getBoolean("head_dispalycol")) {
            // A row is kept if at least one of the four issue quantities is non-zero; the check
            // runs only when the panel flag head_dispalycol is off.
            results = results.where("demandqty<>0 OR actissueqty<>0 OR rejectedqty<>0 OR feedingqty<>0");
        }
        // The bill status filter runs after the joins, because billstatus comes from the
        // manufacturing-order data and not from the stock bill query.
        results = filterResult(results, filter);
        // 过滤漏斗过滤
        results = ReportUtils.funnelFilter(results, filter, "mpdm_propreqdetail");
        // 排序
        String sort = reportQueryParam.getSortInfo();
        // A sort string that is empty, or that fails isSortOnFields, falls back to the default
        // order by order bill, order row, stock bill and stock row.
        if (StringUtils.isEmpty(sort) || !isSortOnFields(sort, results)) {
            results = results.orderBy(new String[]{"billno", "billrow", "stockbill", "stockrow"});
        } else {
            results = results.orderBy(new String[]{sort});
        }
        // 对指定字段进行字段转换
        results = ReportUtils.fieldTypeIntToString(results, new String[]{"billrow", "demandrow", "stockrow"});
        // The row-number columns are converted only after orderBy, so sorting still uses their
        // original values.
        return results;
    }

    /**
     * 排序表达式是否只由结果集字段及升降序组成
     *
     * @param sort    排序表达式
     * @param dataSet 结果集
     * @return 是否有效
     */
    private boolean isSortOnFields(String sort, DataSet dataSet) {
        // Field names are lower-cased here and each sort item is lower-cased below, so the match
        // ignores case.
        Set<String> fieldNames = new HashSet<>();
        for (String name : dataSet.getRowMeta().getFieldNames()) {
            fieldNames.add(name.toLowerCase());
        }
        // Each comma-separated item must be a field name, optionally followed by asc or desc.
        // "billno desc, stockrow" passes, while "billno desc nulls" (three words) and "billno up"
        // both fail. A blank item trims to one empty word that matches no field, so it fails too.
        for (String item : sort.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts.length == 0 || parts.length > 2 || !fieldNames.contains(parts[0].toLowerCase())) {
                return false;
            }
            if (parts.length == 2 && !"asc".equalsIgnoreCase(parts[1]) && !"desc".equalsIgnoreCase(parts[1])) {
                return false;
            }
        }
        return true;
    }

    /**
     * 设置字段是否隐藏
     *
     * @param reportColumn 要设置的字段
     */
    private void setHideByField(ReportColumn reportColumn) {
        // Hides the column when its field key is listed in RequestReportConsts.HIDE_FIELDS, and
        // shows it otherwise.
        String fieldKey = reportColumn.getFieldKey();
        reportColumn.setHide(RequestReportConsts.HIDE_FIELDS.contains(fieldKey));
    }

    /**
     * 获取查询字段
     *
     * @return 查询字段集合
     */
    protected String getSelectFields() {
        // Columns from the manufacturing order entry come first, and the stock bill and stock
        // entry columns follow. Columns prefixed hide_ carry ids, with the matching name or number
        // in a separate column.
        StringBuilder sb = new StringBuilder();
        sb.append("org AS hide_org,")
                .append("org.name AS orgname,")
                .append("orderentryid.id AS mftentryid,")
                .append("orderentryid.headbillno AS billno,")
                .append("orderentryid.entryseq AS billrow,")
                .append("productline.name AS productlinename,")
                .append("orderentryid.producedept.name AS producedept,")
                .append("orderentryid.material AS hide_material,")
                .append("orderentryid.material.masterid.number AS materialno,")
                .append("orderentryid.material.masterid.name AS materialname,")
                .append("orderentryid.material.masterid.modelnum AS materialmodel,")
                .append("orderentryid.unit AS hide_measureunitp,")
                .append("orderentryid.unit.name AS measureunitp,")
                .append("orderentryid.baseunit AS hide_baseunitp,")
                .append("orderentryid.baseunit.name AS baseunitp,")
                .append("orderentryid.qty AS qty,")
                .append("orderentryid.baseqty AS baseqty,")
                .append("orderentryid.auxproperty AS hide_auxproperty,");
        // The first group ends with a comma and this one starts a new chain, so the two appends
        // join into one valid field list.
        sb.append("transactiontypeid.transactiontype.name AS biztype,")
                .append("transactiontypeid.name AS transactionname,")
                .append("billno AS stockbill,")
                .append("stockentry.seq AS stockrow,")
                .append("stockentry.materielmasterid AS hide_module,")
                .append("stockentry.materielmasterid.number AS moduleno,")
                .append("stockentry.materielmasterid.name AS modulename,")
                .append("stockentry.materielmasterid.modelnum AS modulemodel,")
                .append("unitid AS hide_measureunit,")
                .append("unitid.name AS measureunit,")
                .append("stockentry.materialunitid AS hide_baseunit,")
                .append("stockentry.materialunitid.name AS baseunit,")
                .append("stockentry.standqty AS standqty,")
                .append("stockentry.demandqty AS demandqty,")
                .append("stockentry.actissueqty AS actissueqty,")
                .append("stockentry.feedingqty AS feedingqty,")
                .append("stockentry.rejectedqty AS rejectedqty,")
                .append("stockentry.unissueqty AS unissueqty,")
                .append("stockentry.sourcetype AS sourcetype,")
                .append("stockentry.iscannegative AS iscannegative");
        // The last entry has no trailing comma, so the returned string can be passed straight to
        // the query.
        return sb.toString();
    }

    /**
     * 生成主单据过滤条件
     *
     * @param filter 过滤条件
     * @return 过滤条件
     */
    protected List<QFilter> createHeadFilters(FilterInfo filter) {
        // Each helper below adds zero or more QFilters to the shared list, depending on which
        // panel fields are filled in. Range fields such as bill number, product and material can
        // add a lower bound and an upper bound as two separate conditions.
        List<QFilter> qfList = new ArrayList<>(16);
        // 业务单元
        createOrgFilter(filter, qfList);
        // 业务类型
        createBizTypeFilter(filter, qfList);
        // 事务类型
        createTransactionFilter(filter, qfList);
        // 计划开工日期
        createStartTimeFilter(filter, qfList);
        // 计划完工日期
        createFinishTimeFilter(filter, qfList);
        // 生产部门
        createProductDeptFilter(filter, qfList);
        // 生产制单号（始）
        createBillNoFromFilter(filter, qfList);
        // 生产制单号（止）
        createBillNoToFilter(filter, qfList);
        // 产品编码（始）
        createProductFromFilter(filter, qfList);
        // 产品编码（止）
        createProductToFilter(filter, qfList);
        // 物料编码（始）
        createMaterialFromFilter(filter, qfList);
        // 物料编码（止）
        createMaterialToFilter(filter, qfList);
        // 产品线
        createProductLineFilter(filter, qfList);
        // 业务状态
        createBizStatusFilter(filter, qfList);
        // 计划状态
        createPlanStatusFilter(filter, qfList);
        // 任务单状态
        createTaskStatusFilter(filter, qfList);
        // 领退料状态
        createPickStatusFilter(filter, qfList);
        return qfList;
    }

    /**
     * 查询计划单及生产入库信息
     *
     * @param entryIds 生产制单分录主键集合
     * @return 计划单及生产入库信息
     */
    protected DataSet createOtherDataSet(Set<Long> entryIds) {
        // 加工快照：制造订单信息
        DataSet mftOrderDataSet = queryMftOrder(entryIds);
        // 来源计划订单号
        Set<String> planOrderNo = new HashSet<>(16);
        // Iterates a copy so mftOrderDataSet stays available for the plan-order join below. Only
        // entries whose source is mrp_planorder and that have a source bill number give a plan
        // order number to look up.
        mftOrderDataSet.copy().forEach(m -> {
            String sourceBillType = m.getString("treeentryentity.sourcebilltype");
            String sourceBillNumber = m.getString("treeentryentity.sourcebillnumber");
            if ("mrp_planorder".equals(sourceBillType) && StringUtils.isNotEmpty(sourceBillNumber)) {
                planOrderNo.add(sourceBillNumber);
            }
        });
        // 加工快照：计划单信息
        DataSet planOrderDataSet = queryPlanOrder(planOrderNo);
        // 关联计划单信息
        DataSet result = mftOrderDataSet.leftJoin(planOrderDataSet).on("treeentryentity.sourcebillnumber", "planbillno")
                .select(mftOrderDataSet.getRowMeta().getFieldNames(), planOrderDataSet.getRowMeta().getFieldNames())
                .finish();
        // 设置其它报表属性
        Algo algo = Algo.create(this.getClass().getName());
        // The rebuilt rows have exactly four columns: order entry id, demand bill, demand row and
        // plan bill number.
        DataSetBuilder dataSetBuilder = algo.createDataSetBuilder(new RowMeta(new Field[]{
                new Field("entryid", DataType.LongType),
                new Field("demandbill", DataType.StringType),
                new Field("demandrow", DataType.StringType),
                new Field("planbillno", DataType.StringType)}));
        result.forEach(r -> {
            // Each joined row yields one output row keyed by the order entry id.
            Object[] values = new Object[4];
            values[0] = r.getLong("treeentryentity.id");
            // For plan-order sources, the demand bill and row come from the joined plan order. For
            // other sources, the order entry's own source bill number and row are shown instead,
            // and planbillno stays null.
            if ("mrp_planorder".equals(r.getString("treeentryentity.sourcebilltype"))) {
                values[1] = r.getString("demandbill");
                values[2] = r.getString("demandseq");
                values[3] = r.getString("planbillno");
            } else {
                values[1] = r.getString("treeentryentity.sourcebillnumber");
                values[2] = r.getString("treeentryentity.sourceentryseq");
            }
            // The values array is new for each row, so appended rows do not share storage.
            dataSetBuilder.append(values);
        });
        // 包含订单来源、订单行号、计划单号的DataSet
        DataSet newDataSet = dataSetBuilder.build();
        // 加工快照：生产入库信息
        DataSet manuInBillDataSet = queryManuInBill(entryIds);
        // 关联生产入库信息
        return newDataSet.leftJoin(manuInBillDataSet).on("entryid", "billentry.manuentryid")
                .select(newDataSet.getRowMeta().getFieldNames(), manuInBillDataSet.getRowMeta().getFieldNames())
                .finish();
    }

    /**
     * 加工快照：制造订单信息
     *
     * @param entryIds 生产制单分录主键集合
     * @return 制造订单信息
     */
    protected DataSet queryMftOrder(Set<Long> entryIds) {
        // Reads only the entry id and its source bill type, number and row, which are what
        // createOtherDataSet needs to tell plan-order sources apart.
        String properties = "treeentryentity.id, treeentryentity.sourcebilltype, treeentryentity.sourcebillnumber, treeentryentity.sourceentryseq";
        // Limits the read to the order entries found on the stock bill lines of the current
        // report.
        QFilter qFilter = new QFilter("treeentryentity.id", "in", entryIds);
        return QueryServiceHelper.queryDataSet(thisClass + "queryMftOrder",
                "prop_mftorder", properties, qFilter.toArray(), null);
    }

    /**
     * 加工快照：计划单信息
     *
     * @param planOrderNo 计划订单号集合
     * @return 计划单信息
     */
    protected DataSet queryPlanOrder(Set<String> planOrderNo) {
        // billno is aliased to planbillno so it can be matched against the order entry's source
        // bill number and then exposed in the report.
        String properties = "billno AS planbillno, demandbill, demandseq";
        QFilter qFilter = new QFilter("billno", "in", planOrderNo);
        return QueryServiceHelper.queryDataSet(thisClass + "queryPlanOrder",
                "mrp_planorder", properties, qFilter.toArray(), null);
    }

    /**
     * 加工快照：生产入库信息
     *
     * @param entryIds 生产制单分录主键集合
     * @return 生产入库信息
     */
    protected DataSet queryManuInBill(Set<Long> entryIds) {
        // Reads each inbound bill line's order entry id, quality status and quantity in the second
        // unit.
        String properties = "billentry.manuentryid, billentry.qualitystatus, billentry.qtyunit2nd";
        QFilter qFilter = new QFilter("billentry.manuentryid", "in", entryIds);
        DataSet manuInBillDataSet = QueryServiceHelper.queryDataSet(thisClass +
                        "queryManuInBill", "im_mdc_mftmanuinbill", properties, new QFilter[]{qFilter},
                null);
        // Every aggregate below is grouped by order entry and quality status, so the three partial
        // sums can be joined back on both keys.
        String[] groupFields = {"billentry.manuentryid", "billentry.qualitystatus"};
        // 辅助单位合格数量
        DataSet ass_quainwaqty = manuInBillDataSet.copy().filter("billentry.qualitystatus = 'A'")
                .groupBy(groupFields).sum("billentry.qtyunit2nd", "ass_quainwaqty").finish();
        // 辅助单位不合格数量
        DataSet ass_unquainwaqty = manuInBillDataSet.copy().filter("billentry.qualitystatus = 'B'")
                .groupBy(groupFields).sum("billentry.qtyunit2nd", "ass_unquainwaqty").finish();
        // 辅助单位报废数量
        DataSet ass_scrinwaqty = manuInBillDataSet.copy().filter("billentry.qualitystatus = 'D'")
                .groupBy(groupFields).sum("billentry.qtyunit2nd", "ass_scrinwaqty").finish();
        // Distinct pairs of entry and quality status form the base for the joins, so each partial
        // sum attaches to exactly one base row.
        DataSet groupManuInBillDataSet = manuInBillDataSet.groupBy(groupFields).finish();
        // Statuses A, B and D fill the qualified, unqualified and scrap columns in turn. Any other
        // status keeps its base row, but all three sums stay empty.
        DataSet resultDataSet = groupManuInBillDataSet
                .leftJoin(ass_quainwaqty)
                .on("billentry.manuentryid", "billentry.manuentryid")
                .on("billentry.qualitystatus", "billentry.qualitystatus")
                .select(groupManuInBillDataSet.getRowMeta().getFieldNames(), new String[]{"ass_quainwaqty"})
                .finish();
        resultDataSet = resultDataSet
                .leftJoin(ass_unquainwaqty)
                .on("billentry.manuentryid", "billentry.manuentryid")
                .on("billentry.qualitystatus", "billentry.qualitystatus")
                .select(resultDataSet.getRowMeta().getFieldNames(), new String[]{"ass_unquainwaqty"})
                .finish();
        resultDataSet = resultDataSet
                .leftJoin(ass_scrinwaqty)
                .on("billentry.manuentryid", "billentry.manuentryid")
                .on("billentry.qualitystatus", "billentry.qualitystatus")
                .select(resultDataSet.getRowMeta().getFieldNames(), new String[]{"ass_scrinwaqty"})
                .finish();
        // Folds the per-status rows into one row per order entry. Example: entry 5 with A lines of
        // 3 and 2 and a B line of 1 ends with ass_quainwaqty 5 and ass_unquainwaqty 1.
        resultDataSet = resultDataSet.groupBy(new String[]{"billentry.manuentryid"})
                .sum("ass_quainwaqty", "ass_quainwaqty")
                .sum("ass_unquainwaqty", "ass_unquainwaqty")
                .sum("ass_scrinwaqty", "ass_scrinwaqty").finish();
        // Keyed by billentry.manuentryid, which createOtherDataSet joins to entryid.
        return resultDataSet;
    }

    /**
     * 制造订单其它数据集
     *
     * @param entryIds 生产制单分录主键集合
     * @return 制造订单信息
     */
    protected DataSet createMftOrderOtherDataSet(Set<Long> entryIds) {
        // Reads the same manufacturing-order entries again for status, remark, assist unit and
        // quantity, and the base inbound quantities that feed inwarebaseqty.
        String properties = "treeentryentity.id, billstatus, remark, "
                + "treeentryentity.auxptyunit AS hide_assistunitp, "
                + "treeentryentity.auxptyunit.name AS assistunitp, "
                + "treeentryentity.auxptyqty AS assistqty, "
                + "treeentryentity.quainwaqty AS quainwaqty, "
                + "treeentryentity.unquainwaqty AS unquainwaqty, "
                + "treeentryentity.scrinwaqty AS scrinwaqty";
        // Reuses the entry ids gathered in query, so it returns at most one row per order entry
        // shown in the report.
        QFilter qFilter = new QFilter("treeentryentity.id", "in", entryIds);
        return QueryServiceHelper.queryDataSet(thisClass + "createMftOrderOtherDataSet",
                "prop_mftorder", properties, new QFilter[]{qFilter}, null);
    }

    /**
     * 过滤结果
     *
     * @param resultDataSet 查询结果
     * @param filter        查询条件
     * @return 过滤结果
     */
    protected DataSet filterResult(DataSet resultDataSet, FilterInfo filter) {
        // head_billstatus is cut the same way as the other status fields: its first and last
        // characters are dropped and the rest is split on commas. Example: ",A,C," gives A and C.
        String billStatus = filter.getString("head_billstatus");
        String[] statusArr = billStatus.substring(1, billStatus.length() - 1).split(",");
        StringBuilder filterExp = new StringBuilder("billstatus in (");
        for (String str : statusArr) {
            // Each value is quoted, with any single quote inside it doubled, so ",A,C," becomes
            // the expression billstatus in ('A','C').
            filterExp.append('\'').append(str.replace("'", "''")).append('\'').append(',');
        }
        // Removes the trailing comma left by the loop before the closing bracket is added.
        String exp = filterExp.substring(0, filterExp.length() - 1) + ")";
        return resultDataSet.filter(exp);
    }

    /**
     * 业务单元
     *
     * @param filter 过滤条件
     * @param qfList 过滤条件列
     */
    private void createOrgFilter(FilterInfo filter, List<QFilter> qfList) {
        // Adds an org condition only when a business unit is chosen; otherwise all orgs are
        // included.
        DynamicObject prodOrg = filter.getDynamicObject("head_org");
        if (prodOrg != null) {
            qfList.add(new QFilter("org", "=", prodOrg.getPkValue()));
        }
    }

    /**
     * 业务类型
     *
     * @param filter 过滤条件
     * @param qfList 过滤条件列
     */
    private void createBizTypeFilter(FilterInfo filter, List<QFilter> qfList) {
        // Matches the business type reached through the transaction type, using the primary keys
        // of every selected entry.
        DynamicObjectCollection bizType = filter.getDynamicObjectCollection("head_biztype");
        if (bizType != null) {
            Set<Object> idSet = new HashSet<>(bizType.size());
            for (DynamicObject obj : bizType) {
                idSet.add(obj.getPkValue());
            }
            qfList.add(new QFilter("transactiontypeid.transactiontype", "in", idSet));
        }
    }

    /**
     * 事务类型
     *
     * @param filter 过滤条件
     * @param qfList 过滤条件列
     */
    private void createTransactionFilter(FilterInfo filter, List<QFilter> qfList) {
        // Matches the transaction type directly by primary key.
        DynamicObjectCollection transactionTypeId = filter.getDynamicObjectCollection("head_transact");
        if (transactionTypeId != null) {
            Set<Object> idSet = new HashSet<>(transactionTypeId.size());
            for (DynamicObject obj : transactionTypeId) {
                idSet.add(obj.getPkValue());
            }
            qfList.add(new QFilter("transactiontypeid", "in", idSet));
        }
    }

    /**
     * 计划开工日期。日期区间过滤，可输入单边日期
     *
     * @param filter 过滤条件
     * @param qfList 过滤条件列
     */
    private void createStartTimeFilter(FilterInfo filter, List<QFilter> qfList) {
        // Either bound may be set on its own. The begin date goes through ReportUtils.getBeginTime
        // and the end date through ReportUtils.getEndTime before the comparison.
        Date beginDate = filter.getDate("pbtbegin");
        Date endDate = filter.getDate("pbtend");
        if (beginDate != null) {
            qfList.add(new QFilter("orderentryid.planbegintime", ">=", ReportUtils.getBeginTime(beginDate)));
        }
        if (endDate != null) {
            qfList.add(new QFilter("orderentryid.planbegintime", "<=", ReportUtils.getEndTime(endDate)));
        }
    }

    /**
     * 计划完工日期。日期区间过滤，可输入单边日期
     *
     * @param filter 过滤条件
     * @param qfList 过滤条件列
     */
    private void createFinishTimeFilter(FilterInfo filter, List<QFilter> qfList) {
        // Same one-sided range handling as the plan start date, applied to the planned finish
        // time.
        Date beginDate = filter.getDate("petbegin");
        Date endDate = filter.getDate("petend");
        if (beginDate != null) {
            qfList.add(new QFilter("orderentryid.planendtime", ">=", ReportUtils.getBeginTime(beginDate)));
        }
        if (endDate != null) {
            qfList.add(new QFilter("orderentryid.planendtime", "<=", ReportUtils.getEndTime(endDate)));
        }
    }

    /**
     * 生产部门
     *
     * @param filter 过滤条件
     * @param qfList 过滤条件列
     */
    private void createProductDeptFilter(FilterInfo filter, List<QFilter> qfList) {
        // Adds a department condition only when a department is selected.
        DynamicObject produceDept = filter.getDynamicObject("head_producedept");
        if (produceDept != null) {
            qfList.add(new QFilter("orderentryid.producedept", "=", produceDept.getPkValue()));
        }
    }

    /**
     * 生产制单号（始）。对应制单头生产制单号
     *
     * @param filter 过滤条件
     * @param qfList 过滤条件列
     */
    private void createBillNoFromFilter(FilterInfo filter, List<QFilter> qfList) {
        // The start field may hold several bill numbers separated by semicolons. An empty string
        // splits into one empty item, and that adds no filter.
        String billNos = filter.getString("head_orderfrom");
        String[] splitBillNo = billNos.split(";");
        if (splitBillNo.length == 0 || "".equals(splitBillNo[0])) {
            // 不过滤
        } else if (splitBillNo.length == 1) {
            String billNo = splitBillNo[0];
            // A single number is a lower bound, which createBillNoToFilter can pair with an upper
            // bound.
            qfList.add(new QFilter("orderentryid.headbillno", ">=", billNo));
        } else {
            // Two or more numbers become an exact-match set. Example: "B01;B02" matches only B01
            // and B02.
            Set<String> billnoSet = new HashSet<>(splitBillNo.length);
            billnoSet.addAll(Arrays.asList(splitBillNo));
            qfList.add(new QFilter("orderentryid.headbillno", "in", billnoSet));
        }
    }

    /**
     * 生产制单号（止）。对应制单头生产制单号
     *
     * @param filter 过滤条件
     * @param qfList 过滤条件列
     */
    private void createBillNoToFilter(FilterInfo filter, List<QFilter> qfList) {
        // The upper bound is added only when the end field is not empty.
        String billNo = filter.getString("head_orderto");
        if (StringUtils.isNotEmpty(billNo)) {
            qfList.add(new QFilter("orderentryid.headbillno", "<=", billNo));
        }
    }

    /**
     * 产品编码（始）
     *
     * @param filter 过滤条件
     * @param qfList 过滤条件列
     */
    private void createProductFromFilter(FilterInfo filter, List<QFilter> qfList) {
        // One selected product sets a lower bound on its master id, and several products become an
        // in-set of their primary keys.
        DynamicObjectCollection products = filter.getDynamicObjectCollection("head_productfrom");
        if (products != null) {
            if (products.size() == 1) {
                DynamicObject product = products.get(0);
                qfList.add(new QFilter("orderentryid.material.masterid.id", ">=", product.getLong("id")));
            } else {
                Set<Object> idSet = new HashSet<>(products.size());
                for (DynamicObject obj : products) {
                    idSet.add(obj.getPkValue());
                }
                qfList.add(new QFilter("orderentryid.material.masterid.id", "in", idSet));
            }
        }
    }

    /**
     * 产品编码（止）
     *
     * @param filter 过滤条件
     * @param qfList 过滤条件列
     */
    private void createProductToFilter(FilterInfo filter, List<QFilter> qfList) {
        // Upper bound on the product master id, which can pair with the single-value lower bound.
        DynamicObject product = filter.getDynamicObject("head_productto");
        if (product != null) {
            qfList.add(new QFilter("orderentryid.material.masterid.id", "<=", product.getLong("id")));
        }
    }

    /**
     * 物料编码（始）
     *
     * @param filter 过滤条件
     * @param qfList 过滤条件列
     */
    private void createMaterialFromFilter(FilterInfo filter, List<QFilter> qfList) {
        // Applies to the stock entry's material, not to the order product. It follows the same
        // single-value and several-value rules as the product filter.
        DynamicObjectCollection materials = filter.getDynamicObjectCollection("head_materialfrom");
        if (materials != null) {
            if (materials.size() == 1) {
                // 所有数据均 >= 单值
                DynamicObject material = materials.get(0);
                qfList.add(new QFilter("stockentry.materielmasterid.id", ">=", material.getLong("id")));
            } else {
                Set<Object> idSet = new HashSet<>(materials.size());
                for (DynamicObject obj : materials) {
                    idSet.add(obj.getPkValue());
                }
                // The several-value case compares materielmasterid itself with the primary keys,
                // while the single-value case compares materielmasterid.id with the id property.
                qfList.add(new QFilter("stockentry.materielmasterid", "in", idSet));
            }
        }
    }

    /**
     * 物料编码（止）
     *
     * @param filter 过滤条件
     * @param qfList 过滤条件列
     */
    private void createMaterialToFilter(FilterInfo filter, List<QFilter> qfList) {
        // Upper bound on the stock entry material id.
        DynamicObject material = filter.getDynamicObject("head_materialto");
        if (material != null) {
            qfList.add(new QFilter("stockentry.materielmasterid.id", "<=", material.getLong("id")));
        }
    }

    /**
     * 产品线
     *
     * @param filter 过滤条件
     * @param qfList 过滤条件列
     */
    private void createProductLineFilter(FilterInfo filter, List<QFilter> qfList) {
        // Matches the stock bill's product line by primary key.
        DynamicObjectCollection productLine = filter.getDynamicObjectCollection("head_productline");
        if (productLine != null) {
            Set<Object> idSet = new HashSet<>(productLine.size());
            for (DynamicObject obj : productLine) {
                idSet.add(obj.getPkValue());
            }
            qfList.add(new QFilter("productline", "in", idSet));
        }
    }

    /**
     * 业务状态
     *
     * @param filter 过滤条件
     * @param qfList 过滤条件列
     */
    private void createBizStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        // Unlike the reference filters, this one is always added. The first and last characters
        // are dropped and the rest is split on commas, so ",1,2," gives 1 and 2.
        String bizStatus = filter.getString("head_bizstatus");
        String[] status = bizStatus.substring(1, bizStatus.length() - 1).split(",");
        qfList.add(new QFilter("orderentryid.bizstatus", "in", status));
    }

    /**
     * 计划状态
     *
     * @param filter 过滤条件
     * @param qfList 过滤条件列
     */
    private void createPlanStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        // Same parsing as the business status, applied to the plan status of the order entry.
        String planStatus = filter.getString("head_planstatus");
        String[] status = planStatus.substring(1, planStatus.length() - 1).split(",");
        qfList.add(new QFilter("orderentryid.planstatus", "in", status));
    }

    /**
     * 任务单状态
     *
     * @param filter 过滤条件
     * @param qfList 过滤条件列
     */
    private void createTaskStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        // Same parsing, applied to the task status of the order entry.
        String taskStatus = filter.getString("head_taskstatus");
        String[] status = taskStatus.substring(1, taskStatus.length() - 1).split(",");
        qfList.add(new QFilter("orderentryid.taskstatus", "in", status));
    }

    /**
     * 领退料状态。
     *
     * @param filter 过滤条件
     * @param qfList 过滤条件列
     */
    private void createPickStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        // Same parsing, applied to the pick and return status of the order entry.
        String pickStatus = filter.getString("head_pickstatus");
        String[] status = pickStatus.substring(1, pickStatus.length() - 1).split(",");
        qfList.add(new QFilter("orderentryid.pickstatus", "in", status));
    }
}
