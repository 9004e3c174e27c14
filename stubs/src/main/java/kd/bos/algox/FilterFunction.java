// Stand-in for the platform's kd.bos.algox.FilterFunction: a RowX predicate.
package kd.bos.algox;

import java.io.Serializable;

public interface FilterFunction extends Serializable {
    boolean test(RowX row);
}
