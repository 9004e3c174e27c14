package kd.bd.mpdm.business.mftbom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * BOM 校验：物料的辅助属性是否必录。
 */
public class MFTBomValidateBusiness {

    /**
     * 物料生产信息要求 BOM 辅助属性必录（isbompauxattmust），物料启用辅助属性，且有影响计划的辅助属性时，必录。
     */
    public static boolean isAuxpMustInput(DynamicObject materialInfo, DynamicObject bomType, DynamicObject createOrg) {
        if (materialInfo == null || !materialInfo.getBoolean("isbompauxattmust")) {
            return false;
        }
        DynamicObject master = materialInfo.getDynamicObject("masterid");
        if (master == null) {
            return false;
        }
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(master.getPkValue(), "bd_material");
        if (material == null || !material.getBoolean("isuseauxpty")) {
            return false;
        }
        for (DynamicObject auxpty : material.getDynamicObjectCollection("auxptyentry")) {
            if (auxpty.getBoolean("isaffectplan")) {
                return true;
            }
        }
        return false;
    }
}
