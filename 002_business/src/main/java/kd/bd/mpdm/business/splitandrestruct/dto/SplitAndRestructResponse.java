/*
 * Collects the final outcome of a split-and-restructure run: an overall flag with a message,
 * per-row flags and message lists keyed by source row id, and new orders keyed by original order
 * id. Per-row results from each service call are folded in through mergeResponse, while whole-run
 * failures go through the one-argument setErrorMessage.
 */
package kd.bd.mpdm.business.splitandrestruct.dto;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class SplitAndRestructResponse {
    /**
     * true: 操作成功
     * false: 操作失败
     */
    private Boolean result;
    /**
     * result为false时，返回失败信息
     */
    private String message;

    /** 订单行拆分重组结果的Map，key: 源单行ID  value：true 操作成功，false 操作失败 */
    private Map<Long, Boolean> entryResultMap;
    /** 订单行拆分重组提示信息的Map，key: 源单行ID  value:错误提示 */
    private Map<Long, List<String>> entryMessageMap;
    /** 分段返单生成的新订单：key：原订单主键，V：新订单 */
    private Map<Long, DynamicObject> segResNewOrderMap;

    /**
     * An unset result is stored as true, so the run counts as successful until a failure is
     * recorded.
     */
    public Boolean getResult() {
        if (null == this.result) {
            this.result = Boolean.TRUE;
        }
        return result;
    }

    public void setResult(Boolean result) {
        this.result = result;
    }

    public String getMessage() {
        if (null == this.message) {
            this.message = "";
        }
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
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
     * Marks the whole run failed and overwrites any earlier message rather than appending; the
     * per-row maps are left unchanged.
     */
    public void setErrorMessage(String errorMessage) {
        this.setResult(Boolean.FALSE);
        this.setMessage(errorMessage);
    }

    /**
     * Records one row's failure; repeated calls for the same row append messages in call order,
     * and the overall result is not changed.
     */
    public void setErrorMessage(Long entryId, String errorMessage) {
        this.getEntryResultMap().put(entryId, Boolean.FALSE);
        List<String> messageList = this.getEntryMessageMap().computeIfAbsent(entryId, k -> new LinkedList<>());
        messageList.add(errorMessage);
    }

    /**
     * Only failures are copied, so a row once marked false stays false. With this map at {7: true}
     * and incoming {7: false, 8: true}, the result is {7: false}, and row 8 is not added. Incoming
     * message lists are appended after any existing ones for the same row. A null argument is
     * ignored.
     */
    public void mergeResponse(SplitAndRestructServiceResponse splitAndRestructResponse) {
        if (Objects.nonNull(splitAndRestructResponse)) {
            Map<Long, Boolean> entryResultMap = splitAndRestructResponse.getEntryResultMap();
            entryResultMap.forEach((k, v) -> {
                //合并每条订单行的操作结果，有一条失败则显示失败
                if (!v) {
                    getEntryResultMap().put(k, false);
                }
            });

            Map<Long, List<String>> entryMessageMap = splitAndRestructResponse.getEntryMessageMap();
            entryMessageMap.forEach((entryId, messageList) -> {
                List<String> entityMessageList = getEntryMessageMap().computeIfAbsent(entryId, k -> new LinkedList<>());
                entityMessageList.addAll(messageList);
            });
        }

    }

    public Map<Long, DynamicObject> getSegResNewOrderMap() {
        if (segResNewOrderMap == null) {
            segResNewOrderMap = new HashMap<>(16);
        }
        return segResNewOrderMap;
    }

    public void setSegResNewOrderMap(Map<Long, DynamicObject> segResNewOrderMap) {
        this.segResNewOrderMap = segResNewOrderMap;
    }
}
