/*
 * Describes which rows a split-and-restructure run should act on: the source entity number, the
 * split type, a source entity key and the rows themselves, from which a list of row ids is
 * derived.
 */
package kd.bd.mpdm.business.splitandrestruct.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class SplitAndRestructRequest {
    /** 待批量操作的源单实体编码 */
    private String splitAndRestructEntityNumber;
    /** 拆分重组类型 */
    private String splitAndRestructType;
    private String srcOrderEntityKey;
    private List<DynamicObject> splitAndRestructList;
    private List<Long> splitAndRestructIds;

    public String getSrcOrderEntityKey() {
        return srcOrderEntityKey;
    }

    public void setSrcOrderEntityKey(String srcOrderEntityKey) {
        this.srcOrderEntityKey = srcOrderEntityKey;
    }

    public String getSplitAndRestructType() {
        return splitAndRestructType;
    }

    public void setSplitAndRestructType(String splitAndRestructType) {
        this.splitAndRestructType = splitAndRestructType;
    }

    /**
     * Returns the live list, so callers can add rows to it directly; those rows must be in place
     * before getSplitAndRestructIds is first called.
     */
    public List<DynamicObject> getSplitAndRestructList() {
        if (splitAndRestructList == null) {
            splitAndRestructList = new ArrayList<>();
        }
        return splitAndRestructList;
    }

    public void setSplitAndRestructList(List<DynamicObject> splitAndRestructList) {
        this.splitAndRestructList = splitAndRestructList;
    }

    /**
     * Ids are read from each row's id field once and cached, with no setter to reset them. If this
     * runs while the list is empty, an empty list is kept and rows added later never show up. Rows
     * with ids 5 and 9 give [5, 9].
     */
    public List<Long> getSplitAndRestructIds() {
        if (splitAndRestructIds == null) {
            splitAndRestructIds = getSplitAndRestructList().stream().map(k -> k.getLong("id")).collect(Collectors.toList());
        }
        return splitAndRestructIds;
    }

    public String getSplitAndRestructEntityNumber() {
        return splitAndRestructEntityNumber;
    }

    public void setSplitAndRestructEntityNumber(String splitAndRestructEntityNumber) {
        this.splitAndRestructEntityNumber = splitAndRestructEntityNumber;
    }
}
