/*
 * Enforces required fields on restructure bills of type pom_restructure_product or
 * pom_restructure_invent; other entity types pass untouched. For each result order row, a batch
 * number is required when its inventory info enables lots. Each difference-return and extra-feed
 * component row needs an auxiliary property, a configuration number and a batch number under the
 * material's rules, with checkAuxPropMust and checkConfigCodeMust deciding the first two.
 * Auxiliary-property and configuration errors are added as one message each, while all batch
 * errors of a bill are collected and joined into one message at the end.
 */
package kd.bd.mpdm.opplugin.splitrestruct.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/*
* 分割改制页面，分割后工单信息，分割/改制后物料，如果前台字段必录，则必录校验
* */

public class SplitResMustInValidator extends AbstractValidator {
    @Override
    public Set<String> preparePropertys() {
        // Nested fields such as enablelot and isbompauxattmust are listed so they are loaded along
        // with the references read in validate.
        Set<String> fields = new HashSet<>(16);
        fields.add("endrestrucorder");
        fields.add("endrestrucorder.splitbatchno");
        fields.add("endrestrucorder.splitmaterielinv");
        fields.add("endrestrucorder.splitmaterielinv.enablelot");
        // 差异退料
        fields.add("endrestrucreturn");
        fields.add("endrestrucreturn.retmftmaterial");
        fields.add("endrestrucreturn.retmftmaterial.isbompauxattmust");
        fields.add("endrestrucreturn.retauxpropertyid");
        fields.add("endrestrucreturn.retconfiguredcode");
        fields.add("endrestrucreturn.retbatchno");
        fields.add("endrestrucreturn.retmaterielinv");
        fields.add("endrestrucreturn.retmaterielinv.enablelot");
        // 额外补料
        fields.add("endrestrucfeed");
        fields.add("endrestrucfeed.feedmftmaterial");
        fields.add("endrestrucfeed.feedmftmaterial.isbompauxattmust");
        fields.add("endrestrucfeed.feedauxpropertyid");
        fields.add("endrestrucfeed.feedconfiguredcode");
        fields.add("endrestrucfeed.feedbatchno");
        fields.add("endrestrucfeed.feedmaterielinv");
        fields.add("endrestrucfeed.feedmaterielinv.enablelot");
        return fields;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : entities) {
            DynamicObject splitRes = extendedDataEntity.getDataEntity();
            String entity = splitRes.getDataEntityType().getName();
            // Only these two entity types are checked; a row of any other type gets no error.
            if ("pom_restructure_product".equals(entity) || "pom_restructure_invent".equals(entity)) {
                DynamicObjectCollection endrestrucorder = splitRes.getDynamicObjectCollection("endrestrucorder");
                // Collects batch-number messages across all order rows of this bill, so a bill
                // gets at most one combined batch error.
                List<String> batchCodes = new ArrayList<>();
                for (DynamicObject order : endrestrucorder) {
                    DynamicObjectCollection endrestrucreturn = order.getDynamicObjectCollection("endrestrucreturn");
                    DynamicObjectCollection endrestrucfeed = order.getDynamicObjectCollection("endrestrucfeed");
                    // 校验获取批号=改制批号，支持批次管理但没批号
                    if (null == order.get("splitbatchno") || "".equals(order.get("splitbatchno"))) {
                        // Null and empty string both count as missing; the reported row is indexOf
                        // plus one, so the first order row reports 1.
                        DynamicObject mftInvInfo = order.getDynamicObject("splitmaterielinv");
                        if (mftInvInfo != null && mftInvInfo.getBoolean("enablelot")) {
                            batchCodes.add(String.format(ResManager.loadKDString("改制后工单信息第%1$s行“批号”必录。", "SplitResMustInValidator_6", "bd-mpdm-opplugin", new Object[0]), endrestrucorder.indexOf(order) + 1));
                        }
                    }
                    // 差异退料/额外补料的辅助属性、配置号、批号，需要校验物料的 “BOM带出时,辅助属性必录。”，如果勾上，需要校验
                    for (DynamicObject restrucreturn : endrestrucreturn) {
                        DynamicObject mftinfo = restrucreturn.getDynamicObject("retmftmaterial");
                        // The auxiliary property is required only when it is empty and
                        // checkAuxPropMust says the material demands it; each hit is reported
                        // immediately as its own error.
                        if (restrucreturn.getDynamicObject("retauxpropertyid") == null) {
                            // 辅助属性
                            if (checkAuxPropMust(mftinfo)) {
                                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("改制后工单信息第%1$s行分录的差异退料组件中第%2$s行“辅助属性”必录。",
                                        "SplitResMustInValidator_0", "bd-mpdm-opplugin", new Object[0]), endrestrucorder.indexOf(order) + 1, endrestrucreturn.indexOf(restrucreturn) + 1));
                            }
                        }
                        if (restrucreturn.getDynamicObject("retconfiguredcode") == null) {
                            if (checkConfigCodeMust(mftinfo)) {
                                // 配置号
                                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("改制后工单信息第%1$s行分录的差异退料组件中第%2$s行“配置号”必录。",
                                        "SplitResMustInValidator_2", "bd-mpdm-opplugin", new Object[0]), endrestrucorder.indexOf(order) + 1, endrestrucreturn.indexOf(restrucreturn) + 1));
                            }
                        }
                        // 校验获取批号=改制批号，支持批次管理但没批号
                        if (null != restrucreturn.get("retbatchno") && !"".equals(restrucreturn.get("retbatchno"))) {
                            // continue skips only the batch check, the last step for this row,
                            // because the auxiliary and configuration checks above have already
                            // run. Example: order row 2 and return row 3 with enablelot set and no
                            // batch number yield a message naming rows 2 and 3.
                            continue;
                        }
                        DynamicObject mftInvInfo = restrucreturn.getDynamicObject("retmaterielinv");
                        if (mftInvInfo != null && mftInvInfo.getBoolean("enablelot")) {
                            batchCodes.add(String.format(ResManager.loadKDString("改制后工单信息第%1$s行分录的差异退料组件第%2$s行“批号”必录。", "SplitResMustInValidator_4",
                                    "bd-mpdm-opplugin", new Object[0]), endrestrucorder.indexOf(order) + 1, endrestrucreturn.indexOf(restrucreturn) + 1));
                        }
                    }
                    // Runs the same three checks as for return rows, using the feed field names
                    // and feed message keys.
                    for (DynamicObject restrucfeed : endrestrucfeed) {
                        DynamicObject mftinfo = restrucfeed.getDynamicObject("feedmftmaterial");
                        if (restrucfeed.getDynamicObject("feedauxpropertyid") == null) {
                            // 辅助属性
                            if (checkAuxPropMust(mftinfo)) {
                                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("改制后工单信息第%1$s行分录的额外补料组件中第%2$s行“辅助属性”必录。",
                                        "SplitResMustInValidator_1", "bd-mpdm-opplugin", new Object[0]), endrestrucorder.indexOf(order) + 1, endrestrucfeed.indexOf(restrucfeed) + 1));
                            }
                        }

                        if (restrucfeed.getDynamicObject("feedconfiguredcode") == null) {
                            // 配置号
                            if (checkConfigCodeMust(mftinfo)) {
                                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("改制后工单信息第%1$s行分录的额外补料组件中第%2$s行“配置号”必录。",
                                        "SplitResMustInValidator_3", "bd-mpdm-opplugin", new Object[0]), endrestrucorder.indexOf(order) + 1, endrestrucfeed.indexOf(restrucfeed) + 1));
                            }
                        }
                        // 校验获取批号=改制批号，支持批次管理但没批号
                        if (null != restrucfeed.get("feedbatchno") && !"".equals(restrucfeed.get("feedbatchno"))) {
                            continue;
                        }
                        DynamicObject mftInvInfo = restrucfeed.getDynamicObject("feedmaterielinv");
                        if (mftInvInfo != null && mftInvInfo.getBoolean("enablelot")) {
                            batchCodes.add(String.format(ResManager.loadKDString("改制后工单信息第%1$s行分录的额外补料组件第%2$s行“批号”必录。", "SplitResMustInValidator_5",
                                    "bd-mpdm-opplugin", new Object[0]), endrestrucorder.indexOf(order) + 1, endrestrucfeed.indexOf(restrucfeed) + 1));
                        }
                    }
                }
                // Joined with newlines, so each missing batch number shows on its own line within
                // a single error.
                if (!batchCodes.isEmpty()) {
                    final String err = String.join("\n", batchCodes);
                    addErrorMessage(extendedDataEntity, err);
                }
            }
        }
    }

    /**
     * 校验辅助属性
     *
     * @param mftinfo 基本信息
     * @return 是否必录
     */
    public boolean checkAuxPropMust(DynamicObject mftinfo) {
        // Returns false without any lookup when the component info is null or its isbompauxattmust
        // flag is off.
        if (mftinfo == null || !mftinfo.getBoolean("isbompauxattmust")) {
            return false;
        }
        // Reloads the master material through MaterialQueryHelper.getDataCacheByID by the primary
        // key of masterid, instead of reading the referenced object itself.
        DynamicObject material = MaterialQueryHelper.getDataCacheByID(mftinfo.getDynamicObject("masterid").getPkValue());
        if (material != null && material.getBoolean("isuseauxpty")) {
            // True only if the material uses auxiliary properties and at least one auxptyentry row
            // has isaffectplan set; an empty entry list gives false.
            return material.getDynamicObjectCollection("auxptyentry").stream().anyMatch(a -> a.getBoolean("isaffectplan"));
        }
        return false;
    }

    /**
     * 校验配置号
     *
     * @param mftinfo 基本信息
     * @return 是否必录
     */
    public boolean checkConfigCodeMust(DynamicObject mftinfo) {
        if (mftinfo != null) {
            // Unlike checkAuxPropMust, this reads configproperties straight from the referenced
            // masterid object, with no reload.
            DynamicObject material = mftinfo.getDynamicObject("masterid");
            // A null master, or any configproperties value other than "2", means the configuration
            // number is not required.
            return material != null && "2".equals(material.getString("configproperties"));
        }
        return false;
    }

    @Override
    public void addErrorMessage(ExtendedDataEntity dataEntity, String content) {
        // Delegates to the base class unchanged.
        super.addErrorMessage(dataEntity, content);
    }

    @Override
    public ExtendedDataEntity[] getDataEntities() {
        // Returns the dataEntities field as is, the same array that validate iterates.
        return this.dataEntities;

    }
}
