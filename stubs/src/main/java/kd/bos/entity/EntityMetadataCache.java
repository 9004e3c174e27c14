// Stand-in for the platform's kd.bos.entity.EntityMetadataCache: the entity-metadata registry. Types are made on first use
// (bill, or basedata for bd_/bos_ numbers, entities without billno in the data, or "kind": "basedata"); their reference
// fields and targets come from every classpath resource mpdm-entities.json (each part ships its own), in the format
// {"pom_mftorder": {"kind": "bill", "name": "display name", "refs": {"org": "bos_org", "treeentryentity.material": "bd_material"},
// "fields": ["billno", "treeentryentity.qty"], "defaults": {"billstatus": "A"}, "app": "pom"}}; "app" is the entity's app; "convert" {"pom_mftorder": {"treeentryentity": {"qty": "paqty"}}}
// a conversion rule (keyed by target, or by a push's rule id): each named target entry gets one row from the source bill's fields (one row per item of the push parameter that "@rows" names, "@<parameter>" a parameter's value); a target written "[bd_material]" is a
// multi-select reference; "fields" declares plain fields (for code that walks a type's properties); "defaults" gives and types a
// field's default value (what a new object holds); "controls" {"tabap": "Tab"} the type of a form's control; "combos" {"field": {"A": "caption"}} a drop-down
// field's items; a target's "convertFields" {"<source>": {"<target field>": "<source field>"}} the fields a conversion rule
// fills from other source fields (entry fields as "<entry>.<field>", from the source row's field at the same level; a
// target entry named after a source entry gets that entry's rows; a header field from a source entry's "<entry>.<field>" is
// filled on a bill pushed from one entry row); a form's "entity" names the entity it edits where that is not the form's own
// id; "base" names the entity (the bill template) whose reference fields and defaults it has too (a push between two bills
// of one template copies every field); other fields are learned from data and code. The keys "coderule", "tables",
// "operations" and "baseqty" are read where they act: CodeRuleServiceHelper, host.TableSync, FormView, AbstractFormDataModel.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

public final class EntityMetadataCache {
    public static final String FILE = "mpdm-entities.json";
    private static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();
    private static Map<String, JSONObject> meta;

    private EntityMetadataCache() {
    }

    /** Forgets all types and the metadata read (a new run of the host). */
    public static synchronized void reset() {
        TYPES.clear();
        meta = null;
    }

