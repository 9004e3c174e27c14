/*
 * Before the list binds its data, caches the current request's organisation id as a string in the
 * page cache under the key "createOrg".
 */
package kd.bd.mpdm.formplugin.skill;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.list.plugin.AbstractListPlugin;

public class SkillDefineListEdit extends AbstractListPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getPageCache().put("createOrg", String.valueOf(RequestContext.get().getOrgId()));
    }
}
