/*
 * Builds the dataset for the production inbound detail report: it queries audited inbound bill
 * entries from im_mdc_mftmanuinbill using the report filter, then enriches each entry with
 * requirement bill number, requirement line, batch number and customer. The enrichment follows a
 * chain of lookups: inbound entry ID to manufacturing order entry (pom_mftorder), then to the
 * planned order (mrp_planorder) when that is the source, then to the sales order (sm_salorder) for
 * the customer. Each step collects keys from the previous dataset, queries the next entity with an
 * "in" filter, and left-joins the result back. Left joins keep every inbound row even when a later
 * lookup finds nothing, leaving the added fields null.
 */
package kd.bd.mpdm.report.tpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产入库明细表查询
 */
public class ProductionInSotreDetailRptQuery extends AbstractReportListDataPlugin {

    /**
     * Used both as the Algo key for the built dataset and as the prefix of each query name, such
     * as algoKey + "_queryMftOrder".
     */
    public static final String algoKey = ProductionInSotreDetailRptQuery.class.getName();

    /**
     * 要加入明细数据的其他字段
     */
    public static final String[] otherFields = {"entryid", "requirebillno", "requirebillseq", "batchno"};

    /**
     * Matched to otherFields by position. createNewRow fills its array in this same order, so all
     * three must change together.
     */
    public static final DataType[] otherTypes = {
            DataType.LongType,
            DataType.StringType,
            DataType.StringType,
            DataType.StringType
    };

    /**
     * 查询结果
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // Audited entries matching the filter, with columns aliased by getSelectFields.
        DataSet manuInBillDataSet = queryManuInBillDataSet();

        // 将查询结果中的分录ID提取出来，准备后续的查询
        Set<Long> entryIds = new HashSet<>(16);
        // Iterates a copy so manuInBillDataSet is not consumed and can still be joined below. A
        // HashSet removes duplicate manufacturing entry IDs.
        manuInBillDataSet.copy().forEach(row -> entryIds.add(row.getLong("manuentryid")));

        // 构造明细数据所需的其他字段
        DataSet otherDataSet = createOtherDataSet(entryIds);

        // 将明细数据对应的其他字段加入DataSet中
        DataSet resultDataSet = manuInBillDataSet.leftJoin(otherDataSet)
                .on("manuentryid", "entryid")
                .select(manuInBillDataSet.getRowMeta().getFieldNames(), otherDataSet.getRowMeta().getFieldNames())
                .finish();

        // 存在排序信息时才排序
        String sort = reportQueryParam.getSortInfo();
        // getSortInfo is passed as one orderBy expression. When it is null or empty, the joined
        // order is returned unchanged.
        if (StringUtils.isNotEmpty(sort)) {
            resultDataSet = resultDataSet.orderBy(new String[]{sort});
        }

        return resultDataSet;
    }

    /**
     * 构造明细数据所需的其他字段的数据
     * @param entryIds 入库单明细分录ID集合
     */
    protected DataSet createOtherDataSet(Set<Long> entryIds) {
        // 先将所有的生产订单查出来
        DataSet mftOrderDataSet = queryMftOrder(entryIds);

        // 将所有的计划订单编号和销售订单编号提取出来，后续进行查询
        Set<String> planOrderNo = new HashSet<>(16);
        Set<String> saleOrderNo = new HashSet<>(16);
        // Splits source bill numbers by source type. Blank numbers are dropped, and sources other
        // than planned or sales orders are collected in neither set.
        mftOrderDataSet.copy().forEach(row -> {
            String sourceBillType = row.getString("treeentryentity.sourcebilltype");
            String sourceBillNumber = row.getString("treeentryentity.sourcebillnumber");
            // A planned order number is kept so its demand bill can be found. A sales order number
            // is used directly for the customer lookup.
            if (StringUtils.equals("mrp_planorder", sourceBillType) && StringUtils.isNotBlank(sourceBillNumber)) {
                planOrderNo.add(sourceBillNumber);
            } else if (StringUtils.equals("sm_salorder", sourceBillType) && StringUtils.isNotBlank(sourceBillNumber)) {
                saleOrderNo.add(sourceBillNumber);
            }
        });

        // 查询计划订单
        DataSet planOrderDataSet = queryPlanOrder(planOrderNo);
        // Demand bills of planned orders join the direct sales order numbers, so one sales order
        // query serves both paths.
        planOrderDataSet.copy().forEach(row -> {
            String demandbill = row.getString("demandbill");
            if (StringUtils.isNotBlank(demandbill)) {
                saleOrderNo.add(demandbill);
            }
        });

        // 将计划订单信息整合回生产订单
        DataSet resultDataSet = mftOrderDataSet.leftJoin(planOrderDataSet)
                .on("treeentryentity.sourcebillnumber", "planorder")
                .select(mftOrderDataSet.getRowMeta().getFieldNames(), planOrderDataSet.getRowMeta().getFieldNames()).finish();

        // 构造返回结果
        RowMeta rowMeta = RowMetaFactory.createRowMeta(otherFields, otherTypes);
        // Rebuilds rows into the fixed otherFields schema. This drops the dotted source column
        // names, so that "entryid" and "requirebillno" exist for the later joins.
        DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        // The joined dataset is not used after this, so it is iterated directly without copying.
        resultDataSet.forEach(row -> dataSetBuilder.append(createNewRow(row)));
        DataSet newDataSet = dataSetBuilder.build();

        // 查询销售订单，并整合销售订单数据
        DataSet saleOrderDataSet = querySaleOrder(saleOrderNo);
        // Joins on requirebillno, which holds either the sales order number or a planned order's
        // demand bill. For example, a planned order whose demandbill is a sales order gets that
        // sales order's customer. Only the customer column is added.
        newDataSet = newDataSet.leftJoin(saleOrderDataSet)
                .on("requirebillno", "saleorder")
                .select(newDataSet.getRowMeta().getFieldNames(), new String[] {"customer"})
                .finish();

        return newDataSet;
    }

