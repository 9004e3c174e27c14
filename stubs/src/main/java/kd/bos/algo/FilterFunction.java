// Stand-in for the platform's kd.bos.algo.FilterFunction: a row predicate run in memory by DataSet.filter/where.
package kd.bos.algo;

import java.io.Serializable;

public interface FilterFunction extends Serializable {
    boolean test(Row row);
}
