// Stand-in for the PDM app's (mmc/pdm) SimulaMatchService, another app of the platform that is not rebuilt: it takes the
// product configurations saved here back into that app's simulation match; here it only reports them as taken.
package apps.mmc.pdm;

import java.util.Set;

public class SimulaMatchService {

    public void backProductConfigure(Set<Long> ids) {
        System.err.println("mmc/pdm simulation match: configurations " + ids + " taken back");
    }
}
