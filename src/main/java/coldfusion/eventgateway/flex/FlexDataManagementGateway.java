package coldfusion.eventgateway.flex;

import coldfusion.eventgateway.CFEvent;
import coldfusion.eventgateway.Gateway;
import coldfusion.eventgateway.GenericGateway;
import coldfusion.eventgateway.Logger;
import coldfusion.eventgateway.flex.rmi.CFToDataManagementProxy;
import coldfusion.flash.messaging.io.RemotingContext;
import coldfusion.flash.messaging.io.amf.Translator.CFASSerializer;
import coldfusion.flex.CFDataServicesAdapter;
import coldfusion.flex.rmi.DataServicesRMIRegistry;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Array;
import coldfusion.runtime.ListFunc;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceException;

import flex.messaging.Destination;
import flex.messaging.MessageBroker;
import flex.messaging.services.Service;
import flex.messaging.services.ServiceAdapter;

import java.io.FileInputStream;
import java.io.IOException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * FlexDataManagementGateway -- Coldfusion-to-Flex
 *
 * This gateway allows CF server applications to communicate with Flex client
 * applications using the Flex Data Services. This means the CF application
 * can push data directly into a Flex client.
 */
public class FlexDataManagementGateway extends GenericGateway implements Gateway
{

    private static final String LOG = "flexdatamanagementgateway";

    private String config;

    private String host = null;

    private String destination;

    private Logger log;

    private Properties configProperties;

    /**
     * Nothing changes this, so lookups use the registry's default port.
     */
    private int rmiport = DataServicesRMIRegistry.getDefaultPort();

    /**
     * FlexDataManagementGateway constructor method
     */
    public FlexDataManagementGateway(String gatewayID, String conf)
            throws ServiceException
    {
        super(gatewayID);
        config = conf;

        log = getGatewayServices().getLogger(LOG);
        // The file is read at construction so that configuration errors surface here as
        // ServiceException.
        readConfig();
    }

    /**
     * the start method for this gateway
     */
    protected void startGateway() throws Exception
    {
        status = 1;
        // The file is read again on each start, so edits take effect on restart.
        readConfig();
        status = 2;
    }

    /**
     * the stop method for this gateway
     */
    protected void stopGateway() throws Exception
    {
        status = 4;
    }

