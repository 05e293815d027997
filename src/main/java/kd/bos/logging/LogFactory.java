/*
 * Adapts java.util.logging to the platform's Log. getLog wraps the JDK logger named after the
 * class's full name. Each call maps to a JDK level: error to SEVERE, warn to WARNING, info to INFO
 * and debug to FINE. The last three fill their {} places before logging.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out loggers that write to java.util.logging.
 */
public class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new JdkLog(Logger.getLogger(clazz.getName()));
    }

    private static class JdkLog implements Log {
        private final Logger logger;

        JdkLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void error(String message, Throwable t) {
            logger.log(Level.SEVERE, message, t);
        }

        @Override
        public void error(Throwable t) {
            // The throwable's toString becomes the message, so the record shows its class and
            // message beside the stack trace.
            logger.log(Level.SEVERE, String.valueOf(t), t);
        }

        @Override
        public void warn(String message, Object... args) {
            log(Level.WARNING, message, args);
        }

        @Override
        public void info(String message, Object... args) {
            log(Level.INFO, message, args);
        }

        @Override
        public void debug(String message, Object... args) {
            log(Level.FINE, message, args);
        }

        @Override
        public boolean isDebugEnabled() {
            return logger.isLoggable(Level.FINE);
        }

        /**
         * Returns before any text is built when the level is off. Each argument fills the next {}
         * from left to right. Arguments left over when no {} remains are dropped, and unfilled {}
         * stay as written, so "a {} b {}" with 1 gives "a 1 b {}".
         */
        private void log(Level level, String message, Object... args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            StringBuilder text = new StringBuilder();
            int from = 0;
            for (Object arg : args) {
                int at = message.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                text.append(message, from, at).append(arg);
                from = at + 2;
            }
            logger.log(level, text.append(message.substring(from)).toString());
        }
    }
}
