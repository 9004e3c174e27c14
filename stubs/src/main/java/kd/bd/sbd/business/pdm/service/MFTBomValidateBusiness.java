// Stand-in for another app's kd.bd.sbd.business.pdm.service.MFTBomValidateBusiness: a BOM row must carry an auxiliary
// property when its material (or the material's master) is set to use auxiliary properties (isuseauxpty).
package kd.bd.sbd.business.pdm.service;

import kd.bos.dataentity.entity.DynamicObject;

public class MFTBomValidateBusiness {
    private MFTBomValidateBusiness() {
    }

    public static boolean isAuxpMustInput(DynamicObject materialInfo, DynamicObject bomType, DynamicObject createOrg) {
        if (materialInfo == null) {
            return false;
        }
        Object master = materialInfo.get("masterid");
        DynamicObject material = master instanceof DynamicObject ? (DynamicObject) master : materialInfo;
        return material.getBoolean("isuseauxpty");
    }
}
