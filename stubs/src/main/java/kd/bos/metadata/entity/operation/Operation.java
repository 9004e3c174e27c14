// Stand-in for the platform's kd.bos.metadata.entity.operation.Operation: an operation of an entity's metadata: key, plugins, validations.
package kd.bos.metadata.entity.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.entity.validation.DynamicValidation;

public class Operation {
    private final String key;
    private final List<Plugin> plugins = new ArrayList<>();
    private final List<DynamicValidation> validations = new ArrayList<>();

    public Operation(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * The key doubles as the name in this stub, whereas the platform's operation metadata keeps a
     * separate localized name.
     */
    public LocaleString getName() {
        return new LocaleString(key);
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }

    public List<DynamicValidation> getValidations() {
        return validations;
    }
}
