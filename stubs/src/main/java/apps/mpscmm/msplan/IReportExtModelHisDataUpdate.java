// Stand-in for the planning app's (mpscmm/msplan) IReportExtModelHisDataUpdate: updating that app's report history is
// its own work; it answers done (no error text).
package apps.mpscmm.msplan;

public class IReportExtModelHisDataUpdate {

    public String execUpdate() {
        return "";
    }
}
