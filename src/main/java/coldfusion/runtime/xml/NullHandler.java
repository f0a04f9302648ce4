/*
 * Writes null as empty text and reads it back from either an empty element or a single text event.
 */
package coldfusion.runtime.xml;

import coldfusion.util.RB;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

/**
 * One of the Handlers that implement the handler chain. Handles the null
 * Objects.
 */
public class NullHandler
    extends AbstractHandler {

    public NullHandler( Registry registry ) {
        super( registry );
    }

    public boolean canSerialize( Object obj ) {
        return null == obj;
    }

    public void serialize( XMLGenerator generator,
                           Object obj ) throws SerializationException {
        generator.addText( "" ); //$NON-NLS-1$
    }

    public String getType() {
        return NULL;
    }

    public boolean canDeSerialize( String type ) {
        return NULL.equalsIgnoreCase( type.trim() );
    }

    public Object deserialize( XMLReader reader ) throws XMLParseException {

        // Either way the reader ends just past the value. On END_ELEMENT it is already there, and
        // after CHARACTERS one next call skips the text. The text itself is never checked, so any
        // text reads as null.
        int next = reader.getEventType();
        if( next == XMLStreamConstants.END_ELEMENT ) {
            return null;
        } else if( next == XMLStreamConstants.CHARACTERS ) {
            try {
                reader.next();
                return null;
            } catch( XMLStreamException e ) {
                throw new XMLParseException( e );
            }
        } else {
            throw new XMLParseException( RB.getString( this,
                "NullHandler.ExpectedEmptyString" ) ); //$NON-NLS-1$
        }
    }
}
