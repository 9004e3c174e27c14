// Stand-in for the planning app's (mpscmm/msplan) IPlanScopeService, another app of the platform that is not rebuilt:
// plan scope is a switch of that app, and here it is off.
package apps.mpscmm.msplan;

public class IPlanScopeService {

    public Boolean isEnablePlanScope() {
        return Boolean.FALSE;
    }
}
