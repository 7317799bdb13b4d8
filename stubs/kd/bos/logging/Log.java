/*
 * Stand-in for the host platform's logger.
 */
package kd.bos.logging;

public interface Log {

    void info(String message);

    void error(String message, Object... args);

    void error(Throwable error);
}
