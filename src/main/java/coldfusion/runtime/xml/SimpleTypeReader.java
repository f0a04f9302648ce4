/*
 * Presents a single string as an XMLReader that always sits on one text event, so scalar handlers
 * can read a plain value without parsing XML. next never changes that position; element and
 * attribute queries report nothing, references resolve to null and registrations are ignored.
 * Passed to NumericHandler.deserialize, a reader over "12" yields 12.0, and NullHandler reads any
 * value through it as null.
 */
package coldfusion.runtime.xml;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

public class SimpleTypeReader implements XMLReader{
    
    private final String value;

    public SimpleTypeReader(String value) {
        this.value = value;
    }
    
    @Override
    public int getEventType() {
        return XMLStreamConstants.CHARACTERS;
    }

    @Override
    public String getLocalName() {
        return null;
    }

    @Override
    public int next() throws XMLStreamException {
        return 0;
    }

    @Override
    public int getAttributeCount() {
        return 0;
    }

    @Override
    public String getAttributeLocalName(int index) {
        return null;
    }

    @Override
    public String getAttributeValue(int index) {
        return null;
    }

    @Override
    public String getText() {
        return value;
    }

    @Override
    public Object getReferencedObject(String idRef)
            throws Handler.XMLParseException {
        return null;
    }

    @Override
    public void addDeSerializedObject(String id, Object object) 
            throws Handler.XMLParseException {
        // Do Nothing
    }
    
}
