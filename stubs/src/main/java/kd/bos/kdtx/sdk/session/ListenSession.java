// Stand-in for the platform's kd.bos.kdtx.sdk.session.ListenSession: the distributed-transaction session open on this
// thread (ECGlobalSession.begin opens one).
package kd.bos.kdtx.sdk.session;

public class ListenSession {
    private static final ThreadLocal<Object> CURRENT = new ThreadLocal<>();

    public static Object getCurrentSession() {
        return CURRENT.get();
    }

    public static void setCurrentSession(Object session) {
        CURRENT.set(session);
    }
}
