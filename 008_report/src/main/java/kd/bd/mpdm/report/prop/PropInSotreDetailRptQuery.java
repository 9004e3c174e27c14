/*
 * Builds the row data for the finished-goods stock-in detail report. query reads stock-in entries
 * from im_mdc_mftmanuinbill that match the report header and two fixed conditions, and collects
 * their production order entry IDs. createOtherDataSet traces each ID to the source of its
 * pom_mftorder entry and, for plan-order sources, on to that plan order's demand bill. That gives
 * a table of (entryid, requirebillno, requirebillseq), which is left-joined back onto the stock-in
 * rows. ReportUtils then turns the two entry sequence fields into strings, applies the funnel
 * filter, resolves the auxiliary property and sorts the result.
 */
package kd.bd.mpdm.report.prop;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.utils.ReportUtils;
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

public class PropInSotreDetailRptQuery extends AbstractReportListDataPlugin {

    /**
     * Used as the prefix of every query name in this class and as the key of the Algo instance
     * that builds the traced-bill dataset.
     */
    public static final String algoKey = PropInSotreDetailRptQuery.class.getName();
    public static final String MPDM_PROPINSTOREDETAIL = "mpdm_propinstoredetail";

    /**
     * Column layout of the dataset built in createOtherDataSet; it must match otherTypes and the
     * array from createNewRow index by index.
     */
    public static final String[] otherFields = new String[] {
            "entryid", "requirebillno", "requirebillseq"
    };

    public static final DataType[] otherTypes = new DataType[]{
            DataType.LongType, DataType.StringType, DataType.StringType
    };
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // Read now but only used later, when the funnel filter runs on the joined rows.
        FilterInfo filter = reportQueryParam.getFilter();

        // 第一步获取产成品入库单分录数据
        DataSet manuInBillDataSet = queryManuInBillDataSet();

        // 第二步获取追溯的计划订单、销售订单、需求单号

        // 生产订单分录ID，通过产成品入库单数据获取，分录行中生产订单分录ID
        Set<Long> entryIds = new HashSet<>(16);
        // Iterating a copy leaves manuInBillDataSet unread, so it can still be joined on the line
        // below.
        manuInBillDataSet.copy().forEach(row -> {
            entryIds.add(row.getLong("manuentryid"));
        });

        // 需要追溯到的单据（计划订单、销售订单、需求单号）
        DataSet otherDataSet = createOtherDataSet(entryIds);

        // A left join keeps stock-in rows whose production order entry traced to nothing; their
        // requirebillno and requirebillseq stay null, and the result also carries the entryid
        // column.
        DataSet results = manuInBillDataSet.leftJoin(otherDataSet).on("manuentryid", "entryid")
                .select(manuInBillDataSet.getRowMeta().getFieldNames(), otherDataSet.getRowMeta().getFieldNames())
                .finish();

        // 生产订单分录int转成string
        results = ReportUtils.fieldTypeIntToString(results, new String[]{"mftotderseq"});
        // 入库单分录int转成string
        results = ReportUtils.fieldTypeIntToString(results, new String[]{"inbillseq"});
        // 处理漏斗模型的 过滤条件
        results = ReportUtils.funnelFilter(results, filter, MPDM_PROPINSTOREDETAIL);

        // 关联辅助属性
        results = ReportUtils.joinAuxProperty(results, "hide_auxproperty", "auxproperty");

        // With no sort from the report, rows are ordered by production order, then its entry, then
        // material number; otherwise the whole sort string is passed to orderBy as one expression.
        String sort = reportQueryParam.getSortInfo();
        if(StringUtils.isEmpty(sort)){
            results = results.orderBy(new String[]{"mftorder", "mftotderseq", "materialnum"});
        }else{
            results = results.orderBy(new String[]{sort});
        }

