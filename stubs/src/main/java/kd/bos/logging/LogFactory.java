// Stand-in for the platform's kd.bos.logging.LogFactory: loggers that write to stderr; the host may echo lines too.
package kd.bos.logging;

import java.util.function.Consumer;

public class LogFactory {
    /** When set (by the host while it boots the app), every log line is handed to it as well. */
    public static volatile Consumer<String> echo;

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new StderrLog(clazz.getName());
    }

    public static Log getLog(String name) {
        return new StderrLog(name);
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void write(String level, String msg, Throwable e) {
            String line = level + " " + name + " - " + msg;
            System.err.println(line);
            if (e != null) {
                e.printStackTrace();
            }
            Consumer<String> target = echo;
            if (target != null) {
                target.accept(e == null ? line : line + " " + e);
            }
        }

        private static String format(String format, Object... args) {
            if (format == null || args == null || args.length == 0) {
                return format;
            }
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int arg = 0;
            int at;
            while (arg < args.length && (at = format.indexOf("{}", from)) >= 0) {
                sb.append(format, from, at).append(args[arg++]);
                from = at + 2;
            }
            sb.append(format.substring(from));
            for (; arg < args.length; arg++) {
                if (!(args[arg] instanceof Throwable)) {
                    sb.append(' ').append(args[arg]);
                }
            }
            return sb.toString();
        }

        private static Throwable last(Object... args) {
            return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                    ? (Throwable) args[args.length - 1] : null;
        }

        /**
         * This stub always answers true, so info lines are never skipped; a platform logger
         * answers from its configured level.
         */
        public boolean isInfoEnabled() {
            return true;
        }

        public void info(String msg) {
            write("INFO", msg, null);
        }

        public void info(String format, Object... args) {
            write("INFO", format(format, args), last(args));
        }

        public void warn(String msg) {
            write("WARN", msg, null);
        }

        public void warn(String msg, Throwable e) {
            write("WARN", msg, e);
        }

        public void error(String msg) {
            write("ERROR", msg, null);
        }

        public void error(Throwable e) {
            write("ERROR", String.valueOf(e), e);
        }

        public void error(String msg, Throwable e) {
            write("ERROR", msg, e);
        }

        public void error(String format, Object... args) {
            write("ERROR", format(format, args), last(args));
        }
    }
}
