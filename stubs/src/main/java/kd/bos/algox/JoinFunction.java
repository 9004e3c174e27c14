// Stand-in for the platform's kd.bos.algox.JoinFunction: builds one result row from a matched left and right row
// (an unmatched side comes as a row of nulls).
package kd.bos.algox;

import java.io.Serializable;

public interface JoinFunction extends ResultAwarable, Serializable {
    RowX join(RowX left, RowX right);
}
