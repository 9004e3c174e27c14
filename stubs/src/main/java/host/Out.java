// Part of the stand-in platform's host: everything a person would see is printed through here,
// so that Host.run can hand the same text back to tests.
package host;

public final class Out {
    private static StringBuilder shared;

    private Out() {
    }

    /** Starts collecting output (all threads) until stop(); used by Host.run. */
    public static synchronized void start() {
        shared = new StringBuilder();
    }

    public static synchronized String stop() {
        String text = shared == null ? "" : shared.toString();
        shared = null;
        return text;
    }

    public static synchronized void println(String line) {
        System.out.println(line);
        if (shared != null) {
            shared.append(line).append('\n');
        }
    }
}
