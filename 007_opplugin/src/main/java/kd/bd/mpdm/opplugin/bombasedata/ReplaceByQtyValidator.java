/*
 * Checks bills that replace materials by quantity. preparePropertys names the fields the platform
 * must load, and validate uses them. For each bill, validate compares the material with its BOM's
 * material master and rejects repeated replacement materials across the entry rows. Errors are
 * added per bill, so one bill can collect several messages.
 */
package kd.bd.mpdm.opplugin.bombasedata;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

@SuppressWarnings("unchecked")
public class ReplaceByQtyValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = new HashSet(16);
        propertys.add("material");
        propertys.add("bomid");
        // The BOM's material master path is loaded here so validate can read its id directly from
        // the bill.
        propertys.add("bomid.material.masterid");
        propertys.add("entryentity.replacemateriel");
        return propertys;
    }

    /**
     * The BOM must be one of the material's (its material's master is the chosen material), and each
     * replacement material may appear once, since the replacement by quantity reads one row per material.
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            long materialId = bill.getLong("material.id");
            long bomMaterialId = bill.getLong("bomid.material.masterid.id");
            // A zero id means the field is empty, so a missing material or BOM skips the check.
            // For example, material 100 with BOM master 100 passes, while 100 with 200 raises the
            // error.
            if (materialId > 0 && bomMaterialId > 0 && materialId != bomMaterialId) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("“BOM”不是“物料”的BOM，请修改。",
                        "ReplaceByQtyValidator_0", "bd-mpdm-opplugin"));
            }
            Set<Object> replaceMaterials = new HashSet<>(16);
            int row = 0;
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                // Rows count from 1 and are counted before the null check, so empty rows still
                // advance the number shown in the message.
                row++;
                DynamicObject replaceMaterial = entry.getDynamicObject("replacemateriel");
                // Set.add returns false when the primary key was already seen. The first
                // occurrence is accepted and only later ones are reported; rows with no
                // replacement material are ignored.
                if (replaceMaterial != null && !replaceMaterials.add(replaceMaterial.getPkValue())) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录的“替代物料”重复，请修改。",
                            "ReplaceByQtyValidator_1", "bd-mpdm-opplugin"), row));
                }
            }
        }
    }
}
