/*
 * Holds one log entry for a Gantt command: the entity flag, bill number, number and name given to
 * the constructor, plus a bill form id, a result code and a failure cause set later through
 * setters. The fixed serialVersionUID means changes to the fields decide whether already
 * serialized entries can still be read.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;

/**
 * 甘特图命令的操作日志
 */
public class GanttLogModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityFlag;
    private String billNo;
    private String number;
    private String name;
    private String billFormId;
    /**
     * Every new entry starts with result "1"; only setResult changes it.
     */
    private String result = "1";
    private String failCause;

    /**
     * billFormId and failCause are not set here and stay null until their setters run.
     */
    public GanttLogModel(String entityFlag, String billNo, String number, String name) {
        this.entityFlag = entityFlag;
        this.billNo = billNo;
        this.number = number;
        this.name = name;
    }

    public String getEntityFlag() {
        return entityFlag;
    }

    public void setEntityFlag(String entityFlag) {
        this.entityFlag = entityFlag;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getFailCause() {
        return failCause;
    }

    public void setFailCause(String failCause) {
        this.failCause = failCause;
    }
}
