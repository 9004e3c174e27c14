/*
 * Decides whether a BOM must carry auxiliary attributes for a material. Three things must all
 * hold: the manufacturing info demands it, the material master enables auxiliary properties, and
 * at least one of those properties affects planning.
 */
package kd.bd.mpdm.business.mftbom;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * BOM 校验：物料的辅助属性是否必录。
 */
public class MFTBomValidateBusiness {

    /**
     * 物料生产信息要求 BOM 辅助属性必录（isbompauxattmust），物料启用辅助属性，且有影响计划的辅助属性时，必录。
     * 传入物料主档时，按其在创建组织的生产信息判断。
     */
    public static boolean isAuxpMustInput(DynamicObject materialInfo, DynamicObject bomType, DynamicObject createOrg) {
        // Anything other than a manufacturing-info object is treated as a material master and
        // swapped for its cached manufacturing info in createOrg. Without createOrg the object is
        // used as passed.
        if (materialInfo != null && createOrg != null && !"bd_materialmftinfo".equals(materialInfo.getDataEntityType().getName())) {
            materialInfo = MaterialMftQueryHelper.getDataCacheByMaterial(materialInfo, createOrg);
        }
        if (materialInfo == null || !materialInfo.getBoolean("isbompauxattmust")) {
            return false;
        }
        DynamicObject master = materialInfo.getDynamicObject("masterid");
        if (master == null) {
            return false;
        }
        // The auxiliary-property settings live on the material master, so it is loaded from the
        // cache by the masterid key.
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(master.getPkValue(), "bd_material");
        if (material == null || !material.getBoolean("isuseauxpty")) {
            return false;
        }
        // The first property row flagged as affecting planning is enough; an empty property list
        // gives false.
        for (DynamicObject auxpty : material.getDynamicObjectCollection("auxptyentry")) {
            if (auxpty.getBoolean("isaffectplan")) {
                return true;
            }
        }
        return false;
    }
}
