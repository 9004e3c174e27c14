/*
 * Tree list plugin that sets the tree model's query order to masterid ascending before each node
 * refresh, so the base refresh loads nodes in that order.
 */
package kd.bd.mpdm.formplugin.manusysconfig;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;

public class ManuSysTreeListPlugin extends StandardTreeListPlugin {

	public ManuSysTreeListPlugin() {
		super();

	}

	
	@Override
	public void refreshNode(RefreshNodeEvent e) {
		TreeListModel treeModel = (TreeListModel) this.getTreeModel();
		treeModel.getQueryParas().put("order", "masterid asc");

		super.refreshNode(e);
	}

}
