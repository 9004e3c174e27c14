/*
 * Pairs a source bill form key with the form key of its counterpart, linking production and
 * maintenance orders with their manufacturing technology bills. The constructor that takes a
 * source key works out the target once. The setters change either field freely afterwards without
 * recomputing the other.
 */
package kd.bd.mpdm.common.mftorder.entity;

public class OrderManuftechTypeInfo {
    private String srcname;
    private String tarname;

    public OrderManuftechTypeInfo() {

    }

    /**
     * 构造方法，根据来源单据标识确定目标单据标识
     * @param srcnamein 来源单据标识
     */
    public OrderManuftechTypeInfo(String srcnamein) {
        srcname = srcnamein;
        // Default target for any key not listed below, including null, since each check calls
        // equals on the literal and never on srcname.
        tarname = "pom_mftorder";
        // Leaves the default unchanged; listed so that both directions of the pom_mftorder and
        // sfc_manftech pair appear.
        if ("sfc_manftech".equals(srcname)) {
            tarname = "pom_mftorder";
        }
        if ("pom_mftorder".equals(srcname)) {
            tarname = "sfc_manftech";
        }
        if ("pom_mroorder".equals(srcname)) {
            tarname = "sfc_mromanuftech";
        }
        if ("sfc_mromanuftech".equals(srcname)) {
            tarname = "pom_mroorder";
        }
        // A key can equal at most one literal, so these checks never overlap and their order has
        // no effect. The four MRO card and work kinds from here on all map to sfc_mromanuftech,
        // and only sfc_mromanuftech maps back, to pom_mroorder.
        if ("pom_mrosupportcrad".equals(srcname)) {
            tarname = "sfc_mromanuftech";
        }

        if ("pom_mrosupplementarywork".equals(srcname)) {
            tarname = "sfc_mromanuftech";
        }
        if ("pom_mropartcard".equals(srcname)) {
            tarname = "sfc_mromanuftech";
        }
        if ("pom_mronrc".equals(srcname)) {
            tarname = "sfc_mromanuftech";
        }
        if ("prop_mftorder".equals(srcname)) {
            tarname = "prop_manftech";
        }

    }

    public String getSrcname() {
        return srcname;
    }


    /**
     * Changing the source here does not update tarname, so the pair can stop matching the mapping
     * in the constructor.
     */
    public void setSrcname(String srcname) {
        this.srcname = srcname;
    }


    public String getTarname() {
        return tarname;
    }


    public void setTarname(String tarname) {
        this.tarname = tarname;
    }


}
