package coldfusion.rest;

import coldfusion.log.Logger;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Sends the log records of the REST libraries to a server log: SEVERE ones as errors, WARNING
 * ones as warnings, any other as information.
 */
public class RestLogHandler extends Handler {

    private final Logger logger;

    public RestLogHandler(Logger logger) {
        this.logger = logger;
        setFormatter(new SimpleFormatter());
    }

    public void publish(LogRecord record) {
        String message = getFormatter().formatMessage(record);
        if (record.getLevel().intValue() >= Level.SEVERE.intValue())
            logger.error(message, record.getThrown());
        else if (record.getLevel().intValue() >= Level.WARNING.intValue())
            logger.warn(message, record.getThrown());
        else
            logger.info(message, record.getThrown());
    }

    public void flush() {
    }

    public void close() {
    }
}
