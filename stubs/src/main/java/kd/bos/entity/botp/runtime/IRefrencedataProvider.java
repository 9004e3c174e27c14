// Stand-in for the platform's reference-data loader that ConvertOperationResult.loadTargetDataObjects takes
// (the parts pass BusinessDataReader::loadRefence).
package kd.bos.entity.botp.runtime;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IRefrencedataProvider {
    void fillReferenceData(Object[] dataEntities, DynamicObjectType type);
}
