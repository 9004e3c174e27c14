/*
 * Builds the prop work-in-progress report rows from stock entries of prop_mftstock orders whose
 * order entry product type is "C". createHeadFilters turns the filter panel values into QFilter
 * conditions, and query adds the product-type and non-zero wipqty conditions before loading the
 * columns named in getSelectFields. query then sums the quantities per GROUP_FIELDS key and adds
 * derived and display columns to the summed rows. Funnel filtering and sorting run last, on the
 * finished columns. The aliases in getSelectFields, GROUP_FIELDS and the sum chain in query must
 * name the same columns.
 */
package kd.bd.mpdm.report.prop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.ReportUtils;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 道具生产订单在制品报表取数
 */
public class PropOrderProdWIPRptListPlugin extends AbstractReportListDataPlugin {
    /**
     * Prefix "<class name> : " so the query name given to queryDataSet reads "<class name> :
     * query" for this report.
     */
    private final String thisClass = getClass().getName() + " : ";

    /**
     * Every non-quantity alias from getSelectFields is listed here, 25 in all, so rows that agree
     * on all of them collapse into one row and only the nine quantity columns are summed. A column
     * added to getSelectFields must also go here or into the sum chain in query, otherwise groupBy
     * drops it.
     */
    private static final String[] GROUP_FIELDS = new String[]{"orgname", "billno", "billrow", "productlinename", "materialno", "materialname", "materialmodel", "biztype", "transactionname", "planbegintime", "planendtime", "moduleno", "modulename", "modulemodel", "measureunit", "baseunit", "oprno", "workprocedure", "operationdesc", "hide_org", "hide_material", "hide_module", "hide_measureunit", "hide_baseunit", "hide_auxproperty"};

