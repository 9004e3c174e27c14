// Stand-in for the platform's kd.bos.entity.CloudMetadataCache: cloud metadata; no cloud is deployed here.
package kd.bos.entity;

import java.util.Collections;
import java.util.Map;

public final class CloudMetadataCache {
    private CloudMetadataCache() {
    }

    public static Map<String, CloudInfo> getAllCloudInfo() {
        return Collections.emptyMap();
    }
}
