/*
 * Validates BOMs by checking that materials needing an auxiliary property have one filled in and
 * that the component entry is not empty. validate handles the header: it requires a type, skips
 * purpose "B", requires a material, checks the header's auxiliary property, and then runs
 * copEntryValidate followed by entryValidate. Each check asks
 * MFTBomValidateBusiness.isAuxpMustInput with the material, the BOM type and the create org. When
 * the property is required and missing, the message quotes the material number. That number comes
 * from masterid when the material is a bd_materialmftinfo record.
 */
package kd.bd.mpdm.opplugin.bomtemplet;

import kd.bd.mpdm.business.mftbom.MFTBomValidateBusiness;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 *<p>描述:<br>提交时，校验表头、组件分录、产联关系分录物料启用辅助属性时是否填写了辅助属性，并校验组件分录不能为空<br>
 **/

public class BOMAuxpropertyValidator extends AbstractValidator {

    private static final String MASTERID = "masterid";
    private static final String NUMBER = "number";

    @Override
    public void validate() {
        ExtendedDataEntity[] objs = this.getDataEntities();
        if (objs!=null && objs.length>0){
            for (ExtendedDataEntity obj : objs) {
                DynamicObject bom = obj.getDataEntity();
                DynamicObject matInfoObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "material");
                // When the entity type has a "materialid" property, it overrides "material", so
                // the validator works with entity types using either field name.
                if (bom.getDataEntityType().getProperties().containsKey("materialid")){
                    matInfoObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "materialid");
                }
                DynamicObject typeObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "type");
                // A missing type gets the same message as a missing material. The loop continues
                // because every later check needs the type.
                if (typeObj==null) {
                    this.addErrorMessage(obj, ResManager.loadKDString("产品编码、BOM类型必录。", "BOMAuxpropertyValidator_6", "bd-mpdm-opplugin", new Object[0]));
                    continue;
                }
                String purpose = typeObj.getString("purpose");
                // BOMs whose type purpose is "B" skip every remaining check, including the
                // non-empty component entry check.
                if ("B".equals(purpose)) {
                    continue;
                }
                DynamicObject createObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "createorg");

                if (matInfoObj==null) {
                    this.addErrorMessage(obj, ResManager.loadKDString("产品编码、BOM类型必录。", "BOMAuxpropertyValidator_6", "bd-mpdm-opplugin", new Object[0]));
                    continue;
                }
                boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(matInfoObj, typeObj, createObj);
                DynamicObject auxpty = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "auxproperty");
                // Reporting the missing header property ends processing for this BOM, so its entry
                // rows are only checked once the header passes.
                if (auxpty==null && isAuxpMustInput) {
                    String number = "";
                    // A bd_materialmftinfo record's number is read from its master material. Any
                    // other material type supplies the number directly.
                    if ("bd_materialmftinfo".equals(matInfoObj.getDataEntityType().getName()))
                    {
                        DynamicObject matObj = matInfoObj.getDynamicObject(MASTERID);
                        number = DynamicObjDataUtil.getDynamicObjectStringData(matObj,NUMBER);
                    }else
                    {
                        number = DynamicObjDataUtil.getDynamicObjectStringData(matInfoObj, NUMBER);
                    }
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("产品编码“%1$s”启用了辅助属性，请填写“辅助属性”。",
                            "BOMAuxpropertyValidator_3", "bd-mpdm-opplugin", new Object[0]),number));
                    continue;
                }
                // Co-product rows are checked before component rows, so their messages come first.
                this.copEntryValidate(bom, obj);
                this.entryValidate(bom, obj);
            }
        }
    }

    /**
     * Type and create org are read again from the bom, so this method does not depend on state
     * from validate.
     */
    public void entryValidate(DynamicObject bom, ExtendedDataEntity obj) {
        DynamicObject typeObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "type");
        DynamicObject createObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "createorg");
        Object entryObj = DynamicObjDataUtil.getDynamicObjectData(bom, "entry");
        DynamicObjectCollection entrys = null;
        // Any value that is not a collection is treated as having no rows, which produces the
        // empty-entry error.
        if (entryObj instanceof DynamicObjectCollection) {
            entrys = (DynamicObjectCollection)entryObj;
        }
        // 组件分录不能为空
        if (entrys == null || entrys.isEmpty()){
            this.addErrorMessage(obj, String.format(ResManager
                    .loadKDString("组件分录不能为空。", "BOMAuxpropertyValidator_1",
                            "bd-mpdm-opplugin", new Object[0])));
        }
        else {
            // Row numbers in messages are i+1. For example, the third row (i = 2) is reported as
            // row 3. A row without a component material gets an error and is not checked further.
            for(int i = 0; i < entrys.size(); ++i) {
                DynamicObject entry = entrys.get(i);
                DynamicObject entryMatInfoObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entrymaterial");
                if (entry.getDataEntityType().getProperties().containsKey("entrymaterialid")){
                    entryMatInfoObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entrymaterialid");
                }
                if (entryMatInfoObj==null) {
                    this.addErrorMessage(obj, ResManager.loadKDString("请填写组件编码。",
                            "BOMAuxpropertyValidator_5", "bd-mpdm-opplugin", new Object[0]));
                    continue;
                }
                boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(entryMatInfoObj, typeObj, createObj);
                DynamicObject entryauxproperty = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entryauxproperty");
                if (entryauxproperty==null && isAuxpMustInput) {
                    String number = "";
                    if ("bd_materialmftinfo".equals(entryMatInfoObj.getDataEntityType().getName()))
                    {
                        DynamicObject entryMatObj = entryMatInfoObj.getDynamicObject(MASTERID);
                        number = DynamicObjDataUtil.getDynamicObjectStringData(entryMatObj,NUMBER);
                    }else
                    {
                        number = DynamicObjDataUtil.getDynamicObjectStringData(entryMatInfoObj, NUMBER);
                    }
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录第%1$s行,组件编码“%2$s”启用了辅助属性，请填写“辅助属性”。",
                            "BOMAuxpropertyValidator_4", "bd-mpdm-opplugin", new Object[0]),(i+1),number));
                }
            }
        }
    }

    /**
     * Co-product rows are optional. A null collection returns at once, and rows with no material
     * are skipped silently, unlike component rows.
     */
    public void copEntryValidate(DynamicObject bom, ExtendedDataEntity obj)
    {
        DynamicObject typeObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "type");
        DynamicObject createObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "createorg");
        DynamicObjectCollection copEntryCol = bom.getDynamicObjectCollection("copentry");
        if (copEntryCol==null) {
            return;
        }
        for(int i = 0; i < copEntryCol.size(); ++i) {
            DynamicObject CopEntry = copEntryCol.get(i);
            DynamicObject copEntryMaterial =CopEntry.getDynamicObject("copentrymaterial");
            // When the row type has "copentrymaterialid", that field replaces the value just read
            // from "copentrymaterial".
            if (CopEntry.getDataEntityType().getProperties().containsKey("copentrymaterialid")){
                copEntryMaterial = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(CopEntry, "copentrymaterialid");
            }
            if (copEntryMaterial==null) {
                continue;
            }
            boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(copEntryMaterial, typeObj, createObj);
            DynamicObject copEntryAuxProperty = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(CopEntry, "copentryauxproperty");
            if (copEntryAuxProperty==null && isAuxpMustInput) {
                String number = "";
                if ("bd_materialmftinfo".equals(copEntryMaterial.getDataEntityType().getName()))
                {
                    DynamicObject copEntryMatObj = copEntryMaterial.getDynamicObject(MASTERID);
                    number = DynamicObjDataUtil.getDynamicObjectStringData(copEntryMatObj,NUMBER);
                }else
                {
                    number = DynamicObjDataUtil.getDynamicObjectStringData(copEntryMaterial, NUMBER);
                }
                // The message uses the 1-based row number and the material number, resolved the
                // same way as for header and component rows.
                this.addErrorMessage(obj, String.format(ResManager.loadKDString("产联关系分录第%1$s行，物料编码“%2$s”已启用辅助属性，请填写“辅助属性”。",
                        "BOMAuxpropertyValidator_7", "bd-mpdm-opplugin", new Object[0]),(i+1),number));
            }
        }
    }

}
