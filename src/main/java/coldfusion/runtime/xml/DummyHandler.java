/*
 * Catch-all handler that accepts every object and every type name, so the registry falls back to
 * it only after every other handler declines. It writes an unknown object by wrapping it in a
 * StructBean and handing that to the handler that the null-keyed registry picks for a HashMap.
 */
package coldfusion.runtime.xml;

import coldfusion.runtime.StructBean;
import coldfusion.util.RB;

import java.util.HashMap;

/**
 * Dummy handler that handles all unrecognized types.
 */
public class DummyHandler implements Handler {

    public void serialize( XMLGenerator generator,
                           Object obj ) throws SerializationException {

        StructBean bean = new StructBean( obj );
        Handler serializer = Registry.getRegistry( null ).getSerializer( new HashMap() );
        try {
            serializer.serialize( generator, bean );
        } catch( Exception e ) {
            throw new SerializationException( RB.getString( this,
                "DummyHandler.InvalidObject", obj ), e ); //$NON-NLS-1$
        }
    }

    public boolean canSerialize( Object obj ) {
        return true;
    }

    public String getType() {
        return STRUCT;
    }

    public boolean canDeSerialize( String type ) {
        return true;
    }

    public Object deserialize( XMLReader reader ) throws XMLParseException {
        // Returns null without moving the reader, so an unknown type reads as null.
        return null;
    }
}
