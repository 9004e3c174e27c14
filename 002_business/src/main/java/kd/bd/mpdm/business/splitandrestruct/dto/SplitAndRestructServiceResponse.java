/*
 * Holds per-row results for one service call, to be merged into SplitAndRestructResponse via
 * mergeResponse. Rows passed to the constructor start as successful, and setErrorMessage flips a
 * row to failed and appends its message.
 */
package kd.bd.mpdm.business.splitandrestruct.dto;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SplitAndRestructServiceResponse {

    /** 订单行拆分重组结果的Map，key: 订单行ID  value：true 操作成功，false 操作失败 */
    private Map<Long, Boolean> entryResultMap;
    /** 订单行拆分重组提示信息的Map，key: 订单行ID  value:错误提示 */
    private Map<Long, List<String>> entryMessageMap;

    /**
     * Presets each given row id to true, so only failures need recording; ids {1, 2} give {1:
     * true, 2: true}. A null set throws NullPointerException.
     */
    public SplitAndRestructServiceResponse(Set<Long> entryIdSet) {
        entryIdSet.forEach(orderEntryId -> getEntryResultMap().put(orderEntryId, Boolean.TRUE));
    }

    public SplitAndRestructServiceResponse() {
    }

    public Map<Long, Boolean> getEntryResultMap() {
        if (entryResultMap == null) {
            entryResultMap = new HashMap<>(16);
        }
        return entryResultMap;
    }

    public void setEntryResultMap(Map<Long, Boolean> entryResultMap) {
        this.entryResultMap = entryResultMap;
    }

    public Map<Long, List<String>> getEntryMessageMap() {
        if (entryMessageMap == null) {
            entryMessageMap = new HashMap<>(16);
        }
        return entryMessageMap;
    }

    public void setEntryMessageMap(Map<Long, List<String>> entryMessageMap) {
        this.entryMessageMap = entryMessageMap;
    }

    /**
     * Also works for ids not passed to the constructor, adding them as failed.
     */
    public void setErrorMessage(Long entryId, String errorMessage) {
        this.getEntryResultMap().put(entryId, Boolean.FALSE);
        List<String> messageList = this.getEntryMessageMap().computeIfAbsent(entryId, k -> new LinkedList<>());
        messageList.add(errorMessage);
    }

}
