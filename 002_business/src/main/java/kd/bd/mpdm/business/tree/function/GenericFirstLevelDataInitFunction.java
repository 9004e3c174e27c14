/*
 * Turns each source row into a first-level tree node in the result row layout. The row's values
 * are copied into a wider array. The pid and level fixed at construction are written, the node is
 * marked as a leaf, and a fresh row id is taken from the shared cache counter named by the query
 * context. Subclasses add their own fields through onMap, which runs after these columns are set.
 */
package kd.bd.mpdm.business.tree.function;

import kd.bd.mpdm.business.tree.TreeQueryContext;
import kd.bd.mpdm.business.tree.support.TreeQueryEngineUtils;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;

public class GenericFirstLevelDataInitFunction extends MapFunction {
    private static final long serialVersionUID = 1721424076634372167L;
    protected final int pidIndex;
    protected final int rowIdIndex;
    protected final int levelIndex;
    protected final int isLeafIndex;
    protected final int longNumberIndex;

    protected final int pid;
    protected final int level;
    protected final RowMeta rowMeta;
    protected final TreeQueryContext treeQueryContext;

    /**
     * Field positions are looked up once here from rowMeta, so map only indexes arrays; rowMeta
     * must contain every named column.
     */
    public GenericFirstLevelDataInitFunction(int pid, int level, RowMeta rowMeta, TreeQueryContext treeQueryContext) {
        this.pid = pid;
        this.level = level;
        this.rowMeta = rowMeta;
        this.treeQueryContext = treeQueryContext;
        this.pidIndex = rowMeta.getFieldIndex("pid");
        this.rowIdIndex = rowMeta.getFieldIndex("rowid");
        this.levelIndex = rowMeta.getFieldIndex("level");
        this.isLeafIndex = rowMeta.getFieldIndex("isLeaf");
        this.longNumberIndex = rowMeta.getFieldIndex("longnumber");
    }

    @Override
    public Object[] map(Row row) {
        Object[] values = RowUtil.toArray(row);
        Object[] newVaues = new Object[rowMeta.getFieldCount()];
        // Input values fill the leading slots, so the input row must not have more fields than
        // rowMeta; any trailing slots stay null until set below or in onMap.
        System.arraycopy(values, 0, newVaues, 0, values.length);
        newVaues[pidIndex] = pid;
        newVaues[levelIndex] = level;
        newVaues[isLeafIndex] = true;
        newVaues[rowIdIndex] = TreeQueryEngineUtils.incrCache(this.treeQueryContext.getRowIdCacheKey());
        // 子类回调，可补充各自的字段值
        onMap(newVaues);
        return newVaues;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    protected void onMap(Object[] values) {

    }
}
