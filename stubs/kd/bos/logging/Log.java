/*
 * Stand-in for the host platform's log.
 */
package kd.bos.logging;

public interface Log {

    void info(String message);

    void info(String format, Object... args);

    void warn(String message);

    void error(String message);

    void error(Throwable e);

    void error(String message, Throwable e);

    /** An error with its arguments; a trailing Throwable is logged with its trace. */
    default void error(String format, Object... args) {
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            error(format + " " + java.util.Arrays.toString(java.util.Arrays.copyOf(args, args.length - 1)),
                (Throwable) args[args.length - 1]);
        } else {
            error(format + " " + java.util.Arrays.toString(args));
        }
    }

    void debug(String message);
}
