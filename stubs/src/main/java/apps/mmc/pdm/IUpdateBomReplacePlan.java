// Stand-in for the BOM app's (mmc/pdm) IUpdateBomReplacePlan: writing a replace plan's group onto the
// BOM or formula entries is that app's work, which this app only logs; it answers done (result true, no message).
package apps.mmc.pdm;

import java.util.Set;

import com.alibaba.fastjson.JSONObject;

public class IUpdateBomReplacePlan {

    public JSONObject updateBom(Long billId, Set<Long> entryIds, String replaceGroupNo, Long replacePlanId,
            String updateType) {
        JSONObject result = new JSONObject();
        result.put("result", true);
        result.put("msg", "");
        result.put("msg_tag", "");
        return result;
    }
}
