/*
 * Stand-in for the host platform's logger: writes to standard error.
 */
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        // info is kept quiet in the stand-in
    }

    public void error(String message, Object... args) {
        System.err.println("ERROR " + name + ": " + message.replace("{}", "%s").formatted(args));
    }
}
