// Stand-in for the platform's kd.bos.framework.lifecycle.Service: a service the node starts and stops.
package kd.bos.framework.lifecycle;

public interface Service {
    String getName();

    void start();

    void stop();
}
