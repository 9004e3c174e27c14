/*
 * Holds the process-production domain with its entity prefix prop, which getName returns.
 */
package kd.bd.mpdm.common.enums;

/**
 * 生产领域，以单据实体标识的前缀区分
 */
public enum DomainEnum {
    /** 流程生产 */
    PROP("prop");

    private final String value;

    DomainEnum(String value) {
        this.value = value;
    }

    public String getName() {
        return value;
    }
}
