// Stand-in for the platform's kd.bos.form.FormMetadataCache: a form's configuration, with the plugins registered for it in the host.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.Plugin;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        FormConfig config = new FormConfig();
        config.setEntityTypeId(formId);
        config.setCaption(new LocaleString(formId));
        config.setListFormId("bos_list");
        for (String className : host.Registry.classes("form." + formId)) {
            Plugin plugin = new Plugin();
            plugin.setClassName(className);
            plugin.setEnabled(true);
            config.getPlugins().add(plugin);
        }
        return config;
    }
}
