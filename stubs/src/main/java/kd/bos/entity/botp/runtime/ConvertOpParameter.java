// Stand-in for the platform's kd.bos.entity.botp.runtime.ConvertOpParameter: what the conversion dialog is opened with (holder).
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ConvertOpParameter {
    private ConvertOpType opType;
    private String appId;
    private String entityNumber;
    private final List<ConvertBill> bills = new ArrayList<>();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private String defTargetBill;
    private String defRuleId;
    private boolean hasRight;

    public ConvertOpType getOpType() {
        return opType;
    }

    public void setOpType(ConvertOpType opType) {
        this.opType = opType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<ConvertBill> getBills() {
        return bills;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    public String getDefTargetBill() {
        return defTargetBill;
    }

    public void setDefTargetBill(String defTargetBill) {
        this.defTargetBill = defTargetBill;
    }

    public String getDefRuleId() {
        return defRuleId;
    }

    public void setDefRuleId(String defRuleId) {
        this.defRuleId = defRuleId;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }
}
