/*
 * Answers two boolean settings of a material. Both methods accept a material, or an object whose
 * "masterid" holds the material object. They return false for a null input or a type without
 * properties. When the loaded object lacks the field, only that field is reloaded from bd_material
 * by primary key.
 */
package kd.bd.mpdm.business.helper;

import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * description: 物料辅助类
 */
public class MaterialHelper {

    /**
     * 物料是否维护辅助属性
     * @param material 物料动态对象
     */
    @SdkDeprecated
    public static Boolean isUseAuxpty(DynamicObject material){
        if(material == null){
            return Boolean.FALSE;
        }
        // When "masterid" is itself an object, that object is read instead of the given one.
        Object masterid = DynamicObjDataUtil.getDynamicObjectData(material, "masterid");
        DynamicObject mater = material;
        if(masterid instanceof DynamicObject){
            mater = (DynamicObject)masterid;
        }
        DynamicObjectType type = mater.getDynamicObjectType();
        if(type == null){
            return Boolean.FALSE;
        }
        DataEntityPropertyCollection properties = type.getProperties();
        if(properties == null || properties.isEmpty()){
            return Boolean.FALSE;
        }
        // The check is a substring search on the property collection's string form; an object
        // loaded with only id and name lacks the field, so a single-field reload by primary key
        // follows.
        if(!properties.toString().contains("isuseauxpty")){
            mater = BusinessDataServiceHelper.loadSingle(mater.getPkValue(),"bd_material","isuseauxpty");
        }
        return DynamicObjDataUtil.getDynamicObjectBooleanData(mater, "isuseauxpty");
    }

    /**
     * 物料是否维护物料版本启用标识
     * @param material 物料动态对象
     */
    public static Boolean isEnableMaterialVersion(DynamicObject material){
        if(material == null){
            return Boolean.FALSE;
        }
        Object masterid = DynamicObjDataUtil.getDynamicObjectData(material, "masterid");
        DynamicObject mater = material;
        if(masterid instanceof DynamicObject){
            mater = (DynamicObject)masterid;
        }
        DynamicObjectType type = mater.getDynamicObjectType();
        if(type == null){
            return Boolean.FALSE;
        }
        DataEntityPropertyCollection properties = type.getProperties();
        if(properties == null || properties.isEmpty()){
            return Boolean.FALSE;
        }
        // Same substring check and single-field reload as isUseAuxpty, for the material version
        // flag.
        if(!properties.toString().contains("isenablematerialversion")){
            mater = BusinessDataServiceHelper.loadSingle(mater.getPkValue(),"bd_material","isenablematerialversion");
        }
        return DynamicObjDataUtil.getDynamicObjectBooleanData(mater, "isenablematerialversion");
    }
}
