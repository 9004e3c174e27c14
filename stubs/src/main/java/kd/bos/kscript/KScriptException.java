// Stand-in for the platform's kd.bos.kscript.KScriptException: an error while a formula script runs (unchecked here).
package kd.bos.kscript;

public class KScriptException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KScriptException(String message) {
        super(message);
    }

    public KScriptException(String message, Throwable cause) {
        super(message, cause);
    }
}
