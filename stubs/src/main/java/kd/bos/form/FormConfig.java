// Stand-in for the platform's kd.bos.form.FormConfig: a form's configuration (caption, size, entity, plugins), stored only.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.Plugin;

public class FormConfig {
    private String entityTypeId;
    private LocaleString caption;
    private LocaleString height;
    private LocaleString width;
    private String listFormId;
    private List<Plugin> plugins = new ArrayList<>();

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public String getListFormId() {
        return listFormId;
    }

    public void setListFormId(String listFormId) {
        this.listFormId = listFormId;
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }
}
