/*
 * Serializable container that groups per-row allocation log entries under one source product, BOM
 * and org. Entries are appended one at a time with addDataDto, or the whole list is replaced with
 * setDatas. getDatas returns the held list itself, so changes made through it are visible in this
 * object.
 */
package kd.bd.mpdm.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MpdmAllocatedLogDataDtos implements Serializable {
    private static final long serialVersionUID = -897462801055894423L;


    /**
     * Starts empty with a small initial capacity. addDataDto appends to whichever list is
     * currently held, including one passed in through setDatas.
     */
    private List<MpdmAllocatedLogDataDto> datas = new ArrayList<>(2);
    private Long srcproduct = 0L;
    private Long srcbom = 0L;
    private Long srcorg = 0L;


    public MpdmAllocatedLogDataDtos() {

    }

    public Long getSrcproduct() {
        return srcproduct;
    }

    public void setSrcproduct(Long srcproduct) {
        this.srcproduct = srcproduct;
    }

    public Long getSrcbom() {
        return srcbom;
    }

    public void setSrcbom(Long srcbom) {
        this.srcbom = srcbom;
    }

    public Long getSrcorg() {
        return srcorg;
    }

    public void setSrcorg(Long srcorg) {
        this.srcorg = srcorg;
    }

    public List<MpdmAllocatedLogDataDto> getDatas() {
        return datas;
    }

    public void addDataDto(MpdmAllocatedLogDataDto dataDto) {
        this.datas.add(dataDto);
    }
    public void setDatas(List<MpdmAllocatedLogDataDto> datas) {
        this.datas = datas;
    }
}
