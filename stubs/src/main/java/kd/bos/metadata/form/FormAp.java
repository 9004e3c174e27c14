// Stand-in for the platform's kd.bos.metadata.form.FormAp: the root of a form's layout, holding its plugins.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.Plugin;

public class FormAp {
    private final List<Plugin> plugins = new ArrayList<>();

    public List<Plugin> getPlugins() {
        return plugins;
    }
}
