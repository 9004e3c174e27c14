/*
 * Builds the next tree level by joining child rows on the left to parent rows on the right. Each
 * result copies the child values widened to the result layout and takes the parent's row id as its
 * pid. It also gets the level given at construction and a new row id from the shared counter.
 * Every joined node starts as a leaf, and onJoin lets subclasses fill more fields from the parent
 * row.
 */
package kd.bd.mpdm.business.tree.function;

import java.util.Arrays;

import kd.bd.mpdm.business.datastream.CommonJoinFunction;
import kd.bd.mpdm.business.tree.TreeQueryContext;
import kd.bd.mpdm.business.tree.support.TreeQueryEngineUtils;
import kd.bos.algo.RowMeta;

public class GenericLevelDataJoinFunction extends CommonJoinFunction {
    private static final long serialVersionUID = -2247524029892345362L;
    protected final int pidIndex;
    protected final int rowIdIndex;
    protected final int levelIndex;
    protected final int isLeafIndex;
    protected final int longNumberIndex;

    protected final int level;
    protected final RowMeta rowMeta;
    protected final TreeQueryContext treeQueryContext;

    public GenericLevelDataJoinFunction(TreeQueryContext treeQueryContext, int level, RowMeta rowMeta) {
        this.level = level;
        this.rowMeta = rowMeta;
        this.treeQueryContext = treeQueryContext;
        this.pidIndex = rowMeta.getFieldIndex("pid");
        this.rowIdIndex = rowMeta.getFieldIndex("rowid");
        this.levelIndex = rowMeta.getFieldIndex("level");
        this.isLeafIndex = rowMeta.getFieldIndex("isleaf");
        this.longNumberIndex = rowMeta.getFieldIndex("longnumber");
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    protected Object[] join(Object[] leftValues, Object[] rightValues) {
        // Arrays.copyOf pads with nulls when rowMeta has more fields than the left row, and
        // truncates if it has fewer.
        Object[] newVaues = Arrays.copyOf(leftValues, this.rowMeta.getFieldCount());
        newVaues[levelIndex] = level;
        newVaues[isLeafIndex] = true;
        // The parent array is read with rowIdIndex from this rowMeta, so parent rows must use the
        // same column positions.
        newVaues[pidIndex] = rightValues[rowIdIndex];
        newVaues[rowIdIndex] = TreeQueryEngineUtils.incrCache(this.treeQueryContext.getRowIdCacheKey());
        onJoin(newVaues, rightValues);
        return newVaues;
    }

    // 子类回调，可根据父级数据补充字段值
    protected void onJoin(Object[] values, Object[] parentValues) {

    }

}
