// Stand-in for the formula app's (mmc/fmm) UpdateProgrameReplaceService: writing a replace plan's group onto the
// formula entries is that app's work, which this app only logs; it answers done, as the BOM app's stand-in does.
package apps.mmc.fmm;

import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import apps.mmc.pdm.IUpdateBomReplacePlan;

public class UpdateProgrameReplaceService {

    public JSONObject updatePrograme(Long billId, Set<Long> entryIds, String replaceGroupNo, Long replacePlanId,
            String updateType) {
        return new IUpdateBomReplacePlan().updateBom(billId, entryIds, replaceGroupNo, replacePlanId, updateType);
    }
}
