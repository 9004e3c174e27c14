// Stand-in for the platform's kd.bos.org.service.OrgRelationService: org relations (see OrgUnitServiceHelper).
package kd.bos.org.service;

import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgRelationService {
    public long getDefaultOrgRelation(OrgRelationParam param) {
        return OrgUnitServiceHelper.getDefaultOrgRelation(param);
    }
}