    /**
     * the outgoing message method for Data Services, the cfmsg parameter
     * contains all the information needed to route the cf event to the correct
     * Flex client(s).
     */
    @SuppressWarnings(
    { "unchecked", "deprecation" })
    public String outgoingMessage(CFEvent cfmsg)
    {
        String ret = "TRUE";
        Map msg;
        CFToDataManagementProxy proxy;

        log.debug("+++++++++++++++Entering outgoingMessage+++++++++++++++++=");

        // A destination from the config file overrides one in the event, and an event value that
        // is not a String is ignored.
        String dest = destination;
        if (dest == null)
        {
            Object o = cfmsg.getData().get("destination");
            if (o instanceof String)
                dest = (String) o;
        }

        if (dest == null)
            throw new UnknownDestinationException();

        log.debug("+++++++++++++++Found destination: " + dest + "+++++++++++++++");

        // Check to see if we have the host and port for the
        // registry. If we do, we are running remotely and
        // should look up the proxy through the registry.
        // Otherwise, we are in the same JVM and should look
        // the adapter up locally

        if (host == null)
        {

            // We are local!

            MessageBroker mb = MessageBroker.getMessageBroker(null);
            if (mb == null)
                throw new FlexGatewayExceptions.CantFindFlexException();

            Service service = mb.getService("data-service");

            if (service == null)
                throw new FlexGatewayExceptions.CantFindFlexService(
                        "data-service");

            Destination d = service.getDestination(dest);
            if (d == null)
                throw new FlexGatewayExceptions.CantFindFlexDestination(
                        "Data Management", dest);

            ServiceAdapter a = d.getAdapter();
            if (a == null || !(a instanceof CFDataServicesAdapter))
                throw new FlexGatewayExceptions.NotCFDestination(
                        "Data Management", dest);

            CFDataServicesAdapter adapter = (CFDataServicesAdapter) a;
            msg = convertToFlexMessage(cfmsg);
            try
            {
                adapter.performDataServiceTransaction(msg);
            }
            catch (Exception e)
            {
                // Any adapter failure is reported as BadEventStructException carrying only the
                // message text.
                throw new BadEventStructException(e.getMessage());
            }

        }
        else
        {

            // We are remote!

            // First, find the destination on the remote side

            proxy = findFlexProxy(dest);
            log.debug("+++++++++++++++Found RMI proxy+++++++++++++++");
            try
            {

                msg = convertToFlexMessage(cfmsg);
                // Only this remote path can return a FALSE string; the local path returns TRUE or
                // throws.
                boolean ok = proxy.performDataServiceTransaction(msg);
                if (!ok)
                    ret = "FALSE: Flex Server returned failure, see "
                            + "Flex server log messages for details.";

            }
            catch (ServerException se)
            {

                // The proxy threw an exception indicating there was trouble
                // transmitting the CFEvent.

                log.debug("+++++++++++++++Caught Server Exception while sending message: "
                        + se.toString() + "+++++++++++++++");

                // ServerException is a subclass of RemoteException, so its catch must stay first.
                // Its detail holds the exception raised on the server side.
                throw new BadEventStructException(se.detail.getMessage());
            }
            catch (RemoteException e)
            {

                // There was an exception on our side (us being the
                // clientside of RMI, but on the server side of
                // the original HTTP request from the CF user) converting
                // or sending the message.

                log.debug("+++++++++++++++Caught exception while converting or sending message: "
                        + e.toString() + "+++++++++++++++");

                // detail, when set, holds the cause wrapped by RMI.
                throw new BadEventStructException(e.detail != null ? e.detail.getMessage() : e.getMessage());
            }
        }
        return ret;
    }

    private void readConfig() throws ServiceException
    {

        // Without a config file, the previous destination, host and configProperties are all kept.
        if (config == null || config.trim().length() == 0)
            return;

        // Read in the configuration file

        Properties p;

        try
        {

            p = new Properties();
            configProperties = p;
            FileInputStream propsFile = new FileInputStream(config);
            try
            {
                p.load(propsFile);
            }
            finally
            {
                propsFile.close();
            }

        }
        catch (IOException e)
        {
            throw new ServiceException(
                    "Unable to read configuration file: " + e.toString());
        }

        // Set the destination in the gateway

        destination = p.getProperty("destination");
        // Only a missing host key selects the local path. A value that is blank after trimming
        // still takes the RMI path.
        host = p.getProperty("host");
        if (host != null)
            host = host.trim();

    }

    /**
     * Synchronized, so only one registry lookup runs at a time per gateway.
     */
    private synchronized CFToDataManagementProxy findFlexProxy(
            String destination) throws UnableToFindProxyException,
            UnableToContactRMIRegistryException
    {

        // Compose the RMI name for the destination

        String name = "//" + host + ":" + rmiport + "/" + "cfdataserviceadapter/"
                + destination;

        // For example, host "flexhost", port 1099 and destination "orders" give
        // "//flexhost:1099/cfdataserviceadapter/orders".
        try
        {
            return (CFToDataManagementProxy) Naming.lookup(name);

        }
        catch (NotBoundException nbe)
        {
            // The registry was reached, but nothing is bound under the name.
            throw new UnableToFindProxyException(destination, host, rmiport);
        }
        catch (RemoteException remex)
        {
            // The registry itself could not be reached.
            throw new UnableToContactRMIRegistryException(destination, host,
                    rmiport, remex);
        }
        catch (Exception e)
        {
            // Any other failure, including a malformed name or a bound object of the wrong type,
            // is also reported as not found.
            throw new UnableToFindProxyException(destination, host, rmiport);
        }
    }

