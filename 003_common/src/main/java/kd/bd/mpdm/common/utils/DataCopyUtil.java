/*
 * Copies dynamic objects field by field, either into an existing object or into a new object of
 * another entity type. copy moves same-named plain fields only. newInstanceAndCopy builds the
 * target, calls copy for the header, then walks entries and their sub-entries, calling copy for
 * each row. Collections deeper than two levels are not reached.
 */
package kd.bd.mpdm.common.utils;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.entity.EntityMetadataCache;

import org.apache.commons.lang.StringUtils;

/**
 * 数据复制工具类
 *
 * 1. 同类型单据
 * 2. 不同类型单据(要求主表字段一致)；主表字段一致, 添加到其它单据
 */
public class DataCopyUtil {

    /**
     * 数据复制(复制同名字段, 不处理集合属性)
     *
     * @param origin 源对象
     * @param addNew 目标对象
     */
    public static void copy(DynamicObject origin, DynamicObject addNew) {
        // Does nothing if either side is null. Names come from the target's type, so fields only
        // in the source are dropped and fields only in the target keep their values. Collection
        // properties are skipped, leaving entries to the caller.
        if (origin == null || addNew == null) {
            return;
        }
        addNew.getDynamicObjectType().getProperties().forEach(k -> {
            if (origin.containsProperty(k.getName()) && !(k instanceof ICollectionProperty)) {
                addNew.set(k.getName(), origin.get(k.getName()));
            }
        });
    }

    /**
     * Returns null when the entity name is blank or origin is null. Otherwise it returns a new
     * object of that entity type carrying the copied header, entries and sub-entries.
     */
    public static DynamicObject newInstanceAndCopy(DynamicObject origin, String newBillName) {
        // 不同类型单据(要求主表字段一致)；主表字段一致, 添加到其它单据
        if(StringUtils.isNotEmpty(newBillName) && Objects.nonNull(origin)){

            // 实例化对象
            DynamicObject newBillObj = new DynamicObject(EntityMetadataCache.getProvider().getDataEntityType(newBillName));
            // copy主表属性
            copy(origin,newBillObj);

            // copy单据体
            Set<String> firstLevel = new HashSet<>();
            Set<String> secondLevel = new HashSet<>();
            // Multilingual text collections (DynamicLocaleProperty) are excluded, so only real
            // entries are collected. Sub-entries are recorded as "entry.subentry" to pair each
            // child with its parent.
            newBillObj.getDataEntityType().getProperties().forEach(prop -> {
                if(prop instanceof ICollectionProperty && !(prop instanceof DynamicLocaleProperty)){
                    // 单据体
                    firstLevel.add(prop.getName());
                    // 多级单据体,最深只能有第二级单据体
                    for (IDataEntityProperty iDataEntityProperty : ((ICollectionProperty<?>)prop).getItemType().getProperties()) {
                        if(iDataEntityProperty instanceof ICollectionProperty && !(iDataEntityProperty instanceof DynamicLocaleProperty)){
                            secondLevel.add(prop.getName()+"."+iDataEntityProperty.getName());
                        }
                    }
                }
            });
            // 复制一级单据体
            for (String entryName : firstLevel) {
                // A target entry the source lacks stays empty.
                DynamicObjectCollection newEntrys = newBillObj.getDynamicObjectCollection(entryName);
                // 源对象是否包含该单据体
                if(origin.containsProperty(entryName)){
                    DynamicObjectCollection entrys = origin.getDynamicObjectCollection(entryName);
                    for (DynamicObject k : entrys) {
                        DynamicObject firstObj = newEntrys.addNew();
                        copy(k,firstObj);
                        // A sub-entry is copied only when its recorded parent equals the source
                        // row's type name and the source row has that child. For example,
                        // "entry.subentry" splits into parent "entry" and child "subentry", which
                        // matches rows whose type is named "entry".
                        String originEntryName = k.getDynamicObjectType().getName();
                        for (String secondName : secondLevel) {
                            String[] splits = secondName.split("\\.");
                            String parentName = splits[0];
                            String childName = splits[1];
                            if(parentName.equals(originEntryName) && k.containsProperty(childName)){
                                DynamicObjectCollection secondEntrys = k.getDynamicObjectCollection(childName);
                                DynamicObjectCollection newSecondEntrys = firstObj.getDynamicObjectCollection(childName);
                                for (DynamicObject se : secondEntrys) {
                                    copy(se,newSecondEntrys.addNew());
                                }
                            }
                        }
                    }
                }
            }

            return newBillObj;
        }

        return null;
    }

}
