/*
 * Builds a kitting analysis report with one column per day. It finds the plan operation bill named
 * in the filter and lets a subclass query its results. It then narrows the rows by material and
 * required-date range and groups them by the chosen dimensions into per-group arrays. Subclasses
 * decide how many lines each group has, how many leading columns come before the day columns, and
 * how a row's value is placed and totalled. query must run before getColumns on the same thread.
 * query stores the list of non-zero day columns in a thread-local, and getColumns reads that list
 * to add matching decimal columns.
 */
package kd.bd.mpdm.report.kitting;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.kitting.util.DateUtil;
import kd.bd.mpdm.common.mftorder.utils.AuxPropertyHelperUtils;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.report.ReportColumnFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 齐套分析报表查询模板
 *
 */
public abstract class KittingRptListTpl extends AbstractReportListDataPlugin {

    /**
     * Holds, for each thread, the day columns to show as {day offset from timebegin, month/day
     * label} pairs. hiddenZeroColumn writes it, and transformToDataSet and getColumns read it, so
     * the data set fields and the report columns share the same "days_<offset>" keys.
     */
    private final static ThreadLocal<List<Object[]>> showColumnsLocal = new ThreadLocal<>();

    /**
     * @return 表格聚合后需要显示的行数
     */
    abstract int lineNum();

    /**
     * @return 表格聚合后需要显示的行数，不包括汇总行
     */
    abstract int lineNumExcludedTotal();

    /**
     * @return 日期数聚合前，需要显示的纬度列数位置
     */
    abstract int columnNum();

    /**
     *
     * @param planopnumber 计划运算单主键
     * @return 查询该计划运算单下是否齐套的结果
     */
    abstract DataSet queryCPSResult(Long planopnumber);

    /**
     * 根据一条结果确认，在哪个行和开始列，填入数据
     * @param resArray 待聚合数组
     * @param row 待聚合数组结果
     * @param daysSize 有多少天,列数
     * @param dayOffset 该结果实际是在哪一列
     */
    abstract void putValueToArray(Object[][] resArray, Row row, int daysSize, int dayOffset);

    /**
     * @param resMap 聚合后的结果
     * @param daysSize 有多少天
     */
    abstract void qtyArrayTotal(Map<String, Object[][]> resMap, int daysSize);