        return results;
    }

    /**
     * 生成其它字典（计划订单、销售订单、需求单号）
     * @param entryIds 生产订单分录ID
     * @return
     */
    protected DataSet createOtherDataSet(Set<Long> entryIds){
        // 根据生产订单分录ID获取相应的计划订单号，销售订单号
        DataSet mftOrderDataSet = queryMftOrder(entryIds);

        // 获取对应的计划订单、销售订单单号
        Set<String> planOrderNo = new HashSet<>(16);
        // Source bill numbers are split by source type: mrp_planorder numbers drive the plan order
        // lookup, sm_salorder numbers go into saleOrderNo, and entries with a blank number are
        // skipped.
        Set<String> saleOrderNo = new HashSet<>(16);
        mftOrderDataSet.copy().forEach(row -> {
            String sourceBillType = row.getString("treeentryentity.sourcebilltype");
            String sourceBillNumber = row.getString("treeentryentity.sourcebillnumber");
            if(StringUtils.equals("mrp_planorder", sourceBillType) && StringUtils.isNotBlank(sourceBillNumber)){
                planOrderNo.add(sourceBillNumber);
            }else if(StringUtils.equals("sm_salorder", sourceBillType) && StringUtils.isNotBlank(sourceBillNumber)){
                saleOrderNo.add(sourceBillNumber);
            }
        });

        //查询计划订单信息
        DataSet planOrderDataSet = queryPlanOrder(planOrderNo);
        // 收集计划订单的需求单号
        planOrderDataSet.copy().forEach(row -> {
            // Plan order demand bill numbers are added to saleOrderNo as well.
            String demandbill = row.getString("demandbill");
            if(StringUtils.isNotBlank(demandbill)){
                saleOrderNo.add(demandbill);
            }
        });

        // Joined on bill number only, so a non-plan-order entry whose number equals a plan order's
        // is still matched; createNewRow only reads demandbill and demandseq when the source type
        // is mrp_planorder.
        DataSet resultDataSet = mftOrderDataSet.leftJoin(planOrderDataSet).on("treeentryentity.sourcebillnumber", "planorder")
                .select(mftOrderDataSet.getRowMeta().getFieldNames(), planOrderDataSet.getRowMeta().getFieldNames())
                .finish();

        // 整理拼装需要返回字典（生产订单分录ID、对应的计划订单/销售订单号、对应的行号；）
        RowMeta rowMeta = RowMetaFactory.createRowMeta(otherFields, otherTypes);
        // Builds rows with the otherFields/otherTypes layout; each row comes from createNewRow.
        DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        // resultDataSet is iterated directly because it is not used again.
        resultDataSet.forEach(row -> {
            dataSetBuilder.append(createNewRow(row));
        });
        // Example: entry 1001 sourced from plan order P1 at entry 2, where P1's demand is bill S9
        // entry 3, gives (1001, S9, 3); entry 1002 sourced from sales order S5 at entry 1 gives
        // (1002, S5, 1).
        DataSet newDataSet = dataSetBuilder.build();

        return newDataSet;
    }

    /**
     * 生成新行
     * @param row
     */
    protected Object[] createNewRow(Row row) {
        //生产订单分录ID
        long entryId = row.getLong("treeentryentity.id");
        //来源单据类型
        String sourceBillType = row.getString("treeentryentity.sourcebilltype");
        //来源单据编号
        String sourceBillNumber = row.getString("treeentryentity.sourcebillnumber");
        //来源单据分录行号
        String sourceEntrySeq = row.getString("treeentryentity.sourceentryseq");

        // Three slots, in the order entryid, requirebillno, requirebillseq expected by otherFields
        // and otherTypes.
        Object[] values = new Object[3];

        values[0] = entryId;
        values[1] = sourceBillNumber;
        values[2] = sourceEntrySeq;
        // 如果来源单据为计划订单，需要获得需求单据(销售订单/计划订单)
        if(StringUtils.equals("mrp_planorder", sourceBillType)){
            // For plan-order sources the demand bill and its entry replace the plan order's own
            // number and entry; if the left join found no plan order, both become null.
            values[1] = row.getString("demandbill");
            values[2] = row.getString("demandseq");
        }
        return values;
    }

    /**
     * 根据计划订单编号查询计划订单
     * @param planOrderNo
     * @return
     */
    protected DataSet queryPlanOrder(Set<String> planOrderNo) {
        // billno is aliased to planorder, so it can serve as the right-hand join key in
        // createOtherDataSet.
        String properties =
                "billno AS planorder,"
                + "demandbill,"
                + "demandseq";

        // The candidate numbers come from manufacturing order entries whose source type is
        // mrp_planorder.
        QFilter qFilter = new QFilter("billno", "in", planOrderNo);

        return QueryServiceHelper.queryDataSet(algoKey + "_queryPlanOrder", "mrp_planorder", properties, new QFilter[]{ qFilter }, null);
    }

    /**
     * 查询销售订单数据
     * @param saleOrderNo
     * @return
     */
    protected DataSet querySaleOrder(Set<String> saleOrderNo) {
        // Returns the sales order number as saleorder, together with the customer reference and
        // its name and number.
        String properties =
                "billno AS saleorder,"
                        + "customer,"
                        + "customer.name as customertoname,"
                        + "customer.number as customernum";

        QFilter qFilter = new QFilter("billno", "in", saleOrderNo);

        return QueryServiceHelper.queryDataSet(algoKey + "_querySaleOrder", "sm_salorder", properties, new QFilter[]{ qFilter }, null);
    }

    /**
     * 查询生产订单数据
     * @param entryIds 生产订单分录ID
     * @return
     */
    protected DataSet queryMftOrder(Set<Long> entryIds) {
        // 来源单据单号类型  来源单据分录编号
        String properties =
                "treeentryentity.id,"
                + "treeentryentity.sourcebilltype,"
                + "treeentryentity.sourcebillnumber,"
                + "treeentryentity.sourceentryseq";

        // Columns keep their dotted treeentryentity names, and createOtherDataSet and createNewRow
        // read them under those names.
        QFilter qFilter = new QFilter("treeentryentity.id", "in", entryIds);

        return QueryServiceHelper.queryDataSet(algoKey + "_queryMftOrder", "pom_mftorder", properties, new QFilter[]{ qFilter }, null);
    }

    /**
     * 查询产成品入库单数据
     * @return
     */
    protected DataSet queryManuInBillDataSet() {
        // Header-driven conditions first, then the two fixed conditions on bill status and
        // production domain.
        List<QFilter> qFilters = createHeadFilters();
        // 单据状态=C
        qFilters.add(new QFilter("billstatus", "=", "C"));
        // 生产域=E
        qFilters.add(new QFilter("productiondomain", "=", "E"));

        // The aliases here are what later steps rely on: manuentryid is the join key, inbillseq
        // and mftotderseq are converted to strings, hide_auxproperty feeds the auxiliary property
        // join, and mftorder, mftotderseq and materialnum are the default sort keys.
        String properties = getSelectFields();

        QFilter[] filters = qFilters.toArray(new QFilter[0]);

        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey + "_queryManuInBillDataSet", "im_mdc_mftmanuinbill", properties, filters, null);

        return dataSet;
    }

    /**
     *  获取查询字段
     * @return
     */
    protected String getSelectFields(){
        // Each entry ends with a comma except the last, remark; a field added after it needs a
        // comma before it.
        String properties =
                // 单据编号、事务类型（业务类型）、入库组织、生产组织、业务日期、单据状态、结算币别、行号
                "billno AS inbill,"							// 单据编号
                        + "invscheme AS transaction,"				// 事务类型（业务类型）
                        + "invscheme.name AS transactionname,"	    // 事务类型（业务类型）名称
                        + "org AS storeorg,"							// 入库组织
                        + "org.name AS storeorgname,"					// 入库组织名称
                        + "productionorg AS productionorg,"			// 生产组织
                        + "productionorg.name AS productionorgname,"	// 生产组织名称
                        + "biztime AS bizdate,"						// 业务时间
                        + "billstatus AS billstatus,"					// 单据状态
                        + "settlecurrency AS currency,"				// 结算币别
                        + "settlecurrency.name AS currencyname,"		// 结算币别名称
                        + "billentry.seq AS inbillseq,"				// 单据行号

                        /* 物料 物料名称 型号 */
                        + "billentry.material.masterid AS material,"
                        + "billentry.material.masterid.number AS materialnum,"
                        + "billentry.material.masterid.name AS materialtoname,"
                        + "billentry.material.masterid.modelnum AS modeltonum,"
                        /* 辅助属性、产品类型、质量状态、入库数量、单位 单位名称*/
                        + "billentry.auxpty AS hide_auxproperty,"	//辅助属性
                        + "billentry.producttype AS producttype,"
                        + "billentry.qualitystatus AS qualitystatus,"
                        + "billentry.qty AS qty,"
                        + "billentry.unit AS unit,"
                        + "billentry.unit.name AS unitname,"
                        //	基本单位、基本数量
                        + "billentry.baseunit AS baseunit,"
                        + "billentry.baseunit.name AS baseunitname,"
                        + "billentry.baseqty AS baseqty,"
                        // 入库辅单位：辅助单位   辅助单位名称   辅单位数量
                        + "billentry.unit2nd AS assistantunit,"
                        + "billentry.unit2nd.name AS assistantunitname,"
                        + "billentry.qtyunit2nd AS assistantqty,"
                        // 价格、金额
                        + "billentry.price AS price,"
                        + "billentry.amount AS amount,"

                        /* 生产订单、仓库、货位、产线、备注 */
                        + "billentry.manubill AS mftorder," // 生产订单
                        + "billentry.manuentry AS mftotderseq," // 生产订单行号
                        + "billentry.manuentryid AS manuentryid,"
                        + "billentry.warehouse AS warehouse,"			// 仓库
                        + "billentry.warehouse.name AS warehousename,"	// 仓库名称
                        + "billentry.location AS location,"			// 货位
                        + "billentry.location.name AS locationname,"
                        + "billentry.productline AS productline,"		// 产线
                        + "billentry.productline.name AS productlinename,"
                        + "billentry.entrycomment AS remark"			// 备注
                ;

        return properties;
    }

    /**
     * 构建得到 产成品入库单 过滤条件
     * @return
     */
    protected List<QFilter> createHeadFilters() {
        // The filter comes from the plugin's own query parameters, not from an argument.
        FilterInfo filterInfo = getQueryParam().getFilter();

        List<QFilter> qFilterList = new ArrayList<>(16);
        //生产组织：PC_MDC_MftManuInBill.productionorg
        DynamicObject head_org = filterInfo.getDynamicObject("head_org");
        if(head_org != null){
            qFilterList.add(new QFilter("productionorg", "=", head_org.getPkValue()));
        }
        //仓库组织：PC_MDC_MftManuInBill.org
        DynamicObject head_storeorg = filterInfo.getDynamicObject("head_storeorg");
        if(head_storeorg != null){
            qFilterList.add(new QFilter("org", "=", head_storeorg.getPkValue()));
        }
        //业务时间：PC_MDC_MftManuInBill.biztime
        Calendar cal = Calendar.getInstance();
        Date beginTime = filterInfo.getDate("begintime");
        if(beginTime != null){
            cal.setTime(beginTime);
            // HOUR_OF_DAY is set after HOUR and decides the hour, so the bound falls at midnight
            // of the chosen day.
            cal.set(Calendar.HOUR, 00);
            cal.set(Calendar.HOUR_OF_DAY, 00);
            cal.set(Calendar.MINUTE, 00);
            cal.set(Calendar.SECOND, 00);
            cal.set(Calendar.MILLISECOND, 0);
            qFilterList.add(new QFilter("biztime", ">=", cal.getTime()));
        }

        Date endTime = filterInfo.getDate("endtime");
        if(endTime != null){
            cal.setTime(endTime);
            cal.set(Calendar.HOUR, 00);
            cal.set(Calendar.HOUR_OF_DAY, 00);
            cal.set(Calendar.MINUTE, 00);
            cal.set(Calendar.SECOND, 00);
            cal.set(Calendar.MILLISECOND, 0);
            // Moving to midnight of the next day and using "<" takes in the whole end day: an end
            // time of 15:30 becomes 00:00 of the following day.
            cal.add(Calendar.DAY_OF_MONTH, 1);
            qFilterList.add(new QFilter("biztime", "<", cal.getTime()));
        }

        //开始物料：单选时作为下限，多选时按所选物料过滤
        DynamicObjectCollection head_materialFromCollection = filterInfo.getDynamicObjectCollection("head_materialfrom");
        if(head_materialFromCollection != null){
            // A single selection acts as a lower bound on the material master ID; any other size
            // becomes an "in" list, so an empty but non-null collection adds an "in" filter with
            // an empty list.
            if(head_materialFromCollection.size() == 1){
                qFilterList.add(new QFilter("billentry.material.masterid", ">=", head_materialFromCollection.get(0).get("id")));
            }else{
                List<Long> idList = new ArrayList<>(16);
                head_materialFromCollection.forEach(e -> idList.add(e.getLong("id")));
                qFilterList.add(new QFilter("billentry.material.masterid", "in", idList));
            }
        }
        //结束物料
        DynamicObject head_materialTo = filterInfo.getDynamicObject("head_materialto");
        if(head_materialTo != null){
            // Upper bound on the material master ID, compared the same way as the single-selection
            // lower bound.
            qFilterList.add(new QFilter("billentry.material.masterid", "<=", head_materialTo.getPkValue()));
        }

        //生产订单号从PC_MDC_MftManuInBill.billentry.manubill中筛选，开始生产订单号为首，结束生产订单号为结尾;
        //若未选择则不作为过滤条件；
        String head_orderfrom = filterInfo.getString("head_orderfrom");
        // The order bounds are plain string comparisons on billentry.manubill, each added only
        // when its field is not empty.
        if(StringUtils.isNotEmpty(head_orderfrom)) {
            qFilterList.add(new QFilter("billentry.manubill", ">=", head_orderfrom));
        }
        String head_orderto = filterInfo.getString("head_orderto");
        if(StringUtils.isNotEmpty(head_orderto)) {
            qFilterList.add(new QFilter("billentry.manubill", "<=", head_orderto));
        }

        // 产线，若未选择则不作为过滤条件，PC_MDC_MftManuInBill.billentry.productline;
        DynamicObjectCollection productlines = filterInfo.getDynamicObjectCollection("head_productline");
        if(productlines != null){
            // Filters on the primary keys of the selected production lines; a non-null empty
            // collection still adds an "in" filter with an empty list.
            List<Object> ids = productlines.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            qFilterList.add(new QFilter("billentry.productline", "in", ids));
        }

        return qFilterList;
    }
}
