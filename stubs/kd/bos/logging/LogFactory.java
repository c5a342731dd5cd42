// Stand-in for the host platform's log factory: logging goes to standard error, with {} filled
// by the arguments in order.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            private void write(String level, String message, Object... args) {
                StringBuilder sb = new StringBuilder();
                String text = String.valueOf(message);
                int argIndex = 0;
                int from = 0;
                int at;
                while ((at = text.indexOf("{}", from)) >= 0 && args != null && argIndex < args.length) {
                    sb.append(text, from, at).append(args[argIndex++]);
                    from = at + 2;
                }
                sb.append(text.substring(from));
                System.err.println(level + " " + name + " - " + sb);
            }

            @Override
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                write("WARN", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            @Override
            public void error(String message, Throwable t) {
                // Only the throwable's toString is written here; the host's logger also writes its
                // stack trace.
                write("ERROR", message + " " + t);
            }

            @Override
            public void error(Throwable t) {
                write("ERROR", String.valueOf(t));
            }

            // Dropped in this stub; the host's logger writes debug messages when debug is enabled.
            @Override
            public void debug(String message, Object... args) {
            }
        };
    }
}
