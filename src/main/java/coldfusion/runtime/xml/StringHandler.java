/*
 * Writes strings and char arrays as XML text under the type "STRING" and reads them back as String
 * values. Deserialization expects the reader on the text or on the element's end tag, and leaves
 * it on that end tag.
 */
package coldfusion.runtime.xml;

import coldfusion.util.RB;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

public class StringHandler extends AbstractHandler {

	public StringHandler(final Registry registry) {
		super(registry);
	}

	public boolean canSerialize(Object object) {
		return object instanceof String || object instanceof char[];
	}

	public void serialize(final XMLGenerator generator, final Object object)
			throws SerializationException {
		if(object instanceof char[]){
			generator.addText(new String((char[])object));
		}else{
			// Only String values are trimmed, so "  ab " is written as "ab", while a char array
			// keeps its spaces.
			generator.addText(String.valueOf(object).trim());
		}
	}

	public boolean canDeSerialize(String type) {
		return "STRING".equalsIgnoreCase(type.trim());
	}

	public Object deserialize(final XMLReader reader) throws XMLParseException {
		int eventType = reader.getEventType();
		// For an empty element the reader already sits on the end tag, so it is not moved.
		if(XMLStreamConstants.END_ELEMENT ==  eventType){
			//empty string
			return "";
		}else if(XMLStreamConstants.CHARACTERS != eventType){
			throw new XMLParseException(RB.getString(this, "StringHandler.InvalidFormat"));
		}
		final String text = reader.getText();
		try {
			reader.next();//move towards END_ELEMENT
		} catch (XMLStreamException e) {
			throw new XMLParseException(e);	
		}
		return text;
	}

	public String getType() {
		return "STRING";
	}

}
