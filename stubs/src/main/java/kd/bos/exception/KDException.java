// Stand-in for the platform's kd.bos.exception.KDException: the platform's unchecked exception; message = the error code's message formatted with the args.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
    }

    protected KDException(String message) {
        super(message);
    }

    private static String format(ErrorCode errorCode, Object... args) {
        String message = errorCode == null ? null : errorCode.getMessage();
        if (message != null && args != null && args.length > 0) {
            try {
                return String.format(message, args);
            } catch (java.util.IllegalFormatException e) {
                return message;
            }
        }
        return message;
    }
}
