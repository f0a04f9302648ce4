package coldfusion.server;

import coldfusion.log.Logger;

/**
 * The server's logs by name.
 */
public class LoggingService extends ServiceBase {

    /**
     * The log of the name; logs of the same name write to the same log4j logger.
     */
    public Logger getLogger(String name) {
        return new Logger(name);
    }
}
