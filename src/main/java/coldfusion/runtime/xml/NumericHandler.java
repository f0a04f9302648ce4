/*
 * Writes numbers in their string form and reads text back as a Double. An Integer 42 is written as
 * "42" and comes back as 42.0. Reading expects the reader on a text event and consumes that event.
 */
package coldfusion.runtime.xml;

import coldfusion.runtime.Cast;
import coldfusion.util.RB;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

/**
 * One of the Handlers that implement the handler chain. Handles the Numeric
 * Objects.
 */
public class NumericHandler
    extends AbstractHandler {

    public NumericHandler( Registry registry ) {
        super( registry );
    }

    public boolean canSerialize( Object obj ) {
        return obj instanceof Number;
    }

    public void serialize( XMLGenerator generator,
                           Object obj ) throws SerializationException {
        // String.valueOf uses the Number's own toString, so a Long 7 becomes "7" and a Double 1.5
        // becomes "1.5".
        generator.addText( String.valueOf( obj ).trim() );
    }

    public boolean canDeSerialize( String type ) {
        return NUMBER.equalsIgnoreCase( type.trim() );
    }

    public Object deserialize( XMLReader reader ) throws XMLParseException {
        // Initial value only; every path that returns has replaced it with the parsed value.
        double returnValue = -1;

        int next = reader.getEventType();
        if( next != XMLStreamConstants.CHARACTERS ) {
            throw new XMLParseException( RB.getString( this,
                "NumericHandler.InvalidValue" ) ); //$NON-NLS-1$
        }

        String text = reader.getText();
        // Blank or whitespace-only text is rejected rather than read as zero; " 3.5 " is trimmed
        // and converted by Cast._double to 3.5.
        if( null != text && text.trim().length() != 0 ) {
            try {
                returnValue = Cast._double( text.trim() );
            } catch( Cast.NumberConversionException e ) {
                throw new XMLParseException( RB.getString( this,
                    "NumericHandler.InvalidValue" ) ); //$NON-NLS-1$
            }
        } else {
            throw new XMLParseException( RB.getString( this,
                "NumericHandler.InvalidValue" ) ); //$NON-NLS-1$
        }

        try {
            // Advances past the text so the caller finds the reader on the closing element.
            reader.next();
        } catch( XMLStreamException e ) {
            throw new XMLParseException( e );
        }
        return new Double( returnValue );
    }

    public String getType() {
        return NUMBER;
    }

}
