// Stand-in for the platform's kd.bos.kdtx.sdk.session.ec.ECGlobalSession: opens a session on this thread and runs each
// registered branch service inline when its class is in this process (another app's service is not here: skipped).
package kd.bos.kdtx.sdk.session.ec;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.session.ListenSession;

public class ECGlobalSession {

    public static void begin(String scenesCode, DBRoute route, GlobalSessionType type) {
        if (ListenSession.getCurrentSession() == null || type == GlobalSessionType.COMBINATION) {
            ListenSession.setCurrentSession(new ECSession(scenesCode));
        }
    }

    public static void register(String cloudId, String appId, String serviceName, Param param, String branchScenesCode,
            String bizId) {
        Class<?> service;
        try {
            service = Class.forName(serviceName);
        } catch (ClassNotFoundException e) {
            host.Out.println("kdtx: branch " + branchScenesCode + " (" + serviceName + ") registered with " + param
                    + "; another app's, skipped");
            return;
        }
        // Runs the branch at once on the calling thread with a null last return, so its failure
        // reaches whoever called register; the platform instead records branches to run after the
        // transaction commits.
        try {
            ((EventualConsistencyService) service.getDeclaredConstructor().newInstance()).execute(param, null);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static void setBusinessType(String businessType) {
    }

    public static void setBusinessInfo(List<String> businessInfo) {
    }

    public static void setAsync(boolean async) {
    }
}