    /**
     * The wipqty condition in the database query tests each stock entry, while the later where
     * keeps only groups whose summed wipqty is positive; e.g. entries of 5 and -8 in one group sum
     * to -3 and the row is dropped. sendingqty is computed on the summed columns, so issued 10
     * plus fed 3 minus rejected 2 gives 11. billrow is turned into a string only after grouping,
     * so grouping still runs on the numeric entry sequence.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object extra) throws Throwable {

        // 过滤条件
        FilterInfo filter = reportQueryParam.getFilter();
        // 取数字段
        String selectedProperty = getSelectFields();
        // 查询条件
        List<QFilter> qFilterList = createHeadFilters(filter);
        // 订单产品类型为C
        qFilterList.add(new QFilter("orderentryid.producttype", "=", "C"));
        //在制品数量不等于0
        qFilterList.add(new QFilter("stockentry.wipqty", "!=", 0));
        //获取道具在制品数据
        DataSet results = QueryServiceHelper.queryDataSet(thisClass + "query",
                "prop_mftstock", selectedProperty, qFilterList.toArray(new QFilter[0]), null);
        // 汇总数据
        results = results.groupBy(GROUP_FIELDS).sum("standqty").sum("demandqty").sum("actissueqty").sum("unissueqty")
                .sum("allotqty").sum("useqty").sum("wipqty").sum("feedingqty").sum("rejectedqty")
                .finish();
        // 行号转为字符串
        results = ReportUtils.fieldTypeIntToString(results, new String[]{"billrow"});
        // 辅助属性处理
        results = ReportUtils.joinAuxProperty(results, "hide_auxproperty", "auxproperty");
        //计算发出数量
        results = results.addField("actissueqty + feedingqty - rejectedqty", "sendingqty");
        //处理最后字段
        results = results.select(results.getRowMeta().getFieldNames()).where("wipqty > 0");
        // 漏斗过滤
        results = ReportUtils.funnelFilter(results, filter, "mpdm_propwipsearch");
        // 排序处理
        String sort = reportQueryParam.getSortInfo();
        // With no sort info the rows are ordered by billno, billrow, materialno; otherwise the
        // whole sort string is passed as the single orderBy entry.
        if (StringUtils.isEmpty(sort)) {
            // 设置默认排序
            results = results.orderBy(new String[]{"billno", "billrow", "materialno"});
        } else {
            results = results.orderBy(new String[]{sort});
        }
        return results;
    }

    /**
     * Returns one comma-separated select list whose aliases become the DataSet column names used
     * by GROUP_FIELDS, the sum chain and the sendingqty expression, so renaming an alias means
     * changing all of them. The hide_ aliases carry the ids of org, product, component, units and
     * aux property beside their display names.
     */
    protected String getSelectFields() {
        StringBuilder sb = new StringBuilder();
        sb.append("org AS hide_org,");
        sb.append("org.name AS orgname,");
        sb.append("orderentryid.headbillno AS billno,");
        sb.append("orderentryid.entryseq AS billrow,");
        sb.append("productline.name AS productlinename,");
        sb.append("orderentryid.material AS hide_material,");
        sb.append("orderentryid.material.masterid.number AS materialno,");//产品编码
        sb.append("orderentryid.material.masterid.name AS materialname,");//产品名称
        sb.append("orderentryid.material.masterid.modelnum AS materialmodel,");//产品型号
        sb.append("transactiontypeid.transactiontype.name AS biztype,");
        sb.append("transactiontypeid.name AS transactionname,");
        sb.append("orderentryid.planbegintime AS planbegintime,");
        sb.append("orderentryid.planendtime AS planendtime,");
        sb.append("stockentry.materielmasterid AS hide_module,");//子件物料
        sb.append("stockentry.materielmasterid.number AS moduleno,");//子件编码
        sb.append("stockentry.materielmasterid.name AS modulename,");//子件名称
        sb.append("stockentry.materielmasterid.modelnum AS modulemodel,");//子件型号
        sb.append("unitid AS hide_measureunit,");
        sb.append("unitid.name AS measureunit,");
        sb.append("stockentry.materialunitid AS hide_baseunit,");
        sb.append("stockentry.materialunitid.name AS baseunit,");
        // hide_auxproperty is expanded later in query by ReportUtils.joinAuxProperty into the
        // auxproperty column.
        sb.append("stockentry.childauxpropertyid AS hide_auxproperty,");
        sb.append("stockentry.standqty AS standqty,");
        sb.append("stockentry.demandqty AS demandqty,");
        sb.append("stockentry.actissueqty AS actissueqty,");
        sb.append("stockentry.unissueqty AS unissueqty,");
        sb.append("stockentry.allotqty AS allotqty,");
        sb.append("stockentry.useqty AS useqty,");
        // wipqty feeds both the per-entry "!= 0" condition and the "> 0" check on summed rows in
        // query.
        sb.append("stockentry.wipqty AS wipqty,");
        sb.append("stockentry.feedingqty AS feedingqty,");
        sb.append("stockentry.rejectedqty AS rejectedqty,");
        sb.append("stockentry.oprno AS oprno,");
        sb.append("stockentry.workprocedureid.number AS workprocedure,");
        sb.append("stockentry.operationdesc AS operationdesc");
        return sb.toString();
    }

    /**
     * 基础取数条件
     *
     * @param filter 筛选条件
     * @return 查询条件
     */
    protected List<QFilter> createHeadFilters(FilterInfo filter) {
        // Each helper appends zero or more conditions to this list; the four status helpers at the
        // end always append exactly one and read their values without a null check, and the form's
        // verifyQuery rejects a query where any of those four is empty.
        List<QFilter> qfList = new ArrayList<>(16);
        // 生产组织
        createOrgFilter(filter, qfList);
        // 业务类型
        createBizTypeFilter(filter, qfList);
        // 交易类型
        createTransactionFilter(filter, qfList);
        // 创建时间
        createCrTimeFilter(filter, qfList);
        // 计划开工日期
        createStartTimeFilter(filter, qfList);
        // 计划完工日期
        createFinishTimeFilter(filter, qfList);
        // 指定订单编号从
        createBillNoFromFilter(filter, qfList);
        // 指定订单编号到
        createBillNoToFilter(filter, qfList);
        // 产品编码从
        createProductFromFilter(filter, qfList);
        // 产品编码到
        createProductToFilter(filter, qfList);
        // 子件编码从
        createMaterialFromFilter(filter, qfList);
        // 子件编码到
        createMaterialToFilter(filter, qfList);
        // 产品线
        createProductLineFilter(filter, qfList);
        // 业务状态
        createBizStatusFilter(filter, qfList);
        // 计划状态
        createPlanStatusFilter(filter, qfList);
        // 任务状态
        createTaskStatusFilter(filter, qfList);
        // 领料状态
        createPickStatusFilter(filter, qfList);
        return qfList;
    }

