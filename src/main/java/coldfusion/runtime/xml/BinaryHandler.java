/*
 * Writes byte arrays as Base64 text inside the enclosing element and decodes that text back. An
 * element with no text reads as an empty array.
 */
package coldfusion.runtime.xml;

import coldfusion.wddx.Base64Encoder;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

public class BinaryHandler extends AbstractHandler {
    public BinaryHandler(Registry registry) {
        super(registry);
    }

    public boolean canSerialize(Object obj) {
        return (obj instanceof byte[]);
    }

    /**
     * No element is opened here: the caller has already started the element and added its TYPE.
     */
    public void serialize(XMLGenerator generator, Object obj) throws SerializationException {
        generator.addText(Base64Encoder.encode((byte[]) obj));
    }

    public String getType() {
        return "BINARY";
    }

    public boolean canDeSerialize(String type) {
        return ("BINARY".equalsIgnoreCase(type.trim()));
    }

    public Object deserialize(XMLReader reader) throws Handler.XMLParseException {
        //Base64 encoded binary data...
        int eventType = reader.getEventType();

        // An empty element holds no text: the empty byte array
        if (XMLStreamConstants.END_ELEMENT == eventType) {
            return new byte[0];
        }
        if (XMLStreamConstants.CHARACTERS != eventType) {
            throw new Handler.XMLParseException("Invalid xml content for parsing Binary. Expected a simple Base64 encoded value.");
        }
        String text = reader.getText();
        Object result = Base64Encoder.decode(text);
        try {
            // Advancing past the text leaves the reader on the enclosing end element, the same
            // place the empty case returns from without advancing.
            reader.next();
        } catch (XMLStreamException e) {
            throw new Handler.XMLParseException(e);
        }
        return result;
    }
}