    /**
     * 初始化值为齐套或者不齐套标志的数组
     * @param fields 需要初始化的数组
     */
    abstract void initFieldArray(Field[] fields);

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object object) throws Throwable {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        //根据单号筛选出符合条件的数据
        DataSet dataSetResult = queryResultsFromService(filterInfo.getString("head_cps_number"));
        //根据物料、开始时间，结束时间，进行第二次筛选
        DataSet dataSetResult2 = filterResults(dataSetResult, filterInfo);
        //根据日期进行聚合
        return countResultsByDate(dataSetResult2, filterInfo);
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        //将所有多选中没有勾选的纬度都隐藏
        Set<String> dimensionSet = getDimensionSet(getQueryParam().getFilter());
        // Only auxproperty, configuredcode and tracknumber can be hidden here. Material, unit and
        // all other columns stay visible whatever dimensions are selected.
        for (AbstractReportColumn column : columns) {
            String fieldKey = ((ReportColumn)column).getFieldKey();
            if (!dimensionSet.contains(fieldKey) && ("auxproperty".equals(fieldKey)
                    || "configuredcode".equals(fieldKey) || "tracknumber".equals(fieldKey))){
                ((ReportColumn)column).setHide(true);
            }
        }
        List<Object[]> showColumns = showColumnsLocal.get();
        ReportColumn rateColumn;
        for (Object[] showColumn : showColumns) {
            // Each day column key is "days_" plus the day offset, so offset 3 gives "days_3",
            // matching the field built in transformToDataSet. Zero values are shown, and the value
            // is formatted as a quantity using the row's unit.
            rateColumn = ReportColumnFactory.createDecimalColumn(new LocaleString(showColumn[1].toString()), "days_" + showColumn[0].toString(), 10);
            rateColumn.setZeroShow(true);
            rateColumn.setFieldType("qty");
            rateColumn.setMeasureUnitField("unit");
            columns.add(rateColumn);
        }
        return columns;
    }

    /**
     * 根据计划运算单编码查询齐套结果
     * @param cpsNumber 计划运算单编码
     */
    private DataSet queryResultsFromService(String cpsNumber) {
        // Reads the kitting analysis bill by bill number from cache, loading only planopnumber. A
        // missing bill or an empty plan operation reference stops the report with a business
        // exception.
        DynamicObject kittingAnalysis = BusinessDataServiceHelper.loadSingleFromCache("mpdm_kittinganalysis", "planopnumber", new QFilter("billno", "=", cpsNumber).toArray());
        if (kittingAnalysis == null || kittingAnalysis.get("planopnumber") == null) {
            throw new KDBizException(ResManager.loadKDString("计划运算单号不存在。", "KittingRptListTpl_1", "bd-mpdm-report", new Object[] {}));
        }
        // The subclass query takes the plan operation's primary key, not the bill number.
        Long planopnumber = (Long) kittingAnalysis.getDynamicObject("planopnumber").getPkValue();
        return queryCPSResult(planopnumber);
    }

    /**
     * 对两个时间段之间的结果进行筛选
     * @param dataSet 待筛选结果
     * @param filterInfo 开始时间和结束时间的载体
     */
    private DataSet filterResults(DataSet dataSet, FilterInfo filterInfo) {
        //根据物料进行筛选
        if (filterInfo.getDynamicObjectCollection("head_material") != null) {
            // Each selected material contributes its primary key, and only rows whose e_material
            // is in that set are kept.
            Set<Long> materialPK = filterInfo.getDynamicObjectCollection("head_material").stream().map(t -> (Long) t.getPkValue()).collect(Collectors.toSet());
            dataSet = dataSet.where(new QFilter("e_material", "in", materialPK).toString());
        }
        //根据开始时间筛选
        if (filterInfo.getDate("timebegin") != null) {
            dataSet = dataSet.where(new FilterFunction() {
                @Override
                public boolean test(Row row) {
                    // The lower bound is moved to the beginning of the timebegin day, so a
                    // requirement on that day is kept at any time of day. The test is "not
                    // before", so a row equal to the bound passes.
                    return !row.getDate("e_requiredate").before(DateUtil.getBeginDate(filterInfo.getDate("timebegin")));
                }
            });
        }
        //根据结束时间筛选
        if (filterInfo.getDate("timeend") != null) {
            dataSet = dataSet.where(new FilterFunction() {
                @Override
                public boolean test(Row row) {
                    // Likewise, the upper bound is the end of the timeend day and is inclusive.
                    return !row.getDate("e_requiredate").after(DateUtil.getEndDate(filterInfo.getDate("timeend")));
                }
            });
        }
        return dataSet;
    }

    /**
     * 根据选择的纬度和日期聚合结果。
     * 所选纬度（物料、辅助属性、配置编码、跟踪号）相同的结果聚合到同一组
     *
     * @param dataSet 待处理结果
     * @param filterInfo 筛选信息
     * @return 聚合后的结果
     */
    private DataSet countResultsByDate(DataSet dataSet, FilterInfo filterInfo) {
        Set<String> dimensionSet = getDimensionSet(getQueryParam().getFilter());
        Date startDate = filterInfo.getDate("timebegin");
        Date endDate = filterInfo.getDate("timeend");
        // Both ends are counted. If timebegin and timeend are 30 days apart at day level,
        // getDaysDiff returns 30 and the arrays get 31 day columns.
        int daysSize = getDaysDiff(startDate, endDate) + 1;
        Map<String, Object[][]> resMap = new HashMap<>();
        //聚合后的结果，其中，第0列到第4列为纬度，分别为，物料、单位、配置编码、跟踪号、辅助属性。
        int i;
        for (Row row : dataSet) {
            // Rows without a material are dropped before grouping.
            if (row.get("e_material") == null) {
                continue;
            }
            // Rows with equal values in the selected dimensions share one key and therefore one
            // array, so unselected dimensions are merged together.
            String hash = getFieldHash(row, dimensionSet);
            //初始化数组，日期列置为0
            if (!resMap.containsKey(hash)) {
                // Each group has lineNum() lines. The first columnNum() columns hold dimension and
                // flag values, and the next daysSize columns hold one quantity per day. These
                // start at zero so that later sums and the zero check in hiddenZeroColumn always
                // find BigDecimal values.
                Object[][] newArray = new Object[lineNum()][daysSize + columnNum()];
                for (i = 0; i < lineNum(); i++) {
                    Arrays.fill(newArray[i], columnNum(), daysSize + columnNum(), BigDecimal.ZERO);
                }
                resMap.put(hash, newArray);
            }
            Object[][] resArray = resMap.get(hash);
            // Dimension ids are rewritten on every line of the group for each row. When unselected
            // dimensions differ within a group, the last row read wins.
            for (i = 0; i < lineNum(); i++) {
                resArray[i][0] = row.getLong("e_material");
                resArray[i][1] = row.getLong("e_unit");
                resArray[i][2] = row.getLong("e_configuredcode");
                resArray[i][3] = row.getLong("e_tracknumber");
                resArray[i][4] = row.getLong("e_auxpty");
            }
            //读取运算具体结果
            putValueToArray(resArray, row, daysSize, getDaysDiff(startDate, row.getDate("e_requiredate")));
        }
        // Totals must be filled before the zero check. The zero check must run before
        // transformToDataSet, which reads the column list it stores.
        qtyArrayTotal(resMap, daysSize);
        hiddenZeroColumn(resMap, daysSize, startDate);
        return transformToDataSet(resMap);
    }

    /**
     * 将结果数组，每列汇总，全部为0的列隐藏掉
     * @param resMap 需要进行处理的数组
     * @param daysSize 有多少天
     */
    private void hiddenZeroColumn(Map<String, Object[][]> resMap, int daysSize, Date startDate) {
        // showArray[j] becomes true when any group has a non-zero quantity on day j in any line
        // below lineNumExcludedTotal(). Total lines are not checked.
        boolean[] showArray = new boolean[daysSize];
        for (Object[][] res : resMap.values()) {
            for (int i = 0; i < lineNumExcludedTotal(); i++) {
                for (int j = 0; j < daysSize; j++) {
                    if (BigDecimal.ZERO.compareTo((BigDecimal) res[i][j + columnNum()]) != 0) {
                        showArray[j] = true;
                    }
                }
            }
        }
        List<Object[]> showColumns = new ArrayList<>();
        int month;
        int day;
        Calendar calendar;
        for (int i = 0; i < daysSize; i++) {
            if (showArray[i]) {
                calendar = Calendar.getInstance();
                calendar.setTime(startDate);
                calendar.add(Calendar.DATE, i);
                // Calendar months are zero-based, so one is added. The two numbers then fill the
                // localized month/day label format.
                month = calendar.get(Calendar.MONTH) + 1;
                day = calendar.get(Calendar.DATE);
                showColumns.add(new Object[] {i,
                        String.format(ResManager.loadKDString("%1$d月%2$d日", "KittingRptListTpl_2"
                        , "bd-mpdm-report", new Object[] {}), month, day)});
            }
        }
        showColumnsLocal.set(showColumns);
    }

    /**
     * 将原始的物料、单位、日期、齐/不齐套标志转换为DataSet
     * @param resMap 待转换的数据
     * @return DataSet
     */
    private DataSet transformToDataSet(Map<String, Object[][]> resMap) {
        List<Object[]> showColumns = showColumnsLocal.get();
        Algo algo = Algo.create("aglo_ShortRpt");
        // The fields are columnNum() leading fields followed by one field per shown day. Fields 0
        // to 4 are set here, and initFieldArray fills the remaining leading fields.
        Field[] fields = new Field[showColumns.size() + columnNum()];
        //第0列为物料，第1列为单位，第2列为配置代码，第3列为跟踪号，第4列为辅助属性
        fields[0] = new Field("material", DataType.LongType);
        fields[1] = new Field("unit", DataType.LongType);
        fields[2] = new Field("configuredcode", DataType.LongType);
        fields[3] = new Field("tracknumber", DataType.LongType);
        fields[4] = new Field("auxproperty", DataType.LongType);
        initFieldArray(fields);
        //从第columnNum()列开始为各日期的数量字段
        int pointer = columnNum();
        for (Object[] showColumn : showColumns) {
            fields[pointer++] = new Field("days_" + showColumn[0], DataType.BigDecimalType);
        }
        DataSetBuilder dataSetBuilder = algo.createDataSetBuilder(new RowMeta(fields));
        Object[] newObjects;
        int j;
        int show;
        int newObjectSize = showColumns.size() + columnNum();
        // Each group emits lineNum() rows, and the day columns are compacted so that only shown
        // days remain.
        for (Object[][] value : resMap.values()) {
            for (int i = 0; i < lineNum(); i++) {
                newObjects = new Object[newObjectSize];
                //数组的前columnNum()列可以直接拷贝
                System.arraycopy(value[i], 0, newObjects, 0, columnNum());
                for (j = columnNum(); j < newObjectSize; j++) {
                    // Output column j maps back to the array through the stored day offset. If the
                    // shown offsets are 2 and 5, output columns columnNum() and columnNum()+1 take
                    // array columns columnNum()+2 and columnNum()+5.
                    show = (int)showColumns.get(j - columnNum())[0];
                    //newObjects的第j列对应value的第show + columnNum()列
                    newObjects[j] = value[i][show + columnNum()];
                }
                dataSetBuilder.append(newObjects);
            }
        }
        return dataSetBuilder.build();
    }

    /**
     * 获取选择的纬度集合
     * @param filterInfo 查询信息
     * @return 选择的纬度集合
     */
    private Set<String> getDimensionSet(FilterInfo filterInfo) {
        // Splits the comma-separated multi-select value and drops empty parts, so
        // ",material,tracknumber," gives {material, tracknumber}.
        String dimensionStr = filterInfo.getString("head_dimension");
        return Arrays.stream(dimensionStr.split(",")).filter(t -> !"".equals(t)).collect(Collectors.toSet());
    }

    private Map<Long, String> queryAuxString(DataSet dataSet) {
        // Collects the distinct non-zero auxiliary property ids in the data set.
        // AuxPropertyHelperUtils then resolves them to display strings keyed by id.
        Set<Long> auxPropIds = new HashSet<>();
        for (Row row : dataSet) {
            if (row.getLong("e_auxpty") != 0) {
                auxPropIds.add(row.getLong("e_auxpty"));
            }
        }
        return AuxPropertyHelperUtils.getAuxPropertyStringByIds(auxPropIds);
    }


    /**
     * 根据选择的纬度，拼接标记字符串
     * @param row 待拼接的数据
     * @param dimensionSet 选择的纬度
     * @return 拼接后的字符串
     */
    private String getFieldHash(Row row, Set<String> dimensionSet) {
        // Joins the selected dimension ids with "@@" in a fixed order: material, auxiliary
        // property, configured code, track number. Material 100 with auxiliary property 7 gives
        // "100@@7", so the key does not depend on the order of selection.
        StringJoiner hash = new StringJoiner("@@");
        if (dimensionSet.contains("material")) {
            hash.add(row.getLong("e_material").toString());
        }
        if (dimensionSet.contains("auxproperty")) {
            hash.add(row.getLong("e_auxpty").toString());
        }
        if (dimensionSet.contains("configuredcode")) {
            hash.add(row.getLong("e_configuredcode").toString());
        }
        if (dimensionSet.contains("tracknumber")) {
            hash.add(row.getLong("e_tracknumber").toString());
        }
        return hash.toString();
    }

    /**
     * Truncates both dates to midnight and divides the millisecond gap by one day to get whole
     * calendar days. A start in the afternoon and an end in the morning two days later give 2. An
     * end before the start gives a negative count.
     */
    private int getDaysDiff(Date startDate, Date endDate) {
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate);
        setMidnight(startCal);
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(endDate);
        setMidnight(endCal);
        long diffInMillis = endCal.getTimeInMillis() - startCal.getTimeInMillis();
        return (int) (diffInMillis / (24 * 60 * 60 * 1000));
    }

    /**
     * Clears the time-of-day fields in place on the given calendar, so only the date part remains.
     */
    private void setMidnight(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }
}
