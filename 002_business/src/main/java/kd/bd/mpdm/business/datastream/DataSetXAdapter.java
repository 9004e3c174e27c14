/*
 * Wraps a distributed AlgoX DataSetX behind the engine-neutral DataStream API, so callers write
 * filter, map, join, co-group and group-reduce logic against plain Object[] rows. Each user
 * function is put inside an anonymous AlgoX function that converts RowX rows or Iterable<RowX>
 * groups to Object[] values or Iterator<Object[]> and delegates to it. Most operations replace the
 * wrapped dataSetX and return this, so a chain of calls builds one growing pipeline on a single
 * adapter. join is the exception: it leaves this adapter untouched and hands back a
 * JoinDataSetXAdapter for further on/select/with calls.
 */
package kd.bd.mpdm.business.datastream;

import java.util.Iterator;
import java.util.List;

import kd.bd.mpdm.common.utils.DataSetUtils;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupDataSetX;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.GroupCombineReduceFunction;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.Grouper;
import kd.bos.algox.JoinDataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.Tuple;

public class DataSetXAdapter implements DataStream {

    /**
     * Current end of the pipeline; reassigned by every transforming call, so any reference to this
     * adapter sees all later steps too.
     */
    private DataSetX dataSetX;

    public DataSetXAdapter(DataSetX dataSetX) {
        this.dataSetX = dataSetX;
    }

    @Override
    public RowMeta getRowMeta() {
        return dataSetX.getRowMeta();
    }

    @Override
    public DataStream filter(CommonFilterFunction filterFunction) {
        // Only rows for which the user filter returns true on their raw values are kept.
        dataSetX = dataSetX.filter(new FilterFunction() {
            private static final long serialVersionUID = 8097355093157995855L;

            @Override
            public boolean test(RowX rowX) {
                return filterFunction.test(rowX.values());
            }
        });
        return this;
    }

    @Override
    public DataStream map(CommonMapFunction mapFunction) {
        dataSetX = dataSetX.map(new MapFunction() {
            private static final long serialVersionUID = 5895368924405860119L;

            @Override
            public RowX map(RowX rowX) {
                // The user function returns a plain array, which is wrapped back into a RowX; its
                // layout must match getResultRowMeta below.
                return new RowX(mapFunction.map(rowX.values()));
            }

            @Override
            public RowMeta getResultRowMeta() {
                return mapFunction.getResultRowMeta();
            }
        });

        return this;
    }

    @Override
    public DataStream orderBy(String[] orderBy) {
        this.dataSetX = dataSetX.orderBy(orderBy);
        return this;
    }

    /**
     * The new adapter starts from the current DataSetX, so later calls on either adapter move only
     * that adapter's own reference.
     */
    @Override
    public DataStream copy() {
        return new DataSetXAdapter(this.dataSetX);
    }

    @Override
    public DataStream union(DataStream dataStream) {
        // The other stream's source is cast to DataSetX, so only AlgoX-backed streams can be
        // unioned here; any other source type throws ClassCastException.
        this.dataSetX = dataSetX.union((DataSetX) dataStream.getSource());
        return this;
    }

    @Override
    public JoinDataStream join(DataStream dataStream, JoinType joinType, boolean hasDuplicateField) {
        DataSetX rightDataSetX = (DataSetX) dataStream.getSource();
        JoinDataSetX joinDataSetX;
        // The join kind is picked by comparing joinType: LEFT, INNER and RIGHT map to their own
        // methods, and any other value, such as FULL, falls through to fullJoin.
        if (joinType == JoinType.LEFT) {
            joinDataSetX = this.dataSetX.leftJoin(rightDataSetX);
        } else if (joinType == JoinType.INNER) {
            joinDataSetX = this.dataSetX.join(rightDataSetX);
        } else if (joinType == JoinType.RIGHT) {
            joinDataSetX = this.dataSetX.rightJoin(rightDataSetX);
        } else {
            joinDataSetX = this.dataSetX.fullJoin(rightDataSetX);
        }

        return new JoinDataSetXAdapter(joinDataSetX);
    }

