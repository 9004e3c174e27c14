package kd.bd.mpdm.opplugin.bombasedata;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.validate.AbstractValidator;

@SuppressWarnings("unchecked")
public class ReplaceByQtyValidator extends AbstractValidator {

    /**
     * Loads these fields with the data entities so that validate can read them, including the
     * material master id reached through the bom.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = new HashSet(16);
        propertys.add("material");
        propertys.add("bomid");
        propertys.add("bomid.material.masterid");
        propertys.add("entryentity.replacemateriel");
        return propertys;
    }

    @Override
    public void validate() {
    }
}
