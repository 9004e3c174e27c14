/*
 * Defines an engine-neutral pipeline of row-level operations over Object[] values, whose
 * implementations either return the same stream after mutating it or a new one. Joins go through a
 * JoinDataStream that finishes back into a DataStream.
 */
package kd.bd.mpdm.business.datastream;

import java.util.List;

import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.Tuple;

public interface DataStream {

    DataStream copy();

    /**
     * Exposes the wrapped engine object; implementations cast the other stream's source to their
     * own type when combining two streams.
     */
    Object getSource();

    RowMeta getRowMeta();

    DataStream orderBy(String[] orderBy);

    DataStream union(DataStream dataStream);

    DataStream map(CommonMapFunction mapFunction);

    DataStream filter(CommonFilterFunction filterFunction);

    JoinDataStream join(DataStream dataStream, JoinType joinType, boolean hasDuplicateField);

    DataStream coGroup(DataStream dataStream,
        List<Tuple<String, String>> onFieldNameList,
        CommonCoGroupFunction coGroupFunction,
        boolean hasDuplicateField);

    DataStream reduceGroup(String[] groupBy, CommonGroupReduceFunction groupReduceFunction);

    DataStream combineReduceGroup(String[] groupBy, CommonGroupCombineReduceFunction groupCombineReduceFunction);

    /**
     * Co-groups without the duplicate-field handling flag.
     */
    default DataStream coGroup(DataStream dataStream, List<Tuple<String, String>> onFieldNameList,
        CommonCoGroupFunction coGroupFunction) {
        return coGroup(dataStream, onFieldNameList, coGroupFunction, false);
    }

    /**
     * The one-argument join helpers fix the join type and pass false for hasDuplicateField.
     */
    default JoinDataStream join(DataStream dataStream) {
        return join(dataStream, JoinType.INNER, false);
    }

    default JoinDataStream leftJoin(DataStream dataStream) {
        return join(dataStream, JoinType.LEFT, false);
    }

    default JoinDataStream rightJoin(DataStream dataStream) {
        return join(dataStream, JoinType.RIGHT, false);
    }

    default JoinDataStream fullJoin(DataStream dataStream) {
        return join(dataStream, JoinType.FULL, false);
    }

}
