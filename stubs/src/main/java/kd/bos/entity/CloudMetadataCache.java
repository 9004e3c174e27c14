// Stand-in for the platform's kd.bos.entity.CloudMetadataCache: cloud metadata, the store's bos_devportal_bizcloud rows.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public final class CloudMetadataCache {
    private CloudMetadataCache() {
    }

    public static Map<String, CloudInfo> getAllCloudInfo() {
        Map<String, CloudInfo> clouds = new HashMap<>();
        for (DynamicObject cloud : QueryServiceHelper.query("bos_devportal_bizcloud", "number,name", null)) {
            clouds.put(cloud.getString("number"), new CloudInfo(cloud.getString("name")));
        }
        return clouds;
    }
}
