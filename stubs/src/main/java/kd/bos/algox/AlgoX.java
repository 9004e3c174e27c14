// Stand-in for the platform's kd.bos.algox.AlgoX: opens a job session; jobs run in this process, in memory.
package kd.bos.algox;

public final class AlgoX {
    private AlgoX() {
    }

    public static JobSession createSession(String name, String title) {
        return new JobSession(name, title);
    }
}
