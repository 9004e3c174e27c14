// Stand-in for the platform's kd.bos.dataentity.entity.IDataEntityBase: a data entity with a type and a primary key.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IDataEntityBase {
    IDataEntityType getDataEntityType();

    Object getPkValue();
}
