/*
 * Copies field values from one dynamic object into another of a possibly different type, matching
 * properties by name. putHeadProperties copies top-level fields only. putAllProperties also walks
 * entry collections, appending a new target row per source row and recursing into it. Both skip
 * excluded names, a property named multilanguagetext, properties without a display name, and
 * properties the target lacks. Multi-basedata fields are rebuilt as fresh collections whose items
 * point to new base-data objects carrying only the source ids; other values are set directly.
 */
package kd.bd.mpdm.common.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class EcoCommonHelper {

    //拷贝单据头字段，不含分录
    public static void putHeadProperties(DynamicObject srcObject, DynamicObject targetObject,
                                         Set<String> unIncludeFieldSet) {
        // Properties come from the source's type; each is copied only if the target has a property
        // of the same name.
        DataEntityPropertyCollection properties = srcObject.getDynamicObjectType().getProperties();
        String entityName = getEntityName(targetObject);
        for (IDataEntityProperty prop : properties) {
            // Beyond the shared filters, the header copy also skips empty aliases and every entry
            // property, so entry rows are never touched here.
            String proname = prop.getName();
            // 过滤不需要拷贝的字段
            if (StringUtils.isEmpty(proname) || (unIncludeFieldSet != null && unIncludeFieldSet.contains(proname))
                    || isMulLanguaueText(proname) || StringUtils.isEmpty(prop.getAlias())
                    || prop.getDisplayName() == null || prop instanceof EntryProp
                    || !targetObject.containsProperty(proname)) {
                continue;
            }
            // A non-empty source is rebuilt as a new collection that carries only the referenced
            // ids. An empty source collection becomes a new empty collection of the field's type,
            // and any other value becomes a new empty collection.
            if (prop instanceof MulBasedataProp) {
                Object sourceData = srcObject.get(proname);
                Object targetData = null;
                if (sourceData instanceof MulBasedataDynamicObjectCollection) {
                    MulBasedataDynamicObjectCollection sourceColl = (MulBasedataDynamicObjectCollection)sourceData;
                    if (sourceColl.isEmpty()) {
                        targetData = getMulBaseDataDyColl(targetObject, new ArrayList<Object>(), proname,
                                getSubCollEntityName(targetObject, prop));
                    } else {
                        List<Object> baseDataObjectList = new ArrayList<Object>(sourceColl.size());
                        for (int i = 0; i < sourceColl.size(); i++) {
                            DynamicObject dy = (DynamicObject)sourceColl.get(i);
                            // The referenced base-data object of each item is collected; a null
                            // reference is dropped later when the collection is built.
                            baseDataObjectList.add(dy.getDynamicObject("fbasedataid"));
                        }
                        // This path builds from a new object of the target's entity name, while
                        // the empty case above uses the target's own type.
                        targetData =
                                getEntryMulBaseDataDyColl(entityName, baseDataObjectList, proname, getSubCollEntityName(targetObject, prop));
                    }
                } else {
                    targetData = getNullColl();
                }
                targetObject.set(proname, targetData);
            } else {
                targetObject.set(proname, srcObject.get(proname));
            }
        }
    }
    /**
     * Makes a blank object of entityName through ORM only to get a fresh, correctly typed
     * collection for fieldName, then fills it the same way getMulBaseDataDyColl does.
     */
    public static DynamicObjectCollection getEntryMulBaseDataDyColl(String entityName, List<Object> fieldValueIds,
            String fieldName, String mulBasedataEntity) {
        return getMulBaseDataDyColl(ORM.create().newDynamicObject(entityName), fieldValueIds, fieldName, mulBasedataEntity);
    }


    /**
     * @Description 获取空的 dycoll
     * @Title getNullColl
     */
    private static DynamicObjectCollection getNullColl() {
        return new DynamicObjectCollection();
    }

    /**
     * Creates a new object of the target's type and takes its fieldName collection, so the result
     * is empty and typed but not attached to targetObj. Each non-null value must be a
     * DynamicObject. It becomes one new item whose fbasedataid is a new mulBasedataEntity object
     * with only id set to the value's primary key.
     */
    private static DynamicObjectCollection getMulBaseDataDyColl(DynamicObject targetObj, List<Object> fieldValueIds,
            String fieldName, String mulBasedataEntity) {
        DynamicObjectCollection dyColl =
                new DynamicObject(targetObj.getDynamicObjectType()).getDynamicObjectCollection(fieldName);
        DynamicObjectType dynamicObjectType = dyColl.getDynamicObjectType();
        for (Object value : fieldValueIds) {
            DynamicObject data = (DynamicObject)value;
            if (data != null) {
                DynamicObject mulBasedataDy = new DynamicObject(dynamicObjectType);
                DynamicObject baseDy = BusinessDataServiceHelper.newDynamicObject(mulBasedataEntity);
                baseDy.set("id", data.getPkValue());
                mulBasedataDy.set("fbasedataid", baseDy);
                dyColl.add(mulBasedataDy);
            }
        }
        return dyColl;
    }

    /**
     * @Description 获取实体标识
     * @Title getEntityName
     * @param targetObj 目标单据
     * @return String
     */
    private static String getEntityName(DynamicObject targetObj) {
        return targetObj.getDataEntityType().getName();
    }

    /**
     * @Description 获取子实体标识
     * @Title getSubCollEntityName
     * @param targetObj 目标单据
     */
    private static String getSubCollEntityName(DynamicObject targetObj, IDataEntityProperty prop) {
        // The property must be a MulBasedataProp or the cast fails; the result is the base entity
        // used for the new base-data references.
        MulBasedataProp baseProp = (MulBasedataProp)prop;
        return baseProp.getBaseEntityId();
    }
    /**
     * @Description 判断是否多语言文本
     * @Title isMulLanguaueText
     * @return boolean
     */
    private static boolean isMulLanguaueText(String propName) {
        // Matching ignores case, so MultiLanguageText is skipped too.
        return "multilanguagetext".equalsIgnoreCase(propName);
    }

    //拷贝全部字段，分录递归拷贝
    public static void putAllProperties(DynamicObject srcObject, DynamicObject targetObject,
            Set<String> unIncludeFieldSet) {
        // Unlike the header copy, entries are handled before the alias and target-membership
        // checks.
        DataEntityPropertyCollection properties = srcObject.getDynamicObjectType().getProperties();
        for (IDataEntityProperty prop : properties) {
            String proname = prop.getName();
            // 过滤不需要拷贝的字段
            if (StringUtils.isEmpty(proname) || (unIncludeFieldSet != null && unIncludeFieldSet.contains(proname))
                    || isMulLanguaueText(proname) || prop.getDisplayName() == null) {
                continue;
            }
            if (prop instanceof EntryProp) {
                Object subCollObj = srcObject.get(proname);
                // Rows are appended with addNew, so rows already in the target collection stay and
                // the copied ones follow. Each new row is filled by a recursive call with the same
                // exclusion set.
                if (targetObject.containsProperty(proname) && subCollObj instanceof DynamicObjectCollection) {
                    DynamicObjectCollection subColl = (DynamicObjectCollection)subCollObj;
                    if (subColl != null && !subColl.isEmpty()) {
                        for (DynamicObject srcSubObject : subColl) {
                            DynamicObject targetSubObject =
                                    targetObject.getDynamicObjectCollection(proname).addNew();
                            putAllProperties(srcSubObject, targetSubObject, unIncludeFieldSet);
                        }
                    }
                }
                continue;
            }
            // Non-entry fields still need a target property of the same name and a non-empty
            // alias.
            if (!targetObject.containsProperty(proname) || StringUtils.isEmpty(prop.getAlias())) {
                continue;
            }
            if (prop instanceof MulBasedataProp) {
                Object sourceData = srcObject.get(proname);
                Object targetData = null;
                if (sourceData instanceof MulBasedataDynamicObjectCollection) {
                    MulBasedataDynamicObjectCollection sourceColl = (MulBasedataDynamicObjectCollection)sourceData;
                    if (sourceColl.isEmpty()) {
                        targetData = getMulBaseDataDyColl(targetObject, new ArrayList<Object>(), proname,
                                getSubCollEntityName(targetObject, prop));
                    } else {
                        List<Object> baseDataObjectList = new ArrayList<Object>(sourceColl.size());
                        for (int i = 0; i < sourceColl.size(); i++) {
                            DynamicObject dy = (DynamicObject)sourceColl.get(i);
                            baseDataObjectList.add(dy.getDynamicObject("fbasedataid"));
                        }
                        // Here the collection is built from the target's own type, whereas the
                        // header copy builds it from a fresh ORM object of the entity name.
                        targetData =
                                getMulBaseDataDyColl(targetObject, baseDataObjectList, proname, getSubCollEntityName(targetObject, prop));
                    }
                } else {
                    targetData = getNullColl();
                }
                targetObject.set(proname, targetData);
            } else {
                targetObject.set(proname, srcObject.get(proname));
            }
        }
    }
}
