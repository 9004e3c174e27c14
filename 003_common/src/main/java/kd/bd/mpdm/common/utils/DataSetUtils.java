/*
 * Helpers for the Algo dataset API. They build a dataset from an Object[] iterator and row
 * metadata, and split a dataset's distinct key values into batches that a caller-supplied function
 * turns into Input sources. They also extend row metadata with extra fields and adapt row
 * iterators to Object[] iterators.
 */
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.algox.RowX;

public class DataSetUtils {

    /**
     * Largest number of distinct key values handed to the function in one call.
     */
    private static final int DEFAULT_BATCH_SIZE = 5000;

    public static DataSet createByIterator(Iterator<Object[]> iterator, RowMeta rowMeta) {
        return Algo.create("createByIterator").createDataSet(iterator, rowMeta);
    }

    public static DataSet batchCreateByInput(DataSet dataSet, String key, Function<Collection<Object>, Input> function) {
        // Algo merges the batched inputs into a single dataset.
        return Algo.create("batchCreateByInput").createDataSet(getInputs(dataSet, key, function));
    }

    public static Input[] getInputs(DataSet dataSet, String key, Function<Collection<Object>, Input> function) {
        return getInputs(dataSet, key, null, function);
    }

    public static Input[] getInputs(DataSet dataSet, String key, Predicate<Row> predicate, Function<Collection<Object>, Input> function) {
        // Values go into a set, so a duplicate key counts once per batch. Example: 12,000 distinct
        // keys give batches of 5000, 5000 and 2000, that is, three inputs. Rows rejected by the
        // predicate add nothing.
        Set<Object> values = new HashSet<>(16);
        List<Input> inputs = new ArrayList<>(10);
        int keyIndex = dataSet.getRowMeta().getFieldIndex(key);
        // Rows are read from dataSet.copy(), leaving the given dataset itself unread.
        for (Row row : dataSet.copy()) {
            if (predicate != null && !predicate.test(row)) {
                continue;
            }
            // 当前行符合规则
            values.add(row.get(keyIndex));
            // keyValue达到批次大小，生成输入
            if (values.size() == DEFAULT_BATCH_SIZE) {
                // The batch is copied into a new list before the set is cleared, so the function
                // keeps its own values.
                inputs.add(function.apply(new ArrayList<>(values)));
                values.clear();
            }
        }
        if (!values.isEmpty()) {
            // Handles the last partial batch; no input is made when no row matched.
            inputs.add(function.apply(values));
        }
        return inputs.toArray(new Input[0]);
    }

    public static RowMeta newRowMeta(RowMeta srcRowMeta, Field... fields) {
        Objects.requireNonNull(fields, "fields");
        Objects.requireNonNull(srcRowMeta, "srcRowMeta");

        int srcFieldLength = srcRowMeta.getFieldCount();
        Field[] src = srcRowMeta.getFields();

        // Source fields keep their positions and the new fields follow them. For example, 3 source
        // fields plus 2 new ones give 5 fields, with the new ones at index 3 and 4.
        Field[] dest = new Field[srcFieldLength + fields.length];
        System.arraycopy(src, 0, dest, 0, srcFieldLength);
        System.arraycopy(fields, 0, dest, srcFieldLength, fields.length);
        return new RowMeta(dest);
    }

    /**
     * 将RowX迭代逐行转换为Object[]迭代，构建数据集时可用
     */
    public static Iterator<Object[]> toIterator(Iterable<RowX> iterable) {
        final Iterator<RowX> iterator = iterable.iterator();
        // Converts lazily, one row per next() call.
        return new Iterator<Object[]>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public Object[] next() {
                return iterator.next().values();
            }
        };
    }

    /**
     * 将Row迭代逐行转换为Object[]迭代
     */
    public static Iterator<Object[]> wrapIterator(Iterator<Row> iterator) {
        return new Iterator<Object[]>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public Object[] next() {
                return RowUtil.toArray(iterator.next());
            }
        };
    }

}
