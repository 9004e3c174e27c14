// Stand-in for the platform's kd.bos.entity.validate.BillStatus: a bill's status codes (A saved, B submitted, C audited).
package kd.bos.entity.validate;

public enum BillStatus {
    A, B, C
}
