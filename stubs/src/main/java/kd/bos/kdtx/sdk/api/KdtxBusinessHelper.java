// Stand-in for the platform's kd.bos.kdtx.sdk.api.KdtxBusinessHelper: branches run inline and failures are thrown at
// once, so no transaction is ever left uncompleted.
package kd.bos.kdtx.sdk.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.kdtx.common.entity.BranchExecuteInfo;

public class KdtxBusinessHelper {

    public static Map<String, List<BranchExecuteInfo>> queryUncompletedRelativeTxBranchExecuteInfos(String businessId) {
        return new HashMap<>();
    }
}
