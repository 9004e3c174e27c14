// Stand-in for the platform's kd.bos.entity.botp.runtime.SourceBillReport: the outcome of a push for one source bill.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class SourceBillReport {
    /** The report's text when the bill converted without an exception. */
    public static final String NO_EXCEPTION = "无异常";

    private final Object billId;
    private final String billNo;
    private final List<String> failMessages = new ArrayList<>();

    public SourceBillReport(Object billId, String billNo) {
        this.billId = billId;
        this.billNo = billNo;
    }

    public Object getBillId() {
        return billId;
    }

    public boolean isSuccess() {
        return failMessages.isEmpty();
    }

    public List<String> getFailMessages() {
        return failMessages;
    }

    public String getFailMessage() {
        return String.join("", failMessages);
    }

    @Override
    public String toString() {
        return (billNo == null ? String.valueOf(billId) : billNo) + ": "
                + (failMessages.isEmpty() ? NO_EXCEPTION : String.join("; ", failMessages));
    }
}
