// Stand-in for the platform's kd.bos.org.model.OrgRelationParam: the question "which orgs of one view serve this org".
package kd.bos.org.model;

/**
 * Holds an org id, three view-type strings, an include-self flag and a number, each with a getter
 * and setter.
 */
public class OrgRelationParam {
    private long orgId;
    private String fromViewType;
    private String toViewType;
    private String directViewType;
    private boolean includeSelf;
    private String number;

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getFromViewType() {
        return fromViewType;
    }

    public void setFromViewType(String fromViewType) {
        this.fromViewType = fromViewType;
    }

    public String getToViewType() {
        return toViewType;
    }

    public void setToViewType(String toViewType) {
        this.toViewType = toViewType;
    }

    public String getDirectViewType() {
        return directViewType;
    }

    public void setDirectViewType(String directViewType) {
        this.directViewType = directViewType;
    }

    public boolean isIncludeSelf() {
        return includeSelf;
    }

    public void setIncludeSelf(boolean includeSelf) {
        this.includeSelf = includeSelf;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
