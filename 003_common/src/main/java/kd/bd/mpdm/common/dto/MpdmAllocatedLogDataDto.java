/*
 * Serializable value holder for one source bill row in an allocation run. It records the row's
 * origin (org, bill number, entity, row, product, BOM, material and unit), the quantity allocated,
 * the quantity left unallocated, and a success flag with a message. Identifier fields start at 0
 * or an empty string, so they read as non-null unless a setter stores null. The two quantity
 * fields start null. Instances are grouped under a shared product, BOM and org by
 * MpdmAllocatedLogDataDtos.
 */
package kd.bd.mpdm.common.dto;

import java.io.Serializable;
import java.math.BigDecimal;

public class MpdmAllocatedLogDataDto implements Serializable {
    /**
     * Fixed serial version, so serialized instances stay readable across builds while the field
     * layout is unchanged.
     */
    private static final long serialVersionUID = -897462801055894422L;
    private Long srcorg = 0L;
    private String srcbillno = "";
    private String srcentity = "";
    private Integer srcrow = 0;
    private Long srcproduct = 0L;
    private Long srcbom = 0L;
    private Long srcmaterial = 0L;
    private String srcmaterialNo = "";
    private Long srcunit = 0L;
    /**
     * Left null until set, unlike the identifier fields, so callers must null-check before doing
     * BigDecimal arithmetic on it.
     */
    private BigDecimal srcallocatedqty;
    /**
     * Defaults to false, so a row counts as unsuccessful until setSucccess(true) is called.
     */
    private Boolean succcess =false;
    private String message  ="";
    /**
     * Null by default, like srcallocatedqty. A row whose remainder was never set reads as null,
     * not zero.
     */
    private BigDecimal unallocatedqty;

    public MpdmAllocatedLogDataDto() {

    }

    public Long getSrcorg() {
        return srcorg;
    }

    public String getSrcbillno() {
        return srcbillno;
    }

    public String getSrcentity() {
        return srcentity;
    }

    public Integer getSrcrow() {
        return srcrow;
    }

    public Long getSrcproduct() {
        return srcproduct;
    }

    public Long getSrcBom() {
        return srcbom;
    }


    public Long getSrcmaterial() {
        return srcmaterial;
    }

    public Long getSrcunit() {
        return srcunit;
    }

    public BigDecimal getSrcallocatedqty() {
        return srcallocatedqty;
    }

    public void setSrcorg(Long srcorg) {
        this.srcorg = srcorg;
    }

    public void setSrcbillno(String srcbillno) {
        this.srcbillno = srcbillno;
    }

    public void setSrcentity(String srcentity) {
        this.srcentity = srcentity;
    }

    public void setSrcrow(Integer srcrow) {
        this.srcrow = srcrow;
    }

    public void setSrcproduct(Long srcproduct) {
        this.srcproduct = srcproduct;
    }

    public void setSrcbom(Long srcbom) {
        this.srcbom = srcbom;
    }

    public void setSrcmaterial(Long srcmaterial) {
        this.srcmaterial = srcmaterial;
    }

    public void setSrcunit(Long srcunit) {
        this.srcunit = srcunit;
    }

    public void setSrcallocatedqty(BigDecimal srcallocatedqty) {
        this.srcallocatedqty = srcallocatedqty;
    }

    public Boolean getSucccess() {
        return succcess;
    }

    public void setSucccess(Boolean succcess) {
        this.succcess = succcess;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public BigDecimal getUnallocatedqty() {
        return unallocatedqty;
    }

    public void setUnallocatedqty(BigDecimal unallocatedqty) {
        this.unallocatedqty = unallocatedqty;
    }

    public String getSrcmaterialNo() {
        return srcmaterialNo;
    }

    public void setSrcmaterialNo(String srcmaterialNo) {
        this.srcmaterialNo = srcmaterialNo;
    }
}
