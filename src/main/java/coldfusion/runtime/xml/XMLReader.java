/*
 * Forward-only cursor over serialized XML for the handlers, plus a per-document table that maps
 * numeric ID attributes to already deserialized objects so IDREF attributes can be resolved.
 */
package coldfusion.runtime.xml;

import javax.xml.stream.XMLStreamException;

public interface XMLReader {

	int getEventType();
	
	String getLocalName();
	
	int next() throws XMLStreamException;
	
	int getAttributeCount();
	
	String getAttributeLocalName(int i);

	String getAttributeValue(int i);
	
	String getText();
	
	Object getReferencedObject(final String idRef) throws Handler.XMLParseException;
	
	void addDeSerializedObject(final String id, Object serializedObject) throws Handler.XMLParseException;
}
