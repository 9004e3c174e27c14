/*
 * Contract for filling extra fields on a new entry object from an entry, an order entry and an
 * order technics object.
 */
package kd.bd.mpdm.common.poromanuftech.ext;

import kd.bos.dataentity.entity.DynamicObject;

public interface IGenManftechByProgrameExt {

    void setProgrameExtField(DynamicObject entryObj, DynamicObject orderEntryObj, DynamicObject newEntryObj,
        DynamicObject orderTechnicsObj);

}
