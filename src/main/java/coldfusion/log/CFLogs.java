package coldfusion.log;

/**
 * The server's logs.
 */
public class CFLogs {

    public static final Logger SERVER_LOG = new Logger("server");
    public static final Logger APPLICATION_LOG = new Logger("application");
    public static final Logger SCHEDULER_LOG = new Logger("scheduler");
    public static final Logger RESTSERVICE_LOG = new Logger("rest");
    public static final Logger WEBSOCKET_LOG = new Logger("coldfusion.websocket");
    public static final Logger WEBSERVICE_LOG = new Logger("webservice");
    public static final Logger ESAPI_LOG = new Logger("esapi");
}