    /**
     * 生产组织
     *
     * @param filter 查询条件
     * @param qfList 组装参数
     */
    private void createOrgFilter(FilterInfo filter, List<QFilter> qfList) {
        // No organisation selected adds nothing; otherwise a single equality on the organisation
        // primary key.
        DynamicObject prodOrg = filter.getDynamicObject("head_org");
        if (prodOrg != null) {
            qfList.add(new QFilter("org", "=", prodOrg.getPkValue()));
        }
    }

    /**
     * 业务类型
     *
     * @param filter 查询条件
     * @param qfList 组装参数
     */
    private void createBizTypeFilter(FilterInfo filter, List<QFilter> qfList) {
        // Primary keys of all selected business types go into one "in" condition on the order's
        // transaction type's parent type; the HashSet drops repeated keys, and a null collection
        // adds nothing.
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
     * 交易类型
     *
     * @param filter 查询条件
     * @param qfList 组装参数
     */
    private void createTransactionFilter(FilterInfo filter, List<QFilter> qfList) {
        // Same pattern as business type, but matched against transactiontypeid itself rather than
        // its parent type.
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
     * 创建时间
     *
     * @param filter 查询条件
     * @param qfList 组装参数
     */
    private void createCrTimeFilter(FilterInfo filter, List<QFilter> qfList) {
        // Either bound may be absent; each present bound adds its own condition, giving an
        // open-ended range when only one is set. Both dates pass through ReportUtils.getBeginTime
        // or getEndTime before comparison.
        Date beginDate = filter.getDate("bctbegin");
        Date endDate = filter.getDate("bctend");
        if (beginDate != null) {
            qfList.add(new QFilter("createtime", ">=", ReportUtils.getBeginTime(beginDate)));
        }
        if (endDate != null) {
            qfList.add(new QFilter("createtime", "<=", ReportUtils.getEndTime(endDate)));
        }
    }

    /**
     * 计划开工日期
     *
     * @param filter 查询条件
     * @param qfList 组装参数
     */
    private void createStartTimeFilter(FilterInfo filter, List<QFilter> qfList) {
        // Same open-ended range pattern as the creation time, applied to the order entry's planned
        // start time.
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
     * 计划完工日期
     *
     * @param filter 查询条件
     * @param qfList 组装参数
     */
    private void createFinishTimeFilter(FilterInfo filter, List<QFilter> qfList) {
        // Same open-ended range pattern, applied to the order entry's planned end time.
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
     * 生产订单编号从
     *
     * @param filter 查询条件
     * @param qfList 组装参数
     */
    private void createBillNoFromFilter(FilterInfo filter, List<QFilter> qfList) {
        // The value is the ";"-joined list of bill numbers that the form's closedCallBack writes
        // into head_orderfrom.
        String billNos = filter.getString("head_orderfrom");
        String[] splitBillNo = billNos.split(";");
        // An empty value splits to a single "" element, so this return leaves the condition out.
        if (splitBillNo.length == 0 || "".equals(splitBillNo[0])) {
            return;
        }
        // A single number is a lower bound that pairs with head_orderto's upper bound, e.g. "A"
        // gives headbillno >= "A". Several numbers, e.g. "A;B", become headbillno in {A, B}; the
        // form disables head_orderto once more than one number is entered.
        if (splitBillNo.length == 1) {
            String billNo = splitBillNo[0];
            qfList.add(new QFilter("orderentryid.headbillno", ">=", billNo));
        } else {
            Set<String> billnoSet = new HashSet<>(splitBillNo.length);
            billnoSet.addAll(Arrays.asList(splitBillNo));
            qfList.add(new QFilter("orderentryid.headbillno", "in", billnoSet));
        }
    }

    /**
     * 生产订单编号到
     *
     * @param filter 查询条件
     * @param qfList 组装参数
     */
    private void createBillNoToFilter(FilterInfo filter, List<QFilter> qfList) {
        String billNo = filter.getString("head_orderto");
        // The upper bound compares bill numbers as strings.
        if (StringUtils.isNotEmpty(billNo)) {
            qfList.add(new QFilter("orderentryid.headbillno", "<=", billNo));
        }
    }

    /**
     * 产品编码从
     *
     * @param filter 查询条件
     * @param qfList 组装参数
     */
    private void createProductFromFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObjectCollection products = filter.getDynamicObjectCollection("head_productfrom");
        // No product selection adds nothing.
        if (products == null) {
            return;
        }
        // One product acts as a lower bound on the master id, compared as a long, and pairs with
        // createProductToFilter's upper bound; several products become an "in" condition on their
        // primary keys, and the form disables head_productto in that case.
        if (products.size() == 1) {
            DynamicObject product = (DynamicObject) products.get(0);
            qfList.add(new QFilter("orderentryid.material.masterid.id", ">=", product.getLong("id")));
        } else {
            Set<Object> idSet = new HashSet<>(products.size());
            for (DynamicObject obj : products) {
                idSet.add(obj.getPkValue());
            }
            qfList.add(new QFilter("orderentryid.material.masterid.id", "in", idSet));
        }

    }

    /**
     * 产品编码到
     *
     * @param filter 查询条件
     * @param qfList 组装参数
     */
    private void createProductToFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObject product = filter.getDynamicObject("head_productto");
        if (product != null) {
            // The upper bound on the product master id, compared as a long.
            qfList.add(new QFilter("orderentryid.material.masterid.id", "<=", product.getLong("id")));
        }
    }

    /**
     * 子件从
     *
     * @param filter 查询条件
     * @param qfList 组装参数
     */
    private void createMaterialFromFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObjectCollection materials = filter.getDynamicObjectCollection("head_materialfrom");
        if (materials == null) {
            return;
        }
        // Same single-versus-several rule as products, applied to the component master; the
        // several-items branch matches on materielmasterid itself.
        if (materials.size() == 1) {
            DynamicObject material = (DynamicObject) materials.get(0);
            qfList.add(new QFilter("stockentry.materielmasterid.id", ">=", material.getLong("id")));
        } else {
            Set<Object> idSet = new HashSet<>(materials.size());
            for (DynamicObject obj : materials) {
                idSet.add(obj.getPkValue());
            }
            qfList.add(new QFilter("stockentry.materielmasterid", "in", idSet));
        }
    }

    /**
     * 子件到
     *
     * @param filter 查询条件
     * @param qfList 组装参数
     */
    private void createMaterialToFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObject material = filter.getDynamicObject("head_materialto");
        if (material != null) {
            // The upper bound on the component master id.
            qfList.add(new QFilter("stockentry.materielmasterid.id", "<=", material.getLong("id")));
        }
    }

