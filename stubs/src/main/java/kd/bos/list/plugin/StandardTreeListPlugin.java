// Stand-in for the platform's kd.bos.list.plugin.StandardTreeListPlugin: the base of standard tree list plugins.
package kd.bos.list.plugin;

public abstract class StandardTreeListPlugin extends AbstractTreeListPlugin {
}
