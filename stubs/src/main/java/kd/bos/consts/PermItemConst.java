// Stand-in for the platform's kd.bos.consts.PermItemConst: the platform's permission item ids (none are read here).
package kd.bos.consts;

public interface PermItemConst {
}
