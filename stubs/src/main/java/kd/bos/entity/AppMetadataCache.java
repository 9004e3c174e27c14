// Stand-in for the platform's kd.bos.entity.AppMetadataCache: application metadata; only the number is known here,
// so an application's id and name are its number and it belongs to no cloud.
package kd.bos.entity;

public final class AppMetadataCache {
    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber, appNumber, null);
    }
}
