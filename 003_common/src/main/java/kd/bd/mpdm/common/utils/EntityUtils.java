/*
 * Reads entity metadata from the platform's metadata cache to list fields, resolve dotted field
 * paths and build display captions. findPropertys walks a path such as
 * "entryentity.material.number" one segment at a time. It goes through the main type, an entry,
 * and up to two levels of referenced basedata types. getFieldName turns that resolved chain into a
 * dot-joined caption. getEntityEntryFields and getAllFieldsByEntity scan the type's flattened
 * field map, to filter one entry's fields or to build a comma-separated select list.
 */
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.util.StringUtils;

public class EntityUtils {

    public EntityUtils() {
    }
    

    /**
     * 获取对应实体明细的所有字段
     * @param entityNumber
     * @param entryTag
     * @return
     */
    public static Map<String, IDataEntityProperty> getEntityEntryFields(String entityNumber, String entryTag) {
        // Keeps only fields whose direct parent is an entry type named entryTag, compared
        // case-sensitively; header fields and fields of other entries are skipped, and an unknown
        // tag gives an empty map.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> entityFields = mainType.getAllFields();
        Map<String, IDataEntityProperty> allFields = new HashMap<String, IDataEntityProperty>(64);
        for (Map.Entry<String, IDataEntityProperty> fieldEntrys : entityFields.entrySet()) {
            String fieldNumber = fieldEntrys.getKey();
            IDataEntityProperty fieldValue = fieldEntrys.getValue();
            if (fieldValue != null && fieldValue.getParent() instanceof EntryType) {
                if (entryTag.equals(((EntryType) fieldValue.getParent()).getName())) {
                    allFields.put(fieldNumber, fieldValue);
                }
            }
        }
        return allFields;

    }
    
	/**
	 * 获取字段名<br>
	 * 根据完整字段路径获取字段名
	 * 
	 * @param entityName
	 * @param fieldNumber
	 * @return
	 */
	public static String getFieldName(String entityName, String fieldNumber) {
		// A null or empty argument returns null before any metadata lookup.
		if (StringUtils.isEmpty(entityName) || StringUtils.isEmpty(fieldNumber)) {
			return null;
		}
		List<String> captions = new ArrayList<>();
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
		Map<String, IDataEntityProperty> props = findPropertys(mainType, fieldNumber);
		// findPropertys puts at least one entry for a non-empty path, and LinkedHashMap order
		// makes this the outermost segment; for an entry property the entry's item type is checked
		// instead of its parent.
		IDataEntityProperty firstProp = props.entrySet().iterator().next().getValue();// 获取返回值第一个对象插入：单据头
		if (firstProp != null) {
			IDataEntityType parentType = null;
			if (firstProp instanceof EntryProp) {
				parentType = ((EntryProp) firstProp).getItemType();
			} else {
				parentType = firstProp.getParent();
			}
			if (parentType instanceof MainEntityType) {
				// The header caption is loaded as a localized resource, so a header field path
				// comes out as that caption, then a dot, then the field's display name.
				captions.add(ResManager.loadKDString("单据头", "EntityUtils_01", "bd-mpdm-common"));
			}
		}
		// Each resolved segment contributes its display name; unresolved segments (null value) or
		// non-dynamic properties fall back to the raw path key, so a path that cannot be resolved
		// still yields readable text.
		for (Map.Entry<String, IDataEntityProperty> item : props.entrySet()) {
			if (item.getValue() == null) {
				captions.add(item.getKey());
			}else{
                IDataEntityProperty property = item.getValue();
                if (property instanceof DynamicProperty) {
                    LocaleString displayCaption = ((DynamicProperty) property).getDisplayName();
                    captions.add(displayCaption == null ? item.getKey() : displayCaption.toString());
                }else{
                    captions.add(item.getKey());
                }
			}
		}
		return kd.bos.dataentity.utils.StringUtils.join(captions.toArray(), ".");
	}

