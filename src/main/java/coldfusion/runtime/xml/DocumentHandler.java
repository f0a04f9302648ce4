/*
 * Converts W3C DOM documents to and from the handler chain's XML. Serializing runs the document's
 * root element through a JAXP identity transformer with two-space indentation and hands the
 * markup, minus the XML declaration, to the generator as a child. Deserializing walks reader
 * events from the current start element to its matching end tag, replays them into a fresh string
 * generator, and parses that string into a new Document with DOCTYPE declarations refused. The
 * reader is left past the closing tag, so the caller can continue with the next event.
 */
package coldfusion.runtime.xml;

import coldfusion.util.RB;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * One of the Handlers that implement the handler chain. Handles the Document
 * Objects.
 */
public class DocumentHandler
    extends AbstractHandler {

    /**
     * Matched literally against the transformer output; a declaration written with other
     * attributes or quoting does not match and stays in the string.
     */
    private static final String XML_PROLOGUE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    /**
     * Shared factory; a new Transformer is created from it on each serialize call, so no
     * Transformer instance is shared between calls.
     */
    private static final TransformerFactory TRANSFORMER_FACTORY = TransformerFactory.newInstance();

    public DocumentHandler( Registry registry ) {
        super( registry );
    }

    public boolean canSerialize( Object obj ) {
        // Accepts any Document implementation, including subclasses; obj must be non-null because
        // getClass is called on it.
        return Document.class.isAssignableFrom( obj.getClass() );
    }

    public void serialize( XMLGenerator generator,
                           Object obj ) throws SerializationException {
        Document doc = (Document) obj;
        Transformer trans;
        try {
            trans = TRANSFORMER_FACTORY.newTransformer();
            trans.setOutputProperty( OutputKeys.METHOD, "xml" ); //$NON-NLS-1$
            trans.setOutputProperty( OutputKeys.INDENT, "yes" ); //$NON-NLS-1$
            // The two-space indent width is set through a namespaced output key used by
            // Apache-derived transformers.
            trans.setOutputProperty(
                "{http://xml.apache.org/xslt}indent-amount", Integer.toString( 2 ) ); //$NON-NLS-1$
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult( sw );
            // Only the document element is transformed, so top-level nodes outside it, such as
            // comments or processing instructions before the root, are not written.
            DOMSource source = new DOMSource( doc.getDocumentElement() );
            trans.transform( source, result );
            String xmlString = sw.toString();
            // Strips the declaration so the fragment can sit inside the surrounding output, where
            // a second declaration is not allowed.
            int indexOfPrologue = xmlString.indexOf( XML_PROLOGUE );
            if( -1 != indexOfPrologue ) {
                xmlString = xmlString.substring( XML_PROLOGUE.length() );
            }
            generator.addChildElement( xmlString );
        } catch( Exception e ) {
            throw new SerializationException( RB.getString( this,
                "DocumentHandler.InvalidValue" ), e ); //$NON-NLS-1$
        }
    }

    public String getType() {
        return DOCUMENT;
    }

    public boolean canDeSerialize( String type ) {
        // Matches case-insensitively after trimming, so " document " selects this handler; type
        // must be non-null.
        return DOCUMENT.equalsIgnoreCase( type.trim() );
    }

    /**
     * Returns the rebuilt Document and leaves the reader on the event after the matching end tag.
     */
    public Object deserialize( XMLReader reader ) throws XMLParseException { // we will receive the start tag

        Document returnObject = null;
        XMLGenerator generator = new StringBuilderXMLGenerator();
        String xml = null;

        try {
            // Element depth within the fragment: it rises on each start tag and falls on each end
            // tag, so reaching 0 marks the end of the element the walk began on. For <a><b/></a>
            // the depth goes 1, 2, 1, 0, and the loop stops at </a>.
            int level = 0;
            int next;
            for( next = reader.getEventType(); XMLStreamConstants.SPACE == next; next = reader.getEventType() ) {
                next = reader.next(); // skip whitespace
            }
            // Anything other than an element after leading whitespace, such as bare text, is
            // rejected before any output is generated.
            if( XMLStreamConstants.START_ELEMENT != next ) {
                throw new XMLParseException( RB.getString( this,
                    "DocumentHandler.ExpectedStartElement" ) ); //$NON-NLS-1$
            }
            String startElementName = reader.getLocalName();
            boolean quit = false;
            while( !quit ) {
                switch( reader.getEventType() ) {
                    case XMLStreamConstants.START_ELEMENT: {
                        // Only the names from getLocalName are copied, and attribute values are
                        // trimmed, so surrounding spaces in attribute values are lost.
                        generator.addStartElement( reader.getLocalName().trim() );
                        int attributeCount = reader.getAttributeCount();
                        for( int i = 0; i < attributeCount; i++ ) {
                            generator.addAttribute( reader.getAttributeLocalName( i ).trim(),
                                reader.getAttributeValue( i ).trim() );
                        }
                        level++;
                        next = reader.next();
                    }
                        break;
                    case XMLStreamConstants.END_ELEMENT: {
                        generator.addEndElement();
                        level--;
                        // At depth 0 the closing tag is compared with the recorded start name,
                        // ignoring case.
                        if( 0 == level ) {
                            if(
                                startElementName.equalsIgnoreCase( reader.getLocalName() ) ) {
                                quit = true;
                            } else {
                                throw new XMLParseException( RB.getString( this,
                                    "DocumentHandler.ExpectedStartElement" ) ); //$NON-NLS-1$
                            }
                        }
                        // Also runs after quit is set, so the closing tag is consumed and the
                        // caller resumes at the following event.
                        next = reader.next();
                    }
                        break;
                    case XMLStreamConstants.CHARACTERS: {
                        generator.addText( reader.getText() );
                        next = reader.next();
                    }
                        break;
                    case XMLStreamConstants.COMMENT: {
                        // Comments are rebuilt as literal markup so they reappear in the parsed
                        // Document.
                        generator.addChildElement( "<!--" + reader.getText() + "-->" ); //$NON-NLS-1$ //$NON-NLS-2$
                        next = reader.next();
                    }
                        break;
                    default: {
                        // SPACE, processing instructions and the like are skipped
                        next = reader.next();
                    }
                        break;
                }
            }

        } catch( XMLStreamException e ) {
            throw new XMLParseException( RB.getString( this,
                "Handler.GeneralMessage" ), e ); //$NON-NLS-1$
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // the rebuilt document never needs a DOCTYPE, so entity declarations are refused
            factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true ); //$NON-NLS-1$
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Assigned inside this try so the catch blocks can include the rebuilt text in their
            // messages; if the builder cannot be configured, xml is still null in that message.
            xml = generator.getXML();
            returnObject = builder.parse( new InputSource( new StringReader( xml ) ) );
        } catch( ParserConfigurationException e ) {
            throw new XMLParseException(
                RB.getString( this, "DocumentHandler.ExceptionParsingXML", //$NON-NLS-1$
                    new Object[] { xml } ), e );
        } catch( SAXException e ) {
            throw new XMLParseException(
                RB.getString( this, "DocumentHandler.ExceptionParsingXML", //$NON-NLS-1$
                    new Object[] { xml } ), e );
        } catch( IOException e ) {
            throw new XMLParseException(
                RB.getString( this, "DocumentHandler.ExceptionParsingXML", //$NON-NLS-1$
                    new Object[] { xml } ), e );
        }
        return returnObject;
    }
}
