// Stand-in for the order app's (mmc/pom) split page, pom_ordersplit and om_ordersplit: a form of that app, opened by this
// app's OrderSpliteService, that starts this app's split progress form. When the progress form closes, it has handed
// each split row's result ("SOR:<order entry id>@seq:<row seq>") and the run's error text to this page's cache; the
// page shows them to the person, one line a row.
package apps.mmc.pom;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class OrderSplitPage extends AbstractFormPlugin {

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        List<String> lines = new ArrayList<>();
        for (DynamicObject row : getModel().getEntryEntity("spittreeentryentity")) {
            String result = getPageCache().get("SOR:" + row.getString("splitmftorderentryid") + "@seq:" + row.getInt("seq"));
            if (StringUtils.isNotEmpty(result)) {
                lines.add(result);
            }
        }
        if (StringUtils.isNotEmpty(getPageCache().get("opexception"))) {
            lines.add(getPageCache().get("opexception"));
        }
        if (!lines.isEmpty()) {
            getView().showMessage(String.join("\n", lines));
        }
    }
}
