/*
 * Writes HashMaps as STRUCT elements holding one ENTRY per key, and rebuilds them as HashMaps from
 * that form. The registry picks the handler for each entry value, by the object when writing and
 * by the TYPE attribute when reading, so nested values recurse through other handlers. A map the
 * generator already knows is written as an IDREF to its earlier ID, and reading resolves those ids
 * through the reader's per-document table, so shared and self-containing maps keep their identity.
 * The entry loop relies on each value handler leaving the reader on the end tag of its ENTRY, as
 * this handler and the string handler do.
 */
package coldfusion.runtime.xml;

import coldfusion.log.CFLogs;
import coldfusion.util.RB;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

public class StructHandler extends AbstractHandler{

	public StructHandler(final Registry registry) {
		super(registry);
	}

	@Override
	public boolean canSerialize(Object object) {
		Class<? extends Object> clazz = object.getClass();
		// Only HashMap and its subclasses match; other Map implementations are not accepted here.
		return HashMap.class.isAssignableFrom(clazz);
	}

	public void serialize(final XMLGenerator generator, final Object object)
			throws SerializationException {
		generator.addStartElement("STRUCT");
		// A non-null result is written as an IDREF instead of repeating the entries, which also
		// ends recursion when a map contains itself.
		Integer idRef = generator.getIDRef(object);
		final Map map = (Map) object;
		if(null == idRef){
			int id = generator.addSerializedObject(map);
			generator.addAttribute("ID", String.valueOf(id));
			Set entrySet = map.entrySet();
			for (Object entryObject : entrySet) {
				Map.Entry entry = (Map.Entry) entryObject;
				generator.addStartElement("ENTRY");
				// Keys are turned into strings and trimmed, so the keys " a" and "a" produce the
				// same NAME.
				String name = String.valueOf(entry.getKey()).trim();
				generator.addAttribute("NAME", name);
				Object value = entry.getValue();
				Handler serializer = registry.getSerializer(value);
				generator.addAttribute("TYPE", serializer.getType());
				serializer.serialize(generator, value);
				generator.addEndElement();
			}
		}else{
			generator.addAttribute("IDREF", String.valueOf(idRef));
		}
		generator.addEndElement();
	}

	public String getType() {
		return "STRUCT";
	}

	public boolean canDeSerialize(String type) {
		return "STRUCT".equalsIgnoreCase(type);
	}

	public Object deserialize(final XMLReader reader) throws XMLParseException {
		Map<String, Object> deserializedMap = new HashMap<String, Object>();
		try {
			int eventType = reader.getEventType();
			if(XMLStreamConstants.START_ELEMENT != eventType || !reader.getLocalName().equalsIgnoreCase("STRUCT")){
				throw new XMLParseException(RB.getString(this, "StructHandler.InvalidStartElement", new Object[]{reader.getLocalName()}));
			}
			int count = reader.getAttributeCount();
			String idRef = null;
			String id = null;
			for(int i=0 ; i < count ; i++){
				String name = reader.getAttributeLocalName(i);
				if("IDREF".equalsIgnoreCase(name)){
					idRef = reader.getAttributeValue(i).trim();
				}else if("ID".equalsIgnoreCase(name)){
					id = reader.getAttributeValue(i).trim();
				}else{
					CFLogs.SERVER_LOG.warn(RB.getString(this, "Handler.InvalidAttribute", new Object[]{name}));
				}
			}
			if(null == idRef){
				// The map is registered before its entries are read, so an entry nested inside it
				// can refer back to this same map by IDREF.
				reader.addDeSerializedObject(id, deserializedMap);
				eventType = reader.next();//move towards END_ELEMENT or next START_ELEMENT
				boolean endstruct = false;
				while(!endstruct){
					if(XMLStreamConstants.END_ELEMENT == eventType && "STRUCT".equalsIgnoreCase(reader.getLocalName())){
						endstruct = true;
						continue;
					}
					//it's either an entry or end of struct.. so the only valid START_ELEMENT here is ENTRY
					String localName = reader.getLocalName();
					if(!"ENTRY".equalsIgnoreCase(localName)){
						throw new XMLParseException(RB.getString(this, "StructHandler.ExpectedEntry", new Object[]{localName}));
					}
					String name = null;
					String type = null;
					count = reader.getAttributeCount();
					for(int i = 0 ; i < count ; i++){
						String attributeName = reader.getAttributeLocalName(i);
						if("NAME".equalsIgnoreCase(attributeName)){
							name = reader.getAttributeValue(i);
						}else if("TYPE".equalsIgnoreCase(attributeName)){
							type = reader.getAttributeValue(i);
						}else{
							CFLogs.SERVER_LOG.warn(RB.getString(this, "Handler.InvalidAttribute", new Object[]{attributeName}));
						}
					}
					if(null == name || 0 == name.trim().length()){
						throw new XMLParseException(RB.getString(this, "StructHandler.NameIsMandatory"));
					}
					if(null == type || 0 == type.trim().length()){
						throw new XMLParseException(RB.getString(this, "StructHandler.TypeIsMandatory"));
					}
					Handler handler = registry.getDeserializer(type);
					// Steps off the ENTRY start tag onto the value's text, a nested start tag, or,
					// for an empty value, the ENTRY end tag.
					reader.next();//move towards Characters or END_ELEMENT
					Object value = handler.deserialize(reader);
					deserializedMap.put(name, value);
					// The value handler left the reader on this ENTRY's end tag; this step moves
					// on to the next ENTRY or to the STRUCT end tag.
					eventType = reader.next();//move for the next ENTRY or end of struct
				}
			}else{
				final Object referencedObject = reader.getReferencedObject(idRef);
				if(!(referencedObject instanceof Map)){
					Handler serializer = registry.getSerializer(referencedObject);
					throw new XMLParseException(RB.getString(this, "StructHandler.InvalidReferencedObject", new Object[]{serializer.getType()}));
				}
				//return the same map object
				deserializedMap = (Map)referencedObject;
				// Moves onto the end tag of the empty IDREF element, so the shared step below can
				// leave the STRUCT.
				reader.next();
			}
			reader.next(); //move past the end of the STRUCT element
			return deserializedMap;
		} catch (final XMLStreamException e) {
			throw new XMLParseException(RB.getString(this, "Handler.GeneralMessage"), e);
		}
	}
}
