/*
 * Stand-in for the host platform's log factory: logs to java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message) {
                logger.fine(message);
            }

            @Override
            public void info(String format, Object... args) {
                logger.fine(format + " " + java.util.Arrays.toString(args));
            }

            @Override
            public void warn(String message) {
                logger.warning(message);
            }

            @Override
            public void error(String message) {
                logger.warning(message);
            }

            @Override
            public void error(Throwable e) {
                logger.log(Level.WARNING, e.getMessage(), e);
            }

            @Override
            public void error(String message, Throwable e) {
                logger.log(Level.WARNING, message, e);
            }

            @Override
            public void error(String format, Object... args) {
                logger.warning(format + " " + java.util.Arrays.toString(args));
            }

            @Override
            public void debug(String message) {
                logger.finest(message);
            }
        };
    }
}
