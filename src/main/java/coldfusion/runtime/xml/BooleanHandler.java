/*
 * Writes Boolean values as text and parses them back with the runtime's boolean cast. Whatever
 * text that cast accepts reads as a boolean.
 */
package coldfusion.runtime.xml;

import coldfusion.runtime.Cast;
import coldfusion.util.RB;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

public class BooleanHandler extends AbstractHandler {
    public BooleanHandler(Registry registry) {
        super(registry);
    }

    public boolean canSerialize(Object obj) {
        return (obj instanceof Boolean);
    }

    public void serialize(XMLGenerator generator, Object obj) throws SerializationException {
        // String.valueOf yields "true" or "false".
        generator.addText(String.valueOf(obj).trim());
    }

    public boolean canDeSerialize(String type) {
        return ("BOOLEAN".equalsIgnoreCase(type.trim()));
    }

    public Object deserialize(XMLReader reader) throws Handler.XMLParseException {
        int eventType = reader.getEventType();

        if (XMLStreamConstants.CHARACTERS != eventType) {
            throw new Handler.XMLParseException(RB.getString(this, "BooleanHandler.InvalidValue"));
        }

        String text = reader.getText();

        // Blank or whitespace-only text is rejected rather than read as false.
        if ((null == text) || (text.trim().length() == 0)) {
            throw new Handler.XMLParseException(RB.getString(this, "BooleanHandler.InvalidValue"));
        }

        boolean returnValue;
        try {
            // Any text the runtime cast refuses ends in the same InvalidValue error as a missing
            // value.
            returnValue = Cast._boolean(text.trim());
        } catch (Cast.NumberConversionException e) {
            throw new Handler.XMLParseException(RB.getString(this, "BooleanHandler.InvalidValue"));
        }

        try {
            // Leaves the reader on the enclosing end element, where the calling handler resumes.
            reader.next();
        } catch (XMLStreamException e) {
            throw new Handler.XMLParseException(e);
        }
        return Boolean.valueOf(returnValue);
    }

    public String getType() {
        return "BOOLEAN";
    }
}
