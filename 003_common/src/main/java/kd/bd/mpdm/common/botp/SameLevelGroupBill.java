/*
 * Collects downstream link rows of one entity into a list of their bill ids, with duplicates kept.
 * The id lists are created on first use, so the getters never return null, and noDealIds is filled
 * only through the list its getter returns.
 */
package kd.bd.mpdm.common.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.util.StringUtils;

public class SameLevelGroupBill {

    private String entityNumber;// 实体标识

    private List<Object> billIds;// 需要处理的单据id,也是源单id

    private List<Object> noDealIds;// 因为某些原因不能被处理的单据id

    public SameLevelGroupBill() {

    }

    public void add(BFRowLinkDownNode row) {
        // Only the first added row sets the entity number, and later rows never change it. Until
        // add runs, getEntityNumber returns null.
        if (StringUtils.isEmpty(this.entityNumber)) {
            this.entityNumber =
                EntityMetadataCache.loadTableDefine(row.getRowId().getMainTableId()).getEntityNumber();
        }
        if (this.billIds == null) {
            this.billIds = new ArrayList<>();
        }
        this.billIds.add(row.getRowId().getBillId());
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<Object> getBillIds() {
        if (this.billIds == null) {
            this.billIds = new ArrayList<>();
        }
        return billIds;
    }

    public List<Object> getNoDealIds() {
        if (this.noDealIds == null) {
            this.noDealIds = new ArrayList<>();
        }
        return noDealIds;
    }
}
