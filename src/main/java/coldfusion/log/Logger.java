package coldfusion.log;

/**
 * A server log, written through log4j.
 */
public class Logger {

    private final org.apache.log4j.Logger logger;

    public Logger(String name) {
        logger = org.apache.log4j.Logger.getLogger(name);
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void debug(Object message) {
        logger.debug(message);
    }

    public void debug(Object message, Throwable t) {
        logger.debug(message, t);
    }

    public void info(Object message) {
        logger.info(message);
    }

    public void info(Object message, Throwable t) {
        logger.info(message, t);
    }

    public void warn(Object message) {
        logger.warn(message);
    }

    public void warn(Object message, Throwable t) {
        logger.warn(message, t);
    }

    public void error(Object message) {
        logger.error(message);
    }

    public void error(Object message, Throwable t) {
        logger.error(message, t);
    }

    /**
     * Turns the log off, or back to the level of its parent log.
     */
    public void setLoggingEnabled(boolean enabled) {
        logger.setLevel(enabled ? null : org.apache.log4j.Level.OFF);
    }
}
