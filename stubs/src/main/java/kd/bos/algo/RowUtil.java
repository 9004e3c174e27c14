// Stand-in for the platform's kd.bos.algo.RowUtil: a row's values as an array.
package kd.bos.algo;

public final class RowUtil {
    private RowUtil() {
    }

    public static Object[] toArray(Row row) {
        return row.values();
    }
}
