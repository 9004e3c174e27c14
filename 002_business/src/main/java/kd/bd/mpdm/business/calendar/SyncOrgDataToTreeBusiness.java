/*
 * Queries the calendar settings that the current user may view in the given app, returning id,
 * object type aliased as type, org, workshop and work centre for each.
 */
package kd.bd.mpdm.business.calendar;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 日历设置的组织树数据：当前用户在应用下有权限的组织的日历设置节点（组织 A、车间 B、工作中心 C）。
 */
public class SyncOrgDataToTreeBusiness {

    private static final String CALENDAR_SET = "mpdm_calendarset";
    /** 查看权限项 */
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    public DynamicObjectCollection getOrgDatas(String appId) {
        List<QFilter> filters = new ArrayList<>(1);
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId,
                CALENDAR_SET, VIEW_PERM_ITEM);
        // A null result or all-org permission adds no filter, so every calendar setting is
        // returned. Otherwise rows are limited to the permitted orgs.
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            filters.add(new QFilter("org", "in", permOrgs.getHasPermOrgs()));
        }
        return QueryServiceHelper.query(CALENDAR_SET, "id,objecttype type,org,workshop,workcenter",
                filters.toArray(new QFilter[0]));
    }
}
