// Stand-in for the platform's kd.bos.framework.lifecycle.appstart.AppStarter: marks an app's starter (the host starts it).
package kd.bos.framework.lifecycle.appstart;

public interface AppStarter {
}
