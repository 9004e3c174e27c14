// Stand-in for the platform's kd.bos.metadata.form.FormMetadata: a form's metadata, read off the host's registration, the
// entity type and the metadata's "controls" of type "Button" (see MetadataDao).
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormMetadata {
    private final String number;
    private final FormAp rootAp;

    public FormMetadata(String number) {
        this.number = number;
        this.rootAp = new FormAp();
        for (String className : host.Registry.classes("form." + number)) {
            Plugin plugin = new Plugin();
            plugin.setClassName(className);
            rootAp.getPlugins().add(plugin);
        }
    }

    public String getEntityId() {
        return number;
    }

    /** The name of the form's bos_formmeta row, else its number. */
    public LocaleString getName() {
        DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "name", new QFilter[] {new QFilter("number", "=", number)});
        return new LocaleString(form == null || form.getString("name") == null ? number : form.getString("name"));
    }

    public String getBizappId() {
        return getBizappNumber();
    }

    public String getBizappNumber() {
        return ShowFormHelper.getBizAppId(number);
    }

    public FormAp getRootAp() {
        return rootAp;
    }

    public EntityMetadata getEntityMetadata() {
        return new EntityMetadata(number);
    }

    /** A field item for each property of the form's entity (entries' fields included), then its buttons. */
    public List<ControlAp<?>> getItems() {
        List<ControlAp<?>> items = new ArrayList<>();
        addFields(EntityMetadataCache.getDataEntityType(number), items);
        JSONObject meta = EntityMetadataCache.metaOf(number);
        JSONObject controls = meta == null ? null : meta.getJSONObject("controls");
        for (String key : controls == null ? new HashSet<String>() : controls.keySet()) {
            if ("Button".equals(controls.getString(key))) { // "controls": {"<key>": "Button"}
                items.add(new ButtonAp(key, new LocaleString(key)));
            }
        }
        return items;
    }

    private static void addFields(DynamicObjectType type, List<ControlAp<?>> items) {
        if (type == null) {
            return;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                addFields(((DynamicCollectionProperty) property).getItemType(), items);
            } else {
                items.add(new FieldAp(property.getName(), property.getDisplayName()));
            }
        }
    }
}
