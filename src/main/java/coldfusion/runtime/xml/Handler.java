package coldfusion.runtime.xml;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;

/**
 * Contract for one link in the serialization chain. The constants are element and attribute names
 * of the XML format, and type names returned by getType. The shown handlers match them
 * case-insensitively when reading.
 */
public interface Handler {

    public static final String ENTRY = "ENTRY"; //$NON-NLS-1$

    public static final String NAME = "NAME"; //$NON-NLS-1$

    public static final String TYPE = "TYPE"; //$NON-NLS-1$

    public static final String STRUCT = "STRUCT"; //$NON-NLS-1$

    public static final String CF_COMPONENT = "COMPONENT"; //$NON-NLS-1$

    public static final String PROPERTY = "PROPERTY"; //$NON-NLS-1$

    public static final String ARRAY = "ARRAY"; //$NON-NLS-1$

    public static final String SIZE = "SIZE"; //$NON-NLS-1$

    public static final String ITEM = "ITEM"; //$NON-NLS-1$

    public static final String INDEX = "INDEX"; //$NON-NLS-1$

    public static final String DOCUMENT = "DOCUMENT"; //$NON-NLS-1$

    public static final String DATE = "DATE"; //$NON-NLS-1$

    public static final String NUMBER = "NUMBER"; //$NON-NLS-1$

    public static final String BOOLEAN = "BOOLEAN"; //$NON-NLS-1$

    public static final String STRING = "STRING"; //$NON-NLS-1$

    public static final String QUERY = "QUERY"; //$NON-NLS-1$

    public static final String COLUMN_NAMES = "COLUMNNAMES"; //$NON-NLS-1$

    public static final String ROWS = "ROWS"; //$NON-NLS-1$

    public static final String ROW = "ROW"; //$NON-NLS-1$

    public static final String COLUMN = "COLUMN"; //$NON-NLS-1$

    public static final Logger logger = CFLogs.SERVER_LOG;

    public static final String ID = "ID"; //$NON-NLS-1$

    public static final String IDREF = "IDREF"; //$NON-NLS-1$

    public static final String NULL = "NULL"; //$NON-NLS-1$
    
    public static final String BINARY = "BINARY"; //$NON-NLS-1$

    /**
     *  Returns true if this handler can handle the passed object.
     *@param  obj  object whose suitable handler have to be searched.
     *@return      true: if the handler can handle this object.
     */
    boolean canSerialize( Object obj );

    /** Method similar to serialize of JavaBeans. The Handler should be able to
     *  serialize the given object using the given XMLGenerator
     *@param  generator                The generator used to generate xml.
     *@param  obj                      Object to serialize.
     */
    void serialize( XMLGenerator generator, Object obj ) throws SerializationException;

    /**
     * Type name written into the TYPE attribute. canDeSerialize of the same handler accepts it, so
     * values round-trip.
     */
    String getType();

    //De Serialization methods

    boolean canDeSerialize( String type );

    /**
     * Reads one value starting at the reader's current event. Which event the reader is left on
     * varies by handler, and the caller has to step accordingly.
     */
    Object deserialize( XMLReader reader ) throws XMLParseException;

    /**
     * Checked failure for malformed or unexpected input during deserialization. Handlers wrap
     * XMLStreamException in it.
     */
    public class XMLParseException extends Exception {

        public XMLParseException( String message ) {
            super( message );
        }

        public XMLParseException( String message, Throwable cause ) {
            super( message, cause );
        }

        public XMLParseException( Throwable e ) {
            super( e );
        }
    }
}