    @SuppressWarnings("unchecked")
    private Map convertToFlexMessage(CFEvent cfmsg)
            throws MissingActionException, BadChangesException,
            BadBatchException, BadBatchEntryException
    {

        HashMap out = new HashMap();
        Map data = cfmsg.getData();
        String action = (String) (data.get("action"));
        if (action == null)
            throw new MissingActionException();

        if (action.equalsIgnoreCase("update"))
        {
            // For update, a missing changes entry is allowed. A String is converted in place, so
            // the caller's event data changes too; for example, "3,7" becomes a two-element array.
            Object o = data.get("changes");
            if (o instanceof String)
                // a comma-delimited list of changes becomes an array
                data.put("changes", ListFunc.ListToArray((String) o, ","));
            else if (o != null && !(o instanceof Array))
                throw new BadChangesException();
        }
        else
            if (action.equalsIgnoreCase("batch"))
            {
                Object list = data.get("changes");
                // A batch needs a changes array, so null fails here as well.
                if (!(list instanceof Array))
                    throw new BadBatchException();
                Array listArray = (Array) list;
                for (int i = 0; i < listArray.size(); i++)
                {
                    Object ae = listArray.get(i);
                    // The index reported is zero-based.
                    if (!(ae instanceof Struct))
                        throw new BadBatchEntryException(i);

                    Map change = (Map) ae;
                    Iterator it = new ArrayList(change.keySet()).iterator();
                    while (it.hasNext())
                    {
                        String key = (String) it.next();
                        Object val = change.remove(key);
                        change.put(key.toLowerCase(), val);
                    }
                }
            }
        // Convert the arguments into an ASObject

        RemotingContext rContext;

        // The thread's current context is reused. A newly created one is installed as current, so
        // it stays set for later work on this thread.
        rContext = RemotingContext.getCurrent();

        if (rContext == null)
        {
            rContext = new RemotingContext();
            RemotingContext.setCurrent(rContext);
        }
        
        // The serializer is only needed when not calling through the CF-specific endpoint
        CFASSerializer serializer = null;
        // The serializer stays null only in the callthrough case, and the loop below uses it only
        // in the other branch.
        if(!rContext.isCallthroughCFSpecificEndPoint())
        		serializer = new CFASSerializer();

        if (configProperties != null)
            rContext.setProperties(configProperties);

        // Event data is applied after the config properties.
        rContext.setProperties(data);

        Iterator it = data.keySet().iterator();
        while (it.hasNext())
        {
            String key = (String) it.next();

            if(rContext.isCallthroughCFSpecificEndPoint())
            {
            	// Keys are lowercased, so keys that differ only in case collide and the last one
            	// in iteration order wins.
            	out.put(key.toLowerCase(), data.get(key));
            }
            else
	            out.put(key.toLowerCase(), serializer.translate(data.get(key)));
        }

        return out;
    }

    // INNER CLASSES (MessageExceptions) -------------------------------------
 
    public class UnableToFindProxyException extends ApplicationException
    {
        public String destination;

        public String host;

        public UnableToFindProxyException(String destination, String host, int port)
        {
            this.destination = destination;
            // A null host is reported as localhost.
            this.host = (host != null ? host : "localhost") + ":" + port;
        }
    }

    public class UnableToContactRMIRegistryException extends ApplicationException
    {
        public String msg;

        public String destination;

        public String host;

        public UnableToContactRMIRegistryException(String destination, String host,
                int port, Throwable throwable)
        {
 
            this.msg = throwable.toString();
            this.destination = destination;
            this.host = host + ":" + port;
        }
    }

    public class UnknownDestinationException extends ApplicationException
    {
    }

    public class MissingActionException extends ApplicationException
    {
    }

    public class BadChangesException extends ApplicationException
    {
    }

    public class BadBatchException extends ApplicationException
    {
    }

    public class BadBatchEntryException extends ApplicationException
    {
        public int index;

        public BadBatchEntryException(int i)
        {
            index = i;
        }
    }

    public class BadEventStructException extends ApplicationException
    {
        public String err;

        public BadEventStructException(String err)
        {
            this.err = err;
        }
    }
}