    /**
     * 依据源单的类型创建对应的新行
     */
    protected Object[] createNewRow(Row row) {
        // Row comes from the manufacturing order joined with planned orders, so plan columns are
        // null when no planned order matched.
        long entryId = row.getLong("treeentryentity.id");
        // 来源单据类型、来源单据编号、来源分录序号、批号
        String sourceBillType = row.getString("treeentryentity.sourcebilltype");
        String sourceBillNumber = row.getString("treeentryentity.sourcebillnumber");
        String sourceEntrySeq = row.getString("treeentryentity.sourceentryseq");
        String batchno = row.getString("treeentryentity.batchno");


        // Defaults to the manufacturing order's own source bill number and source line.
        Object[] values = new Object[4];
        values[0] = entryId;
        values[1] = sourceBillNumber;
        values[2] = sourceEntrySeq;
        values[3] = batchno;

        // 如果源单类型为计划订单，需求单据及分录取计划订单的需求单据及分录
        if (StringUtils.equals("mrp_planorder", sourceBillType)) {
            // Replaced by the planned order's demand bill and line. If the left join found no
            // planned order, both become null.
            values[1] = row.getString("demandbill");
            values[2] = row.getString("demandseq");
        }

        return values;
    }

    /**
     * 查询计划订单
     */
    protected DataSet queryPlanOrder(Set<String> planOrderNo) {
        String properties = "billno AS planorder,demandbill,demandseq";
        // billno is aliased to planorder to match the join key used in createOtherDataSet.
        QFilter qFilter = new QFilter("billno", "in", planOrderNo);
        return QueryServiceHelper.queryDataSet(algoKey + "_queryPlanOrder", "mrp_planorder",
                properties, new QFilter[]{qFilter}, null);
    }

    /**
     * 查询销售订单
     */
    protected DataSet querySaleOrder(Set<String> saleOrderNo) {
        // billno is aliased to saleorder to match the requirebillno join in createOtherDataSet.
        String properties = "billno AS saleorder,customer";
        QFilter qFilter = new QFilter("billno", "in", saleOrderNo);
        return QueryServiceHelper.queryDataSet(algoKey + "_querySaleOrder", "sm_salorder",
                properties, new QFilter[]{qFilter}, null);
    }

    /**
     * 查询生产订单，从生产订单中获取来源单据编号
     */
    protected DataSet queryMftOrder(Set<Long> entryIds) {
        // Dotted names stay as column names in the result, which is why later code reads them with
        // the "treeentryentity." prefix.
        String properties = "treeentryentity.id,treeentryentity.sourcebilltype,treeentryentity.sourcebillnumber,treeentryentity.sourceentryseq,treeentryentity.batchno";
        QFilter qFilter = new QFilter("treeentryentity.id", "in", entryIds);
        return QueryServiceHelper.queryDataSet(algoKey + "_queryMftOrder", "pom_mftorder",
                properties, new QFilter[]{qFilter}, null);
    }

