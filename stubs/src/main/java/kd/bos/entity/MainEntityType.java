// Stand-in for the platform's kd.bos.entity.MainEntityType: the type of a bill or basedata, with all its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** This entity and every entry under it, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() instanceof EntityType) {
                collect((EntityType) ((EntryProp) p).getItemType(), all);
            }
        }
    }

    /** The fields of the header and of all entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            for (Map.Entry<String, IDataEntityProperty> e : type.getFields().entrySet()) {
                fields.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        return fields;
    }

    private String appId;

    /** The app the entity belongs to (metadata "app"), or null. */
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBizAppNumber() {
        return null;
    }
}
