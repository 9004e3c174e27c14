// Stand-in for the platform's kd.bos.logging.Log: a logger (see LogFactory: lines go to stderr).
package kd.bos.logging;

public interface Log {
    boolean isInfoEnabled();

    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String msg, Throwable e);

    void error(String msg);

    void error(Throwable e);

    void error(String msg, Throwable e);

    void error(String format, Object... args);
}
