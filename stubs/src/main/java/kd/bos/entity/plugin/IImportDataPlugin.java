// Stand-in for the platform's kd.bos.entity.plugin.IImportDataPlugin: marks a plug-in that takes part in data import.
package kd.bos.entity.plugin;

public interface IImportDataPlugin {
}
