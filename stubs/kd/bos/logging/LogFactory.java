/*
 * Stand-in for the host platform's logger factory: a logger that writes to java.util.logging.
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
            public void error(String message, Object... args) {
                logger.log(Level.WARNING, message, args);
            }

            @Override
            public void error(Throwable error) {
                logger.log(Level.WARNING, error.getMessage(), error);
            }
        };
    }
}
