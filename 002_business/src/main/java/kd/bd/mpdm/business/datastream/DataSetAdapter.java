/*
 * Implements the DataStream operations on top of a kd.bos.algo DataSet by wrapping each common
 * function in the matching Algo function and converting Row values to Object[] arrays. The adapter
 * is mutable: filter, map, orderBy, union, coGroup and the group reductions replace the held
 * DataSet and return this same object, so a caller must use copy to keep an earlier state. Joins
 * and co-groups can rename every right-side field with a leading underscore so names do not clash.
 * coGroup is built from two group-collapsing reductions, a left join and a final reduce that
 * rebuilds each side's rows.
 */
package kd.bd.mpdm.business.datastream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.DataSetUtils;
import kd.bos.algo.Algo;
import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.dataentity.Tuple;

/**
 * 适配DataSet到统一的DataStream接口
 */
public class DataSetAdapter implements DataStream {

    /**
     * Names of the AnyType field that holds one key group's rows as a list of Object[], one name
     * for each side.
     */
    private static final String LEFT_GROUP_DATA = "_leftgroupdata_";
    private static final String RIGHT_GROUP_DATA = "_rightgroupdata_";

    /**
     * Not final, because every transforming call swaps in the DataSet it produces.
     */
    private DataSet dataSet;

    /**
     * Instantiates a new Data set adapter.
     *
     * @param dataSet the data set
     */
    public DataSetAdapter(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    @Override
    public RowMeta getRowMeta() {
        return dataSet.getRowMeta();
    }

    @Override
    public DataStream filter(CommonFilterFunction filterFunction) {
        this.dataSet = this.dataSet.filter(new FilterFunction() {

            private static final long serialVersionUID = 7370154613372130476L;

            @Override
            public boolean test(Row value) {
                // Each row is converted to an Object[] in row-meta order before the common
                // function sees it.
                return filterFunction.test(RowUtil.toArray(value));
            }
        });
        return this;
    }

    @Override
    public DataStream map(CommonMapFunction mapFunction) {
        this.dataSet = this.dataSet.map(new MapFunction() {

            private static final long serialVersionUID = -6137566756788902301L;

            @Override
            public Object[] map(Row row) {
                return mapFunction.map(RowUtil.toArray(row));
            }

            @Override
            public RowMeta getResultRowMeta() {
                // The result meta comes from the common function, so the arrays it returns must
                // match that meta.
                return mapFunction.getResultRowMeta();
            }
        });
        return this;
    }

    @Override
    public DataStream orderBy(String[] orderBy) {
        this.dataSet = this.dataSet.orderBy(orderBy);
        return this;
    }

    @Override
    public DataStream copy() {
        // Only copy yields a second adapter; the other operations change this one.
        return new DataSetAdapter(this.dataSet.copy());
    }

    @Override
    public DataStream union(DataStream dataStream) {
        // The argument must be backed by a DataSet, as the cast requires.
        this.dataSet = this.dataSet.union((DataSet) dataStream.getSource());
        return this;
    }

    @Override
    public JoinDataStream join(DataStream dataStream, JoinType joinType, boolean hasDuplicateField) {
        DataSet rightDataSet = (DataSet) dataStream.getSource();
        // With duplicate fields the right side is renamed first, so "id" becomes "_id". Both row
        // metas and the flag are then passed to the join adapter.
        if (hasDuplicateField) {
            rightDataSet = updateFieldName(rightDataSet);
        }
        JoinDataSet joinDataSet = this.dataSet.join(rightDataSet, joinType);
        return new JoinDataSetAdapter(joinDataSet, this.dataSet.getRowMeta(),
                rightDataSet.getRowMeta(), hasDuplicateField);
    }

    @Override
    public DataStream coGroup(DataStream dataStream, List<Tuple<String, String>> onFieldList,
            CommonCoGroupFunction coGroupFunction, boolean hasDuplicateField) {
        DataSet rightDataSet = (DataSet) dataStream.getSource();
        if (hasDuplicateField) {
            rightDataSet = updateFieldName(rightDataSet);
        }

        List<String> leftOnFieldList = new ArrayList<>(10);
        List<String> rightOnFieldList = new ArrayList<>(10);
        // Right key names get the same underscore prefix so they still match the renamed right
        // fields.
        for (Tuple<String, String> tuple : onFieldList) {
            String leftOnField = tuple.item1;
            String rightOnField = tuple.item2;
            if (hasDuplicateField) {
                rightOnField = "_" + rightOnField;
            }
            leftOnFieldList.add(leftOnField);
            rightOnFieldList.add(rightOnField);
        }

        // These metas are captured before merging, so they describe the arrays stored in the group
        // lists and are used later to rebuild them.
        RowMeta leftRowMeta = this.dataSet.getRowMeta();
        RowMeta rightRowMeta = rightDataSet.getRowMeta();
        // Each side is collapsed to one row per key, holding the key fields plus a list of that
        // key's full rows. For example, left keys 1,1 and right keys 1,1,1 become one left row [1,
        // list of 2] and one right row [1, list of 3].
        this.dataSet = mergeGroupData(this.dataSet, leftRowMeta, leftOnFieldList, LEFT_GROUP_DATA);
        rightDataSet = mergeGroupData(rightDataSet, rightRowMeta, rightOnFieldList, RIGHT_GROUP_DATA);

        // This is a left join, so keys found only on the right are dropped and left keys without a
        // match get a null right list.
        JoinDataSet joinDataSet = this.dataSet.leftJoin(rightDataSet);
        int leftOnFieldListSize = leftOnFieldList.size();
        for (int i = 0; i < leftOnFieldListSize; i++) {
            joinDataSet = joinDataSet.on(leftOnFieldList.get(i), rightOnFieldList.get(i));
        }

        // this.dataSet now has the merged meta, so this selects the left keys and the left list,
        // plus the right list from the right side.
        this.dataSet = joinDataSet.select(this.dataSet.getRowMeta().getFieldNames(),
                new String[] {RIGHT_GROUP_DATA}).finish();
        // Each key now has exactly one joined row, such as [1, list of 2, list of 3] in the
        // example. The reduce then hands the function iterators over 2 and 3 rows.
        this.dataSet = this.dataSet.groupBy(leftOnFieldList.toArray(new String[0])).reduceGroup(
                new ReduceGroupFunctionWithCollector() {

                    private static final long serialVersionUID = 6891978739107448246L;

                    @Override
                    public void reduce(Iterator<Row> iterator, Collector collector) {
                        // A separate Algo instance is created for every group to build the two
                        // temporary DataSets.
                        Algo algo = Algo.create(this.getClass().getSimpleName());
                        DataSetBuilder leftDataSetBuilder = algo.createDataSetBuilder(leftRowMeta);
                        DataSetBuilder rightDataSetBuilder = algo.createDataSetBuilder(rightRowMeta);
                        while (iterator.hasNext()) {
                            Row row = iterator.next();
                            appendRow(row, LEFT_GROUP_DATA, leftDataSetBuilder);
                            appendRow(row, RIGHT_GROUP_DATA, rightDataSetBuilder);
                        }
                        // 将左右两侧的分组数据转换为数组迭代器
                        Iterator<Object[]> leftIterator = DataSetUtils.wrapIterator(leftDataSetBuilder.build().iterator());
                        Iterator<Object[]> rightIterator = DataSetUtils.wrapIterator(rightDataSetBuilder.build().iterator());
                        coGroupFunction.coGroup(leftIterator, rightIterator, new RowCollectorAdapter(collector));
                    }

                    private void appendRow(Row row, String groupDataKey, DataSetBuilder dataSetBuilder) {
                        Object groupData = row.get(groupDataKey);
                        // A null right list from an unmatched key fails this check, so the right
                        // iterator is simply empty.
                        if (groupData instanceof List) {
                            List<Object[]> groupDataList = (List<Object[]>) groupData;
                            for (Object[] values : groupDataList) {
                                dataSetBuilder.append(values);
                            }
                        }
                    }

                    @Override
                    public RowMeta getResultRowMeta() {
                        return coGroupFunction.getResultRowMeta();
                    }
                });
        return this;
    }

    @Override
    public DataStream reduceGroup(String[] groupBy, CommonGroupReduceFunction groupReduceFunction) {
        GroupbyDataSet groupbyDataSet;
        // A null or empty key array calls groupBy with no fields.
        if (groupBy == null || groupBy.length == 0) {
            groupbyDataSet = this.dataSet.groupBy();
        } else {
            groupbyDataSet = this.dataSet.groupBy(groupBy);
        }
        this.dataSet = groupbyDataSet.reduceGroup(new ReduceGroupFunctionWithCollector() {

            private static final long serialVersionUID = 6891978739107448246L;

            @Override
            public void reduce(Iterator<Row> iterator, Collector collector) {
                Iterator<Object[]> newIterator = DataSetUtils.wrapIterator(iterator);
                groupReduceFunction.reduce(newIterator, new RowCollectorAdapter(collector));
            }

            @Override
            public RowMeta getResultRowMeta() {
                return groupReduceFunction.getResultRowMeta();
            }
        });
        return this;
    }

    @Override
    public DataStream combineReduceGroup(String[] groupBy,
                                         CommonGroupCombineReduceFunction groupCombineReduceFunction) {
        // Only reduce runs here; this adapter never calls the function's combine step.
        return reduceGroup(groupBy, groupCombineReduceFunction);
    }

    /**
     * Gets id.
     *
     * @return the id
     */
    public String getId() {
        // The cast throws a ClassCastException if the held DataSet is not an AbstractDataSet.
        return ((AbstractDataSet) this.dataSet).getId();
    }

    @Override
    public Object getSource() {
        return this.dataSet;
    }

    private DataSet mergeGroupData(DataSet dataSet, RowMeta rowMeta, List<String> groupByList, String groupDataKey) {
        // Key fields are copied and keep the row meta's order, not the list's order. A key name
        // not found in the meta is left out, and the list field is appended last.
        List<Field> groupByFields = Arrays.stream(rowMeta.getFields())
                .filter(field -> groupByList.contains(field.getAlias()))
                .map(Field::copy)
                .collect(Collectors.toList());
        groupByFields.add(new Field(groupDataKey, DataType.AnyType));

        final RowMeta resultRowMeta = new RowMeta(groupByFields.toArray(new Field[]{}));
        return dataSet.groupBy(groupByList.toArray(new String[0])).reduceGroup(
                new ReduceGroupFunctionWithCollector() {

            private static final long serialVersionUID = 6891978739107448246L;

            @Override
            public void reduce(Iterator<Row> iterator, Collector collector) {
                List<Object[]> groupData = new ArrayList<>(10);
                Object[] values = new Object[resultRowMeta.getFieldCount()];
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    // Key values are read from the first row only, because every row in a group
                    // shares them.
                    if (groupData.isEmpty()) {
                        // The field count minus the trailing list field equals the number of key
                        // fields found.
                        int leftOnFieldListSize = resultRowMeta.getFieldCount() - 1;
                        for (int i = 0; i < leftOnFieldListSize; i++) {
                            String leftOnField = groupByFields.get(i).getAlias();
                            values[i] = row.get(leftOnField);
                        }
                    }
                    groupData.add(RowUtil.toArray(row));
                }
                values[resultRowMeta.getFieldCount() - 1] = groupData;
                collector.collect(values);
            }

            @Override
            public RowMeta getResultRowMeta() {
                return resultRowMeta;
            }
        });
    }

    private DataSet updateFieldName(DataSet rightDataSet) {
        RowMeta rowMeta = rightDataSet.getRowMeta();
        Field[] resultFields = Arrays.stream(rowMeta.getFields())
                .map(this::doUpdateFieldName).toArray(Field[]::new);
        final RowMeta resultRowMeta = new RowMeta(resultFields);
        // Values pass through unchanged and only the declared meta changes, so each column keeps
        // its position under its new name.
        rightDataSet = rightDataSet.map(new MapFunction() {

            private static final long serialVersionUID = -1062234289722246378L;

            @Override
            public Object[] map(Row row) {
                return RowUtil.toArray(row);
            }

            @Override
            public RowMeta getResultRowMeta() {
                return resultRowMeta;
            }
        });
        return rightDataSet;
    }

    private Field doUpdateFieldName(Field field) {
        Field copy = field.copy();
        String alias = field.getAlias();
        // Both the name and the alias get the prefix, so "qty" becomes "_qty".
        alias = "_" + alias;
        copy.setName(alias);
        copy.setAlias(alias);
        return copy;
    }
}
