/*
 * Sets the leaf flag on each node of a level by co-grouping it with rows of the level below. A
 * group whose right side is empty has no children, so its left rows are marked as leaves. When the
 * expand method asks for the last level only, non-leaf rows are dropped instead of collected.
 */
package kd.bd.mpdm.business.tree.function;

import java.util.Iterator;

import kd.bd.mpdm.business.datastream.CommonCoGroupFunction;
import kd.bd.mpdm.business.datastream.RowCollector;
import kd.bd.mpdm.business.tree.TreeQueryContext;
import kd.bd.mpdm.business.tree.support.TreeQueryEngineUtils;
import kd.bos.algo.RowMeta;

public class ParentLevelDataCoGroupFunction extends CommonCoGroupFunction {
    private static final long serialVersionUID = 8075627712901227806L;
    private final int isLeafIndex;
    private final RowMeta rowMeta;
    private final TreeQueryContext treeQueryContext;

    public ParentLevelDataCoGroupFunction(RowMeta rowMeta, TreeQueryContext treeQueryContext) {
        this.rowMeta = rowMeta;
        this.treeQueryContext = treeQueryContext;
        this.isLeafIndex = rowMeta.getFieldIndex("isleaf");
    }

    @Override
    protected void coGroup(Iterator<Object[]> leftIterator, Iterator<Object[]> rightIterator, RowCollector collector) {
        // Leaf status is decided once per group, before any left row is read, and applies to all
        // of them; left arrays are changed in place.
        boolean isLeaf = !rightIterator.hasNext();
        while (leftIterator.hasNext()) {
            Object[] values = leftIterator.next();
            // 只返回末级，则只有叶子节点才需要收集
            if (TreeQueryEngineUtils.isOnlyLastLevel(this.treeQueryContext) && !isLeaf) {
                continue;
            }
            values[this.isLeafIndex] = isLeaf;
            collector.collect(values);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }
}
