/*
 * Validator that, on the submit operation only, adds an error to each bill whose skill proficiency
 * entry has no rows, which blocks submission of that bill.
 */
package kd.bd.mpdm.opplugin.skill.validate;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class SkillDefineSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operateKey = getOperateKey();
        // Only "submit" triggers a check, and any other key leaves every bill without errors.
        switch (operateKey) {
            case "submit":
                submitOp();
                break;
            default:
                break;
        }
    }


    /**
     * 提交
     */
    private void submitOp() {
        ExtendedDataEntity[] exts = getDataEntities();
        for (ExtendedDataEntity ext : exts) {
            //  校验技能熟练度至少录入一行
            DynamicObject bill = ext.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("skillproficiencyentry");
            // A bill with no such collection is skipped, so it passes instead of failing.
            if (Objects.isNull(entrys)) {
                continue;
            }
            int size = entrys.size();
            // A collection size cannot be negative, so this fires only for an empty entry.
            if (size <= 0) {
                addErrorMessage(ext, ResManager.loadKDString("请录入至少一行技能熟练度。", "SkillDefineSubmitValidator_0", "bd-mpdm-opplugin"));
            }
        }
    }
}
