// Stand-in for the platform's kd.bos.algox.ResultAwarable: a function that tells the RowMeta of the rows it produces.
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public interface ResultAwarable {
    RowMeta getResultRowMeta();
}
