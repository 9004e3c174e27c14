// Stand-in for the platform's kd.bos.algox.cluster.ClusterFactory: there is no cluster here, so the client
// always reports local (single-process) mode.
package kd.bos.algox.cluster;

public final class ClusterFactory {
    private static final ClusterFactory FACTORY = new ClusterFactory();
    private final ClusterClient client = new ClusterClient();

    private ClusterFactory() {
    }

    public static ClusterFactory getFactory() {
        return FACTORY;
    }

    public ClusterClient getClusterClient() {
        return client;
    }

    /** The cluster client: local mode only. */
    public static final class ClusterClient {
        public boolean isLocal() {
            return true;
        }
    }
}
