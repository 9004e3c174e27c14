// Stand-in for the platform's kd.bos.entity.botp.ConvertOpType: the kind of a conversion (push or draw).
package kd.bos.entity.botp;

public enum ConvertOpType {
    Push, Draw
}
