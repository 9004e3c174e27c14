/*
 * Flags stock rows whose material enables auxiliary properties but that have no auxiliary property
 * set, adding one error per bill. Rows that are BOM-extended or have no material are skipped. On
 * the first lookup, loadMasterMaterial reads the master-data ids of every row in every data entity
 * and fetches their "isuseauxpty" flag in a single query. It keeps the result in masterMaterials,
 * so all later lookups in the same validator instance read the cache. Each bill's offending row
 * numbers are joined into one message.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class StockAuxproOnAddVal extends AbstractValidator {
    /**
     * 物料主数据缓存，键为主数据id
     */
    private Map<Object,DynamicObject> masterMaterials = null;
    /**
     * Checks each data entity on its own. The master-material cache is shared across all of them.
     */
    public void validate() {

        ExtendedDataEntity[] arrdyme = this.getDataEntities();

        for (ExtendedDataEntity rowDataEntity : arrdyme)
        {
            DynamicObject manufactureStock = rowDataEntity.getDataEntity();
            DynamicObjectCollection listdym = manufactureStock.getDynamicObjectCollection("stockentry");

            int rowcount = listdym.size();
            // Holds 1-based row numbers of offending rows. For example, index 0 is stored as 1.
            List<Integer> childauxpropertyList = new ArrayList<Integer>();
            for(int index = 0; index < rowcount; index++){
                DynamicObject stockdym=listdym.get(index);

                boolean isbomextend=stockdym.getBoolean("isbomextend");
                DynamicObject mateMft=stockdym.getDynamicObject("materialid");
                if(!isbomextend && mateMft!=null) {
                    DynamicObject material = loadMasterMaterial(mateMft);
                    if (material != null) {
                        boolean isuseauxpty = material.getBoolean("isuseauxpty");
                        DynamicObject auxpro = stockdym.getDynamicObject("childauxpropertyid");
                        // A row counts as missing its property when the reference is null or its
                        // primary key equals the string "0".
                        if (isuseauxpty && (auxpro == null || "0".equals(auxpro.getPkValue()))) {
                            childauxpropertyList.add(index + 1);
                        }
                    }
                }
            }
            StringBuilder err = new StringBuilder();
            if(!childauxpropertyList.isEmpty()) {
                // Offending rows 2 and 5 become the text "2、5" inside the message.
                StringJoiner stringJoiner = new StringJoiner("、");
                childauxpropertyList.forEach(t -> stringJoiner.add(String.valueOf(t)));
                err.append(String.format(ResManager.loadKDString("第%1$s行分录物料启用辅助属性，“辅助属性”不允许为空。", "StockAuxproOnAddVal_0", "bd-mpdm-opplugin", new Object[0]), stringJoiner));

            }

            if(err.length()>0)
            {
                // The built message is passed through loadKDString again, as the default text
                // under a second resource key.
                this.addErrorMessage(rowDataEntity, ResManager.loadKDString(err.toString(),"ManufacturestockEdit_12","bd-mpdm-opplugin",new Object[0]));
            }
        }
    }
    /**
     * 获得物料主数据
     */
    private DynamicObject loadMasterMaterial(DynamicObject mateMft) {
        // Returns null when the material's master record was not found, and the caller then skips
        // the row.
        if(mateMft == null){
            return null;
        }
        // The collection loop includes BOM-extended rows as well, so the single query covers every
        // material any row might look up.
        if (masterMaterials == null) {
            Set<Object> masterIds = new HashSet<>();
            for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
                DynamicObject manufactureStock = rowDataEntity.getDataEntity();
                DynamicObjectCollection listdym = manufactureStock.getDynamicObjectCollection("stockentry");
                int rowcount = listdym.size();
                for (int index = 0; index < rowcount; index++) {
                    DynamicObject stockdym = listdym.get(index);
                    DynamicObject materialObj = stockdym.getDynamicObject("materialid");
                    if (materialObj == null) {
                        continue;
                    }
                    // Requires each material on a row to carry a masterid reference.
                    DynamicObject masterObj =materialObj.getDynamicObject("masterid");
                    //添加主数据id
                    masterIds.add(masterObj.getPkValue());
                }
            }
            // With no ids the cache becomes an empty map, so no query runs and every later lookup
            // returns null.
            if (masterIds.isEmpty()) {
                this.masterMaterials = new HashMap<>(0);
            } else {
                Map<Object, DynamicObject> masterObjs = MaterialQueryHelper.getDataBySelectProperties(masterIds, "isuseauxpty");

                // A null or empty query result is stored as an empty map. This keeps
                // masterMaterials non-null once it has been built, so the query is never repeated.
                if (masterObjs == null || masterObjs.isEmpty()) {
                    this.masterMaterials = new HashMap<>(0);
                } else {
                    this.masterMaterials = new HashMap<>(masterObjs);
                }
            }
        }
        //传进来的是物料，获取主数据id和主数据进行匹配
        Object masterId = mateMft.getDynamicObject("masterid").getPkValue();
        return masterMaterials.get(masterId);
    }
}
