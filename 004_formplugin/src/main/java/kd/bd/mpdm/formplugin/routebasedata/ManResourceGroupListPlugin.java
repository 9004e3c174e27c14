/*
 * Before the list binds its data, puts the current request's organisation id, as a string, into
 * the page cache under createOrg.
 */
package kd.bd.mpdm.formplugin.routebasedata;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 手工资源分组 列表插件
 */
public class ManResourceGroupListPlugin extends AbstractListPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getPageCache().put("createOrg", String.valueOf(RequestContext.get().getOrgId()));

    }

}
