package coldfusion.runtime.xml;

import coldfusion.runtime.Cast;
import coldfusion.util.RB;

import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class StAXXMLReader implements XMLReader {
	private final XMLStreamReader reader;
	private final Map<Integer, Object> deserializedObjects = new HashMap<Integer, Object>();

	/**
	 * The content is read as characters, so the parser decodes nothing and any declared encoding
	 * is ignored.
	 */
	public StAXXMLReader(String inputContent) throws XMLStreamException,
			FactoryConfigurationError, UnsupportedEncodingException {
		final Reader is = new StringReader(inputContent);
		// no DTDs or external entities in the serialized format
		final XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		// each text comes as one event, however long or escaped
		factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
		this.reader = factory
				.createXMLStreamReader(is);
	}

	public int getAttributeCount() {
		return this.reader.getAttributeCount();
	}

	public String getAttributeLocalName(int index) {
		return reader.getAttributeLocalName(index);
	}

	public String getAttributeValue(int index) {
		return reader.getAttributeValue(index);
	}

	public int getEventType() {
		return reader.getEventType();
	}

	public String getText() {
		return reader.getText();
	}

	public String getLocalName() {
		return reader.getLocalName();
	}

	/**
	 * Skips at most one whitespace-only text event after the advance. Handlers therefore land
	 * directly on the next element or on real text. The returned event type is the one the reader
	 * now sits on.
	 */
	public int next() throws XMLStreamException {
		int event = reader.next();
		// skip whitespace-only text
		if(XMLStreamConstants.CHARACTERS == reader.getEventType()){
			String text = reader.getText();
			if(0 == text.trim().length()){
				event = reader.next();
			}
		}
		return event;
	}

	/**
	 * Ids are compared as integers after trimming, so " 3" and "3" refer to the same object. A
	 * non-numeric or unregistered id raises a parse error.
	 */
	public Object getReferencedObject(String idRef) throws Handler.XMLParseException {
		Integer idRefVal;
		try {
			idRefVal = Cast._int(idRef.trim());
		} catch (Cast.NumberConversionException e) {
			throw new Handler.XMLParseException(RB.getString(this, "StAXXMLReader.InvalidIDRef", new Object[]{idRef}));
		}
		Object referencedObject = this.deserializedObjects.get(idRefVal);
		if (null == referencedObject) {
			throw new Handler.XMLParseException(RB.getString(this,
					"StAXXMLReader.InvalidIDRefReference",
					new Object[] { idRef }));
		}
		return referencedObject;
	}

	/**
	 * Each id may be registered once per document. A second registration throws, but the map
	 * already holds the new object at that point. A null id (no ID attribute) registers nothing.
	 */
	public void addDeSerializedObject(final String id, Object object)
			throws Handler.XMLParseException {
		if (null == id)
			return;
		Integer integer;
		try {
			integer = Cast._int(id.trim());
		} catch (Cast.NumberConversionException e) {
			throw new Handler.XMLParseException(RB.getString(this, "StAXXMLReader.InvalidID", new Object[]{id}));
		}
		Object replacedObject = this.deserializedObjects.put(integer, object);
		if (null != replacedObject) {
			throw new Handler.XMLParseException(RB.getString(this,
					"StAXXMLReader.UniqueID", new Object[] { id }));
		}
	}
}
