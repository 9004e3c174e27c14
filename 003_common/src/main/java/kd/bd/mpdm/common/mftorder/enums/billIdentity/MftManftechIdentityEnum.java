/*
 * Pairs each work order entity key with the entity key of its operation plan, for standard,
 * outsourced and process work orders. The static lookup scans the constants in declaration order
 * and returns the plan entity of the first match.
 */
package kd.bd.mpdm.common.mftorder.enums.billIdentity;

/**
 * 工单实体与其工序计划实体的对应
 */
public enum MftManftechIdentityEnum {
    /** 生产工单 - 工序计划 */
    POM("pom_mftorder", "sfc_manftech"),
    /** 委外工单 - 委外工序计划 */
    OM("om_mftorder", "om_mfttechnics"),
    /** 流程生产工单 - 流程工序计划 */
    PROP("prop_mftorder", "prop_manftech");

    private final String orderEntityKey;

    private final String billIdentity;

    MftManftechIdentityEnum(String orderEntityKey, String billIdentity) {
        this.orderEntityKey = orderEntityKey;
        this.billIdentity = billIdentity;
    }

    /**
     * 工单实体对应的工序计划实体，未知工单实体返回null
     */
    public static String getBillIdentityByEntityKey(String orderEntityKey) {
        for (MftManftechIdentityEnum identity : values()) {
            // Calling equals on the constant's key means a null argument finds no match and the
            // lookup returns null.
            if (identity.orderEntityKey.equals(orderEntityKey)) {
                return identity.billIdentity;
            }
        }
        return null;
    }
}