	/**
     * 取属性定义<br>
     *
     * @param mainType
     * @param fullPropName
     * @return
     */
	public static Map<String, IDataEntityProperty> findPropertys(EntityType mainType, String fullPropName) {
		// LinkedHashMap keeps the segments in path order, which getFieldName relies on for its
		// first entry and for the joined caption.
		Map<String, IDataEntityProperty> props = new LinkedHashMap<>();
		// The entity's own name or "billhead", in any letter case, stands for the header itself
		// and resolves to the primary key property.
		if (mainType.getName().equalsIgnoreCase(fullPropName) || "billhead".equalsIgnoreCase(fullPropName)) {
			props.put(fullPropName, mainType.getPrimaryKey());
			return props;
		}
		IDataEntityProperty prop = null;
		String[] keys = fullPropName.split("\\.");
		List<String> unknowKeys = new ArrayList<>(16);
		String key1 = null;
		int index = 0;
		boolean flag = false;
		// Every segment is queued in unknowKeys, and key1 becomes the first segment that is not
		// the entity's extend name; so for a path prefixed with that name, resolution starts at
		// the second segment.
		for (int i = 0; i < keys.length; i++) {
			unknowKeys.add(keys[i]);
			if (!flag) {
				if (!keys[i].equals(mainType.getExtendName())) {
					key1 = keys[i];
					index = i;
					flag = true;
				}
			}
		}
		int nextKeyIndex = index + 1;
		/**
		 * key1
		 *     key1.key2
		 */
		if (keys.length == 1) {
			// A single-segment path is looked up directly on the main type, and the map always
			// gets that key, with a null value when no such property exists.
			prop = mainType.findProperty(key1);
			if (prop != null) {
				props.put(key1, prop);
			} else {
				props.put(key1, null);
			}
			unknowKeys.clear();
		} else if (keys.length > 1) {
			String key2;
			BasedataProp bdProp;
			MainEntityType baseEntityType;
			prop = mainType.findProperty(key1);
			if (prop == null) {
				// If the first segment is unknown, the whole path is recorded once with a null
				// value and nothing deeper is tried.
				props.put(fullPropName, null);
				unknowKeys.clear();
			} else {
				props.put(key1, prop);
				unknowKeys.remove(0);
				/**
				 * table1.key2
				 */
				key2 = keys.length > nextKeyIndex ? keys[nextKeyIndex] : null;
				if (prop instanceof EntryProp && key2 != null) {
					// An entry field is searched on the main type by its bare key first, then as
					// "entry.key"; nextKeyIndex advances either way, so a failed lookup still
					// consumes the segment.
					prop = mainType.findProperty(key2);
					if (prop == null) {
						prop = mainType.findProperty(key1 + "." + key2);
					}
					nextKeyIndex++;
					if (prop != null) {
						props.put(key2, prop);
						unknowKeys.remove(0);
					}
				}
				/**
				 * fbasedataid.key2
				 */
				if (prop instanceof BasedataProp) {
					if (keys.length > nextKeyIndex) {
						key2 = keys[nextKeyIndex];
						nextKeyIndex++;
						bdProp = (BasedataProp) prop;
						baseEntityType = (MainEntityType) bdProp.getComplexType();
						if (baseEntityType.getPrimaryKey().getName().equals(key2)) {
							prop = baseEntityType.getPrimaryKey();
						} else {
							prop = baseEntityType.findProperty(key2);
						}
						if (prop != null) {
							props.put(key2, prop);
							unknowKeys.remove(0);
						}
						// A second basedata hop is supported, so the deepest path resolved is
						// entry, entry field, basedata field, basedata field; later segments are
						// ignored.
						if (prop instanceof BasedataProp) {
							/**
							 * fbasedataid.fbasedataid.key3
							 */
							if (keys.length > nextKeyIndex) {
								String key3 = keys[nextKeyIndex];
								nextKeyIndex++;
								bdProp = (BasedataProp) prop;
								baseEntityType = (MainEntityType) bdProp.getComplexType();
								if (baseEntityType.getPrimaryKey().getName().equals(key3)) {
									prop = baseEntityType.getPrimaryKey();
								} else {
									prop = baseEntityType.findProperty(key3);
								}
								if (prop != null) {
									props.put(key3, prop);
									unknowKeys.remove(0);
								}
							}
						}
					}
				}
			}
		}
		if (unknowKeys.size() > 0) {
			//存在未识别的节点
		}
		return props;

	}
	/**
	 * 获取对应实体的所有字段
	 * @param entityName
	 * @return
	 */
	public static String getAllFieldsByEntity(String entityName){
	    // Returns an empty string, not null, for an empty entity name.
	    if(StringUtils.isEmpty(entityName)){
	        return "";
	    }
	    StringBuilder sb = new StringBuilder();
	    // The list always starts with "id"; for example a header field billno and an entry field
	    // qty of entryentity give "id,billno,entryentity.qty,entryentity.id,entryentity.seq".
	    sb.append("id");
	    MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
        Map<String, IDataEntityProperty> entityFields = mainType.getAllFields();
        Set<String> entrySet = new HashSet<>(16);
        for (Map.Entry<String, IDataEntityProperty> fieldEntrys : entityFields.entrySet()) {
            String fieldNumber = fieldEntrys.getKey();
            IDataEntityProperty prop = fieldEntrys.getValue();
            // Fields without a display name, fields of link entries and fields without an alias
            // are left out of the list.
            if(prop.getDisplayName() == null || prop.getParent() instanceof LinkEntryType || StringUtils.isEmpty(prop.getAlias())){
                continue;
            }
            sb.append(",");
            if(prop != null && prop.getParent() instanceof EntryType){
                EntryType entryType = (EntryType)prop.getParent();
                EntryType parentEntryType = (entryType.getParent() instanceof EntryType) ? (EntryType)entryType.getParent() : null;
                // A subentry field is prefixed with "parententry.subentry"; only one level of
                // nesting is included in the prefix.
                String entryName = parentEntryType == null ? entryType.getName() : parentEntryType.getName()+"."+entryType.getName();
                sb.append(entryName).append(".").append(fieldNumber);
                // The Set makes each entry path add its id and seq columns only the first time one
                // of its fields appears.
                if(entrySet.add(entryName)){
                    sb.append(",").append(entryName).append(".id");
                    sb.append(",").append(entryName).append(".seq");
                }
                
            }else{
                sb.append(fieldNumber);
            }
        }
	    return sb.toString();
	}

}