    /**
     * 查询所有满足入库单查询最底层数据
     */
    protected DataSet queryManuInBillDataSet() {
        // Filters from the report header, extended with fixed conditions on bill status and
        // production domain.
        List<QFilter> qFilters = createHeadFilters();
        qFilters.add(new QFilter("billstatus", "=", "C"));
        qFilters.add(new QFilter("productiondomain", "=", "A"));


        String properties = getSelectFields();
        QFilter[] filters = qFilters.toArray(new QFilter[]{});

        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey + "_queryManuInBillDataSet", "im_mdc_mftmanuinbill",
                properties, filters, null);
        return dataSet;
    }

    /**
     * 构造查询字段
     */
    protected String getSelectFields() {
        // The aliases here become report column keys, and manuentryid is the key joined to
        // manufacturing order entries in query.
        String properties = "billno AS inbill,creator AS creator,createtime AS createtime," +
                "modifier AS modifier,modifytime AS modifytime," +
                "auditor AS auditor,auditdate AS audittime," +
                "invscheme AS transaction,org AS storeorg,productionorg AS productionorg,biztime AS bizdate,"
                + "billstatus AS billstatus,"
                + "settlecurrency AS currency,"
                + "billentry.seq AS inbillseq,billentry.material.masterid AS material,billentry.producttype AS producttype,billentry.qualitystatus AS qualitystatus,"
                + "billentry.qty AS qty,billentry.unit AS unit,billentry.baseunit AS baseunit,billentry.baseqty AS baseqty,"
                + "billentry.unit2nd AS assistantunit,billentry.qtyunit2nd AS assistantqty,billentry.lotnumber AS lotnumber,"
                + "billentry.price AS price,billentry.amount AS amount,"
                + "billentry.manubill AS mftorder,billentry.manuentry AS mftotderseq,billentry.manuentryid AS manuentryid,billentry.warehouse AS warehouse,billentry.location AS location,billentry.entrycomment AS remark,"
                + "billentry.project AS bdproject,billentry.wbs AS wbs,"
                + "billentry.tracknumber AS tracknumber";
        return properties;
    }

    /**
     * 构造查询过滤条件
     */
    protected List<QFilter> createHeadFilters() {
        // Each header filter adds a condition only when a value is set, so an empty header leaves
        // only the fixed conditions added by the caller.
        FilterInfo filterInfo = getQueryParam().getFilter();

        List<QFilter> qFilterList = new ArrayList<>(16);

        // 生产组织
        DynamicObject head_org = filterInfo.getDynamicObject("head_org");
        if (head_org != null) {
            qFilterList.add(new QFilter("productionorg", "=", head_org.getPkValue()));
        }

        // 库存组织
        DynamicObject head_storeorg = filterInfo.getDynamicObject("head_storeorg");
        if (head_storeorg != null) {
            qFilterList.add(new QFilter("org", "=", head_storeorg.getPkValue()));
        }

        // 时间范围
        Calendar cal = Calendar.getInstance();
        Date beginTime = filterInfo.getDate("begintime");
        if (beginTime != null) {
            cal.setTime(beginTime);
            // Truncates the start date to midnight, making the bound inclusive from the start of
            // that day.
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            qFilterList.add(new QFilter("biztime", ">=", cal.getTime()));
        }
        Date endTime = filterInfo.getDate("endtime");
        if (endTime != null) {
            cal.setTime(endTime);
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // Moves the end bound to midnight of the next day and uses "<". For example, an end
            // time of 15th 14:30 becomes 16th 00:00, so every entry on the 15th is included.
            cal.add(Calendar.DAY_OF_MONTH, 1);
            qFilterList.add(new QFilter("biztime", "<", cal.getTime()));
        }

        // 物料范围
        DynamicObjectCollection head_materialFromCollection = filterInfo
                .getDynamicObjectCollection("head_materialfrom");
        if (head_materialFromCollection != null) {
            // With exactly one starting material, a ">=" bound on the master ID is used. With
            // several, an "in" list of their master IDs is used instead.
            if (head_materialFromCollection.size() == 1) {
                qFilterList.add(new QFilter("billentry.material.masterid", ">=",
                        head_materialFromCollection.get(0).get("masterid.id")));
            } else {
                List<Long> idList = new ArrayList<>(16);
                head_materialFromCollection.forEach(dynamicObject -> {
                    idList.add(dynamicObject.getLong("masterid.id"));
                });
                qFilterList.add(new QFilter("billentry.material.masterid", "in", idList));
            }
        }
        DynamicObject head_materialTo = filterInfo.getDynamicObject("head_materialto");
        // Upper material bound by master ID. It is applied independently of how the starting
        // material filter was built.
        if (head_materialTo != null) {
            qFilterList.add(new QFilter("billentry.material.masterid", "<=", head_materialTo.get("masterid.id")));
        }

        // 生产订单
        String head_orderfrom = filterInfo.getString("head_orderfrom");
        // Manufacturing order range bounds compare billentry.manubill with the bill number strings
        // chosen in the form.
        if (StringUtils.isNotEmpty(head_orderfrom)) {
            qFilterList.add(new QFilter("billentry.manubill", ">=", head_orderfrom));
        }
        String head_orderto = filterInfo.getString("head_orderto");
        if (StringUtils.isNotEmpty(head_orderto)) {
            qFilterList.add(new QFilter("billentry.manubill", "<=", head_orderto));
        }

        // 项目
        DynamicObjectCollection projects = filterInfo.getDynamicObjectCollection("head_bdproject");
        // Project, WBS and track number filters each turn the selected records' primary keys into
        // an "in" condition.
        if (projects != null) {
            List<Object> ids = projects.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            qFilterList.add(new QFilter("billentry.project", "in", ids));
        }

        // WBS
        DynamicObjectCollection wbsCollection = filterInfo.getDynamicObjectCollection("head_wbs");
        if (wbsCollection != null) {
            List<Object> ids = wbsCollection.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            qFilterList.add(new QFilter("billentry.wbs", "in", ids));
        }

        DynamicObjectCollection trackNumber = filterInfo.getDynamicObjectCollection("head_tracknumber");
        if (trackNumber != null) {
            List<Object> ids = trackNumber.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            qFilterList.add(new QFilter("billentry.tracknumber", "in", ids));
        }

        return qFilterList;
    }
}
