// Stand-in for the PDM app's (mmc/pdm) SimulaMatchService, another app of the platform that is not rebuilt: it takes the
// product configurations saved here back into that app's simulation match; here it prints them as taken.
package apps.mmc.pdm;

import java.util.Set;

import host.Out;

public class SimulaMatchService {

    public void backProductConfigure(Set<Long> ids) {
        Out.println("mmc/pdm: product configurations " + ids + " taken back into the simulation match");
    }
}
