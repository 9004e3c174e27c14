// Stand-in for the platform's kd.bos.metadata.entity.MainEntity: an entity's root in its metadata: its operations, each with
// the plugins registered in the host as op.<entity>.<operation>.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.Plugin;
import kd.bos.metadata.entity.operation.Operation;

public class MainEntity {
    private final String number;

    public MainEntity() {
        this(null);
    }

    public MainEntity(String number) {
        this.number = number;
    }

    public List<Operation> getOperations() {
        List<Operation> operations = new ArrayList<>();
        if (number == null) {
            return operations;
        }
        String prefix = "op." + number + ".";
        for (String key : host.Registry.keys(prefix)) {
            Operation operation = new Operation(key.substring(prefix.length()));
            for (String className : host.Registry.classes(key)) {
                Plugin plugin = new Plugin();
                plugin.setClassName(className);
                operation.getPlugins().add(plugin);
            }
            operations.add(operation);
        }
        return operations;
    }
}
