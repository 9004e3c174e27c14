// Stand-in for the platform's kd.bos.entity.AppMetadataCache: application metadata; an application's id is its number, its
// name and cloud are the store's bos_devportal_bizapp row of that number (none: its number and no cloud).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class AppMetadataCache {
    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "name,bizcloud.number",
                new QFilter[] {new QFilter("number", "=", appNumber)});
        return app == null ? new AppInfo(appNumber, appNumber, null)
                : new AppInfo(appNumber, app.getString("name"), app.getString("bizcloud.number"));
    }
}
