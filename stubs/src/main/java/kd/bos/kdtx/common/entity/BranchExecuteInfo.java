// Stand-in for the platform's kd.bos.kdtx.common.entity.BranchExecuteInfo: a branch of a distributed transaction that
// did not complete, with its error.
package kd.bos.kdtx.common.entity;

public class BranchExecuteInfo {
    private final String branchSceneCode;
    private final String branchError;

    public BranchExecuteInfo(String branchSceneCode, String branchError) {
        this.branchSceneCode = branchSceneCode;
        this.branchError = branchError;
    }

    public String getBranchSceneCode() {
        return branchSceneCode;
    }

    public String getBranchError() {
        return branchError;
    }
}