    /**
     * 创建产品线
     *
     * @param filter 查询条件
     * @param qfList 组装参数
     */
    private void createProductLineFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObjectCollection productLine = filter.getDynamicObjectCollection("head_productline");
        // Primary keys of all selected product lines form one "in" condition; a null collection
        // adds nothing.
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
     * @param filter 查询条件
     * @param qfList 组装参数
     */
    private void createBizStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        String bizStatus = filter.getString("head_bizstatus");
        // The first and last characters are stripped and the rest is split on commas; e.g. a value
        // ",A,B," becomes ["A", "B"] for the "in" condition.
        String[] status = bizStatus.substring(1, bizStatus.length() - 1).split(",");
        qfList.add(new QFilter("orderentryid.bizstatus", "in", status));
    }

    /**
     * 计划状态
     *
     * @param filter 查询条件
     * @param qfList 组装参数
     */
    private void createPlanStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        String planStatus = filter.getString("head_planstatus");
        // The value is parsed the same way as business status, then matched against the order
        // entry's plan status.
        String[] status = planStatus.substring(1, planStatus.length() - 1).split(",");
        qfList.add(new QFilter("orderentryid.planstatus", "in", status));
    }

    /**
     * 任务状态
     *
     * @param filter 查询条件
     * @param qfList 组装参数
     */
    private void createTaskStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        String taskStatus = filter.getString("head_taskstatus");
        // The value is parsed the same way as business status, then matched against the order
        // entry's task status.
        String[] status = taskStatus.substring(1, taskStatus.length() - 1).split(",");
        qfList.add(new QFilter("orderentryid.taskstatus", "in", status));
    }

    /**
     * 领料状态
     *
     * @param filter 查询条件
     * @param qfList 组装参数
     */
    private void createPickStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        String pickStatus = filter.getString("head_pickstatus");
        // The value is parsed the same way as business status, then matched against the order
        // entry's pick status.
        String[] status = pickStatus.substring(1, pickStatus.length() - 1).split(",");
        qfList.add(new QFilter("orderentryid.pickstatus", "in", status));
    }

}
