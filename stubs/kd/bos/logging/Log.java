/*
 * Stand-in for the host platform's log: writes to standard error.
 */
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String format, Object... args) {
        System.err.println("INFO " + name + " " + format.replace("{}", "%s").formatted(args));
    }

    public void error(String message, Throwable e) {
        System.err.println("ERROR " + name + " " + message + " " + e);
    }
}
