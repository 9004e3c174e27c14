// Stand-in for the platform's kd.bos.kdtx.sdk.constant.GlobalSessionType: how a new session joins an open one.
package kd.bos.kdtx.sdk.constant;

public enum GlobalSessionType {
    REENTRANT, COMBINATION
}
