/*
 * Adds no behavior to the list it is attached to; it only creates a static logger for its class.
 */
package kd.bd.mpdm.formplugin.bombasedata;

import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ReplaceByQtyListPlugin extends AbstractListPlugin {
	private final static Log logger = LogFactory.getLog(ReplaceByQtyListPlugin.class);



}
