// Stand-in for the platform's kd.bos.kdtx.common.Param: the parameter handed to a distributed-transaction branch.
package kd.bos.kdtx.common;

public interface Param {
}
