/*
 * Blocks deletion of preset restructure configurations row by row. validate passes each row, with
 * the field names ispreset, isinfopreset and segresconfig, to
 * SplitAndResDelValidator.billPresetDelValidate. A non-empty returned string becomes that row's
 * error, so only failing rows are rejected.
 */
package kd.bd.mpdm.opplugin.splitrestruct;

import java.util.HashSet;
import java.util.Set;

import kd.bd.mpdm.business.splitresworkcheck.SplitAndResDelValidator;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 工作台配置改制配置删除校验
 */
public class SplitResConfigDelValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // Declares the fields the check reads, including the nested segresconfig.isinfopreset, so
        // they are loaded with each row.
        Set<String> fields = new HashSet<>(16);
        fields.add("number");
        fields.add("ispreset");
        fields.add("segresconfig");
        fields.add("segresconfig.isinfopreset");
        return fields;
    }

    @Override
    public void validate() {
        for (final ExtendedDataEntity rowDataEntity : getDataEntities()) {
            // 删除校验
            final String res = SplitAndResDelValidator.billPresetDelValidate(rowDataEntity, "ispreset","isinfopreset", "segresconfig");
            if (res.length() != 0) {
                addErrorMessage(rowDataEntity, res);
            }
        }
    }
}
