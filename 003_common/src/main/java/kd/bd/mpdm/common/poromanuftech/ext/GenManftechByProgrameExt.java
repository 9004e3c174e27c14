/*
 * Default implementation of IGenManftechByProgrameExt whose setProgrameExtField does nothing,
 * leaving every passed object unchanged.
 */
package kd.bd.mpdm.common.poromanuftech.ext;

import kd.bos.dataentity.entity.DynamicObject;

public class GenManftechByProgrameExt implements IGenManftechByProgrameExt {

    @Override
    public void setProgrameExtField(DynamicObject entryObj, DynamicObject orderEntryObj, DynamicObject newEntryObj,
        DynamicObject orderTechnicsObj) {
    }
}
