// Stand-in for the platform's kd.bos.entity.plugin.PreparePropertysEventArgs: the fields an operation plug-in asks to load.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    /** The operation loads whole bills, so the keys added here are only recorded. */
    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
