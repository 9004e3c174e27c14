// Stand-in for the platform's kd.bos.kdtx.sdk.api.EventualConsistencyService: a branch service of an eventually
// consistent transaction; here ECGlobalSession.register runs it inline.
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class EventualConsistencyService {
    public abstract DtxResponse execute(Object param, Object lastReturn) throws Exception;
}
