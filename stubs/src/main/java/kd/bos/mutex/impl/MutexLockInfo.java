// Stand-in for the platform's kd.bos.mutex.impl.MutexLockInfo: what a bill mutex lock is taken on.
package kd.bos.mutex.impl;

public class MutexLockInfo {
    private final String dataObjId;
    private final String entityKey;
    private final String operationKey;
    private final boolean strict;

    public MutexLockInfo(String dataObjId, String number, String groupId, String entityKey, String operationKey,
            boolean strict, String client, boolean reentrant, int expireSeconds) {
        this.dataObjId = dataObjId;
        this.entityKey = entityKey;
        this.operationKey = operationKey;
        this.strict = strict;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isStrict() {
        return strict;
    }
}
