// Stand-in for the platform's kd.bos.servicehelper.devportal.BizAppServiceHelp: app ids, read from the store's
// bos_devportal_bizapp rows.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {
    private BizAppServiceHelp() {
    }

    public static String getAppIdByAppNumber(String appNumber) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",
                new QFilter[] { new QFilter("number", "=", appNumber) });
        return app == null ? null : app.getString("id");
    }
}
