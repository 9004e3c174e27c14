// Stand-in for the platform's kd.bos.kdtx.sdk.check.TxCheckUtil: branches run inline, so no bill has an unfinished
// transaction.
package kd.bos.kdtx.sdk.check;

import java.util.ArrayList;
import java.util.List;

public class TxCheckUtil {

    public static List<String> loadUnfinishedTx(String businessType, List<String> billnos) {
        return new ArrayList<>();
    }
}
