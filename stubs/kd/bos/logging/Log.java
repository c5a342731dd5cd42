// Stand-in for the host platform's logger.
package kd.bos.logging;

/**
 * Logging calls by level.
 */
public interface Log {

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void error(String message, Throwable t);

    void error(Throwable t);

    void debug(String message, Object... args);
}
