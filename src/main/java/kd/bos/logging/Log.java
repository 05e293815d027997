package kd.bos.logging;

/**
 * A logger; messages take {} places for their arguments.
 */
public interface Log {
    void error(String message, Throwable t);

    void error(Throwable t);

    void warn(String message, Object... args);

    void info(String message, Object... args);

    void debug(String message, Object... args);

    boolean isDebugEnabled();
}
