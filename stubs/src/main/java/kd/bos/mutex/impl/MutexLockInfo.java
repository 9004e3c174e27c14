// Stand-in for the platform's kd.bos.mutex.impl.MutexLockInfo: what a bill mutex lock is taken on.
package kd.bos.mutex.impl;

public class MutexLockInfo {
    private final String dataObjId;
    private final String number;
    private final String groupId;
    private final String entityKey;
    private final String operationKey;
    private final boolean strict;
    private final String client;
    private final boolean reentrant;
    private final int expireSeconds;

    public MutexLockInfo(String dataObjId, String number, String groupId, String entityKey, String operationKey,
            boolean strict, String client, boolean reentrant, int expireSeconds) {
        this.dataObjId = dataObjId;
        this.number = number;
        this.groupId = groupId;
        this.entityKey = entityKey;
        this.operationKey = operationKey;
        this.strict = strict;
        this.client = client;
        this.reentrant = reentrant;
        this.expireSeconds = expireSeconds;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public String getNumber() {
        return number;
    }

    public String getGroupId() {
        return groupId;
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

    public String getClient() {
        return client;
    }

    public boolean isReentrant() {
        return reentrant;
    }

    public int getExpireSeconds() {
        return expireSeconds;
    }
}
