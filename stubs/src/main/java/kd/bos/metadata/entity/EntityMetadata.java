// Stand-in for the platform's kd.bos.metadata.entity.EntityMetadata: an entity's designer metadata (see MetadataDao).
package kd.bos.metadata.entity;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ShowFormHelper;

public class EntityMetadata {
    private final String number;

    public EntityMetadata() {
        this(null);
    }

    public EntityMetadata(String number) {
        this.number = number;
    }

    public String getBizappNumber() {
        return ShowFormHelper.getBizAppId(number);
    }

    public MainEntityType getDesingerMetaType() {
        return number == null ? null : EntityMetadataCache.getDataEntityType(number);
    }

    public MainEntity getRootEntity() {
        return new MainEntity(number);
    }
}