    private static Map<String, JSONObject> meta() {
        if (meta == null) {
            meta = new LinkedHashMap<>();
            try {
                Enumeration<URL> urls = EntityMetadataCache.class.getClassLoader().getResources(FILE);
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        merge(JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8)));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return meta;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void merge(JSONObject more) {
        for (String entity : more.keySet()) {
            JSONObject target = meta.computeIfAbsent(entity, k -> new JSONObject());
            JSONObject add = more.getJSONObject(entity);
            for (String key : add.keySet()) {
                if (add.get(key) instanceof JSONObject && target.get(key) instanceof JSONObject) {
                    target.getJSONObject(key).putAll(add.getJSONObject(key));
                } else {
                    target.put(key, add.get(key));
                }
            }
        }
    }

    /** An entity's metadata as given (the merged JSON of the files), or null. */
    public static synchronized JSONObject metaOf(String number) {
        return number == null ? null : meta().get(number);
    }

    /** A key's object in the entity's metadata, else in that of its bill template ("base"), or null. */
    public static synchronized JSONObject ownOrBase(String number, String key) {
        JSONObject m = metaOf(number);
        JSONObject own = m == null ? null : m.getJSONObject(key);
        JSONObject base = own != null || m == null ? null : metaOf(m.getString("base"));
        return own != null ? own : base == null ? null : base.getJSONObject(key);
    }

    /** The entity a form edits: its metadata's "entity" (a form over another entity), else the form's own id. */
    public static synchronized String entityOf(String formId) {
        JSONObject m = formId == null ? null : meta().get(formId);
        return m == null || m.getString("entity") == null ? formId : m.getString("entity");
    }

    /** The entities whose metadata gives the key (e.g. "tables"). */
    public static synchronized java.util.List<String> entitiesWith(String key) {
        java.util.List<String> names = new ArrayList<>();
        for (Map.Entry<String, JSONObject> e : meta().entrySet()) {
            if (e.getValue().containsKey(key)) {
                names.add(e.getKey());
            }
        }
        return names;
    }

    /** The control type that a form's metadata names for a key ("controls": {"tabap": "Tab"}), or null. */
    public static synchronized String controlType(String number, String key) {
        JSONObject m = number == null ? null : meta().get(number);
        JSONObject controls = m == null ? null : m.getJSONObject("controls");
        return controls == null ? null : controls.getString(key);
    }

    /** The conversion rule from source to target or by rule id (metadata "convert" {"<target or rule id>": {"<target entry>": {"field": "source path"}}}), or null. */
    public static synchronized JSONObject convertRule(String source, String target) {
        JSONObject m = source == null ? null : meta().get(source);
        JSONObject rules = m == null ? null : m.getJSONObject("convert");
        return rules == null ? null : rules.getJSONObject(target);
    }

    public static synchronized MainEntityType getDataEntityType(String number) {
        return define(number, null);
    }

    /** The type of an entity, made on first use; bill tells its kind when neither metadata nor the number does. */
    public static synchronized MainEntityType define(String number, Boolean bill) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            JSONObject m = meta().get(number);
            String kind = m == null ? null : m.getString("kind");
            boolean isBill = kind != null ? "bill".equals(kind)
                    : bill != null ? bill : !(number.startsWith("bd_") || number.startsWith("bos_"));
            type = isBill ? new BillEntityType(number) : new BasedataEntityType(number);
            TYPES.put(number, type);
            JSONObject base = m == null || m.getString("base") == null ? null : meta().get(m.getString("base"));
            if (base != null) {
                apply(type, new JSONObject().fluentPut("refs", base.get("refs")).fluentPut("defaults", base.get("defaults")));
            }
            if (m != null) {
                apply(type, m);
            }
        }
        return type;
    }

    private static void apply(MainEntityType type, JSONObject m) {
        if (m.getString("name") != null) {
            type.setDisplayName(new kd.bos.dataentity.entity.LocaleString(m.getString("name")));
        }
        if (m.getString("app") != null) {
            type.setAppId(m.getString("app"));
        }
        com.alibaba.fastjson.JSONArray fields = m.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            String[] segs = fields.getString(i).split("\\.");
            owner(type, segs).learnProperty(segs[segs.length - 1], null);
        }
        JSONObject defaults = m.getJSONObject("defaults");
        for (String path : defaults == null ? new java.util.HashSet<String>() : defaults.keySet()) {
            String[] segs = path.split("\\.");
            Object value = defaults.get(path);
            owner(type, segs).replaceProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(
                    segs[segs.length - 1], value.getClass(), value));
        }
        JSONObject combos = m.getJSONObject("combos");
        for (String path : combos == null ? new java.util.HashSet<String>() : combos.keySet()) {
            String[] segs = path.split("\\.");
            kd.bos.entity.property.ComboProp combo = new kd.bos.entity.property.ComboProp(segs[segs.length - 1]);
            JSONObject items = combos.getJSONObject(path);
            for (String value : items.keySet()) {
                combo.getComboItems().add(new ValueMapItem(value, new kd.bos.dataentity.entity.LocaleString(items.getString(value))));
            }
            owner(type, segs).replaceProperty(combo);
        }
        JSONObject refs = m.getJSONObject("refs");
        if (refs == null) {
            return;
        }
        for (String path : refs.keySet()) {
            String[] segs = path.split("\\.");
            DynamicObjectType owner = owner(type, segs);
            String field = segs[segs.length - 1];
            String target = refs.getString(path);
            DynamicProperty prop = target.startsWith("[")
                    ? new MulBasedataProp(field, target.substring(1, target.length() - 1))
                    : new BasedataProp(field, target);
            DynamicProperty old = owner.getProperty(field);
            if (old == null) {
                owner.addProperty(prop);
            } else if (!(old instanceof BasedataProp) || !target.equals(((BasedataProp) old).getBaseEntityId())) {
                owner.replaceProperty(prop);
            }
        }
    }

    /** The type that holds the last segment of a path: the entity, or the entry rows the path walks through. */
    private static DynamicObjectType owner(MainEntityType type, String[] segs) {
        DynamicObjectType owner = type;
        for (int i = 0; i < segs.length - 1; i++) {
            owner = ((DynamicCollectionProperty) owner.learnProperty(segs[i], new ArrayList<Object>())).getItemType();
        }
        return owner;
    }

    public static MainEntityType getDataEntityTypeById(String id) {
        return getDataEntityType(id);
    }

    public static Provider getProvider() {
        return new Provider();
    }

    public static TableDefine loadMainTableDefine(String number) {
        return TableDefine.of(number, null);
    }

    public static TableDefine loadTableDefine(String number, String entityKey) {
        return TableDefine.of(number, entityKey);
    }

    public static TableDefine loadTableDefine(Long tableId) {
        return TableDefine.of(tableId);
    }

    /** The metadata provider: types by number. */
    public static class Provider {
        public MainEntityType getDataEntityType(String number) {
            return EntityMetadataCache.getDataEntityType(number);
        }
    }
}
