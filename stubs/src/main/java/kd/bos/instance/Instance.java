// Stand-in for the platform's kd.bos.instance.Instance: the id of this running node.
package kd.bos.instance;

public class Instance {
    private static final String ID = "mpdm-" + java.lang.management.ManagementFactory.getRuntimeMXBean().getName();

    private Instance() {
    }

    public static String getInstanceId() {
        return ID;
    }
}
