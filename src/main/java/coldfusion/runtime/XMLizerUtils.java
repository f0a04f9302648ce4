package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.xml.Handler;
import coldfusion.runtime.xml.Registry;
import coldfusion.runtime.xml.SerializationException;
import coldfusion.runtime.xml.SimpleTypeReader;
import coldfusion.runtime.xml.StAXXMLReader;
import coldfusion.runtime.xml.StringBuilderXMLGenerator;
import coldfusion.runtime.xml.XMLGenerator;
import coldfusion.runtime.xml.XMLReader;

import java.util.Calendar;
import java.util.Date;

import javax.xml.stream.XMLStreamConstants;

import org.w3c.dom.Document;

/**
 * The XML form of server values, through the handlers of the current application's Registry (the
 * default one outside an application). A simple value is bare text; any other value is an element
 * named by its type, such as STRUCT.
 */
public class XMLizerUtils {

    public static String serializeXML(Object value) throws SerializationException {
        XMLGenerator generator = new StringBuilderXMLGenerator();
        registry().getSerializer(value).serialize(generator, value);
        return generator.getXML();
    }

    /**
     * Reads a value written by serializeXML. Bare text is read as the simple type the given class
     * asks for; an element by the handler of its name, or as a DOM document when a Document is
     * asked. Malformed input gives an ApplicationException.
     */
    public static Object deserializeXML(Class<?> type, String xml) {
        try {
            if (!xml.trim().startsWith("<"))
                return registry().getDeserializer(simpleType(type)).deserialize(new SimpleTypeReader(xml));
            XMLReader reader = new StAXXMLReader(xml);
            while (reader.getEventType() != XMLStreamConstants.START_ELEMENT)
                reader.next();
            String name = Document.class.isAssignableFrom(type) ? Handler.DOCUMENT : reader.getLocalName();
            return registry().getDeserializer(name).deserialize(reader);
        } catch (Exception e) {
            throw new ApplicationException(e);
        }
    }

    private static String simpleType(Class<?> type) {
        if (Number.class.isAssignableFrom(type))
            return Handler.NUMBER;
        if (Boolean.class.isAssignableFrom(type))
            return Handler.BOOLEAN;
        if (Date.class.isAssignableFrom(type) || Calendar.class.isAssignableFrom(type))
            return Handler.DATE;
        return byte[].class.equals(type) ? Handler.BINARY : Handler.STRING;
    }

    private static Registry registry() {
        FusionContext context = FusionContext.getCurrent();
        return Registry.getRegistry(context == null ? null : context.getApplicationName());
    }
}