    @Override
    public DataStream coGroup(DataStream dataStream,
        List<Tuple<String, String>> onFieldList,
        CommonCoGroupFunction coGroupFunction,
        boolean hasDuplicateField) {
        // The co-group function converts both sides of each key group to Iterator<Object[]> and
        // collects its output through a RowXCollectorAdapter.
        CoGroupDataSetX coGroupDataSetX =
            this.dataSetX.coGroup((DataSetX) dataStream.getSource(), new CoGroupFunction() {
                private static final long serialVersionUID = 421419314505356050L;

                @Override
                public void coGroup(Iterable<RowX> leftIterable, Iterable<RowX> rightIterable, Collector collector) {
                    Iterator<Object[]> leftIterator = DataSetUtils.toIterator(leftIterable);
                    Iterator<Object[]> rightIterator = DataSetUtils.toIterator(rightIterable);

                    coGroupFunction.coGroup(leftIterator, rightIterator, new RowXCollectorAdapter(collector));
                }

                @Override
                public RowMeta getResultRowMeta() {
                    return coGroupFunction.getResultRowMeta();
                }
            });
        // Each tuple adds one key pair, item1 on the left and item2 on the right, in list order;
        // an empty list adds no keys.
        for (Tuple<String, String> tuple : onFieldList) {
            coGroupDataSetX = coGroupDataSetX.on(tuple.item1, tuple.item2);
        }
        this.dataSetX = coGroupDataSetX;

        return this;
    }

    @Override
    public DataStream reduceGroup(String[] groupBy, CommonGroupReduceFunction groupReduceFunction) {
        Grouper grouper;
        // A null groupBy is replaced with an empty array, so groupBy is never handed null.
        if (groupBy != null && groupBy.length != 0) {
            grouper = this.dataSetX.groupBy(groupBy);
        } else {
            grouper = this.dataSetX.groupBy(new String[0]);
        }
        // The user reducer receives each group as Iterator<Object[]> and emits rows through a
        // collector that wraps them into RowX.
        this.dataSetX = grouper.reduceGroup(new GroupReduceFunction() {
            private static final long serialVersionUID = -2748321378722343737L;

            @Override
            public void reduce(Iterable<RowX> iterable, Collector collector) {
                Iterator<Object[]> newIterator = DataSetUtils.toIterator(iterable);

                groupReduceFunction.reduce(newIterator, new RowXCollectorAdapter(collector));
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
        Grouper grouper;
        if (groupBy != null && groupBy.length != 0) {
            grouper = this.dataSetX.groupBy(groupBy);
        } else {
            grouper = this.dataSetX.groupBy(new String[0]);
        }

        // The engine calls combine and reduce separately, and both hand their groups to the user
        // function as Object[] iterators.
        this.dataSetX = grouper.combineReduceGroup(new GroupCombineReduceFunction() {
            private static final long serialVersionUID = 5837916698056325111L;

            @Override
            public void combine(Iterable<RowX> iterable, Collector collector) {
                Iterator<Object[]> iterator = DataSetUtils.toIterator(iterable);

                groupCombineReduceFunction.combine(iterator, new RowXCollectorAdapter(collector));
            }

            @Override
            public void reduce(Iterable<RowX> iterable, Collector collector) {
                Iterator<Object[]> iterator = DataSetUtils.toIterator(iterable);
                groupCombineReduceFunction.reduce(iterator, new RowXCollectorAdapter(collector));
            }

            @Override
            public RowMeta getResultRowMeta() {
                return groupCombineReduceFunction.getResultRowMeta();
            }
        });

        return this;
    }

    /**
     * Returned as DataSetX so another adapter's union, join or coGroup can cast it.
     */
    @Override
    public DataSetX getSource() {
        return dataSetX;
    }
}
