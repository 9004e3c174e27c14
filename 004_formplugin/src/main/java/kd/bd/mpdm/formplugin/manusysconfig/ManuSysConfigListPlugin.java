/*
 * List plugin that adds a filter column for the isleaf field to the list's filter container after
 * the base class has set it up.
 */
package kd.bd.mpdm.formplugin.manusysconfig;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class ManuSysConfigListPlugin extends AbstractListPlugin {

	public ManuSysConfigListPlugin() {
		super();
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);

		FilterColumn leaf = new FilterColumn("isleaf");
		leaf.getDefaultFilter();
		args.addFilterColumn(leaf);
	}
}
