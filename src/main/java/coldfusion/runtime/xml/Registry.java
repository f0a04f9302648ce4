package coldfusion.runtime.xml;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** Registry for the handlers, one per application name. Used to find the
 *  Handler chain to which an object has to be passed for Serialization.
 */
public class Registry {

    /**
     * One registry per application name. The null key is the registry that DummyHandler uses.
     */
    private static final Map<String, Registry> registries = Collections.synchronizedMap(new HashMap<String, Registry>());

    /**
     * Order matters: the first handler whose canSerialize accepts the object wins. NullHandler
     * comes first because later handlers such as DocumentHandler and QueryHandler call
     * obj.getClass() and would fail on null.
     */
    private Registry() {
        // default Handlers
        defaultHandlers.add( new NullHandler( this ) );
        defaultHandlers.add( new StructHandler( this ) );
        defaultHandlers.add( new CFComponentHandler( this ) );
        defaultHandlers.add( new BinaryHandler( this ) );
        defaultHandlers.add( new StringHandler( this ) );
        defaultHandlers.add( new NumericHandler( this ) );
        defaultHandlers.add( new BooleanHandler( this ) );
        defaultHandlers.add( new DateHandler( this ) );
        defaultHandlers.add( new ArrayHandler( this ) );
        defaultHandlers.add( new DocumentHandler( this ) );
        defaultHandlers.add( new QueryHandler( this ) );
    }

    /**
     * Handlers added through registerHandler. They are asked before the defaults, so they can take
     * over a built-in type.
     */
    private final List<Handler> registeredHandlers = new LinkedList<Handler>();

    private final List<Handler> defaultHandlers = new LinkedList<Handler>();

    /**
     * Returns the Registry for the given application name, creating it on
     * first use.
     * 
     * @param appName The application name accompanying this object.
     * @return The Registry object for serialization.
     */
    public static Registry getRegistry( String appName ) {
        // The second lookup under the lock stops two threads that both saw no entry from each
        // creating a registry.
        Registry registry = registries.get( appName );
        if( null == registry ) {
            synchronized( Registry.class ) {
                registry = registries.get( appName );
                if( null == registry ) {
                    Registry newRegistry = new Registry();
                    registries.put( appName, newRegistry );
                }
            }
        }
        return registries.get( appName );
    }

    /**
     * This method will register an handler which will be used for
     * Serialization/DeSerialization.
     * 
     * @param handler The Handler that has to be registered.
     */
    public void registerHandler( Handler handler ) {
        registeredHandlers.add( handler );
    }

    /**
     * Returns the handler that will be used for Serialization..
     * 
     * @param obj The object for which Handler has to be found.
     * @return The Handler that can be used..
     */
    public Handler getSerializer( Object obj ) {
        // Never returns null. An object no handler claims gets a new DummyHandler, which writes it
        // as a struct.
        Handler handler = findSerializer( obj );
        if( null == handler ) {
            // unknown objects fall back to the dummy handler
            return new DummyHandler();
        }
        return handler;
    }

    private Handler findSerializer( Object obj ) {
        for( Handler handler : registeredHandlers ) {
            if( handler.canSerialize( obj ) ) {
                return handler;
            }
        }
        for( Handler handler : defaultHandlers ) {
            if( handler.canSerialize( obj ) ) {
                return handler;
            }
        }
        return null;
    }

    /** Returns the handler that will be used for DeSerialization..
     *
     * @param type The textual representation of the type. Uses safe CF type 
     * names as used in WDDX. e.g. Can be one of String, Struct, Boolean, 
     * NUMBER etc. Can also be a user defined object type, although to use that 
     * type, the user needs to register a custom handler that can handle
     * creation of that object.
     * @return The Handler that can be used..
     */
    public Handler getDeserializer( String type ) {
        // Never returns null. An unknown type gets a DummyHandler, whose deserialize returns null
        // without reading.
        Handler handler = findDeserializer( type );
        if( null == handler ) {
            // unknown types fall back to the dummy handler
            return new DummyHandler();
        }
        return handler;
    }

    private Handler findDeserializer( String type ) {
        for( Handler handler : registeredHandlers ) {
            if( handler.canDeSerialize( type ) ) {
                return handler;
            }
        }
        for( Handler handler : defaultHandlers ) {
            if( handler.canDeSerialize( type ) ) {
                return handler;
            }
        }
        return null;
    }

}
