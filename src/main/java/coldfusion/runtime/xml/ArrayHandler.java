/*
 * Writes Java arrays and Lists as an ARRAY element with ID, SIZE, an optional TYPE and one ITEM
 * child per element. Each ITEM carries a 1-based INDEX and the TYPE of the handler the registry
 * picks for its value. An object the generator has already recorded is written as a bare IDREF
 * instead. Reading starts on the ARRAY start element and takes its attributes. It then builds a
 * typed array, registers it under its ID and fills each slot through the deserializer for the ITEM
 * type. The reader is left just past the ARRAY end element.
 */
package coldfusion.runtime.xml;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.rest.classloader.RestSkeletonClassLoader;
import coldfusion.runtime.Cast;
import coldfusion.util.RB;

import java.lang.reflect.Array;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

public class ArrayHandler extends AbstractHandler {
	public ArrayHandler(Registry registry) {
		super(registry);
	}

	/**
	 * A List is written in the same ARRAY form with no TYPE, so it reads back as an Object array,
	 * not a List.
	 */
	public boolean canSerialize(Object obj) {
		return obj.getClass().isArray() || List.class.isAssignableFrom(obj.getClass());
	}

	public void serialize(XMLGenerator generator, Object obj) throws SerializationException {
		// Size and elements come through the accessor, so arrays and lists share the loop below.
		IndexAccesor indexAccessor = IndexAccessorFactory.getIndexAccessor(obj);

		generator.addStartElement("ARRAY");
		// A non-null id means the generator has this object recorded already, so only an IDREF
		// attribute is written.
		Integer idRef = generator.getIDRef(obj);

		if (null == idRef) {
			// The array is recorded before its items are written, so an item pointing back to this
			// array can be found by the IDREF lookup instead of being written again.
			int generatedId = generator.addSerializedObject(obj);
			generator.addAttribute("ID", String.valueOf(generatedId));

			int size = indexAccessor.getSize();
			generator.addAttribute("SIZE", String.valueOf(size));

			// Lists have no component type
			Class componentClass = obj.getClass().getComponentType();
			// TYPE is written only for component types other than Object: a String[] gives
			// TYPE="java.lang.String", while an Object[] or any List gives none.
			String simpleName = (null == componentClass) ? "java.lang.Object" : componentClass.getName();
			if (false == "java.lang.Object".equalsIgnoreCase(simpleName)) {
				generator.addAttribute("TYPE", simpleName);
			}

			for (int i = 0; i < size; i++) {
				Object object = indexAccessor.getObject(i);
				generator.addStartElement("ITEM");

				// The INDEX is 1-based, so element 0 is written as INDEX="1", and deserialize
				// subtracts 1 when it stores the value.
				generator.addAttribute("INDEX", String.valueOf(i + 1));
				// The handler is chosen per element, so a mixed array writes a different TYPE on
				// each ITEM, and the reader uses that TYPE to pick the deserializer.
				Handler serializer = registry.getSerializer(object);
				generator.addAttribute("TYPE", serializer.getType());
				serializer.serialize(generator, object);
				generator.addEndElement();
			}
		} else {
			generator.addAttribute("IDREF", String.valueOf(idRef));
		}

		generator.addEndElement();
	}

	public String getType() {
		return "ARRAY";
	}

	public boolean canDeSerialize(String type) {
		return "ARRAY".equalsIgnoreCase(type.trim());
	}

	public Object deserialize(XMLReader reader) throws Handler.XMLParseException {
		Object returnObject = null;

		try {

			int eventType = reader.getEventType();
			// Precondition: the reader sits on the ARRAY start element.
			if ((XMLStreamConstants.START_ELEMENT != eventType) || (!reader.getLocalName().equalsIgnoreCase("ARRAY"))) {
				throw new Handler.XMLParseException(RB.getString(this, "ArrayHandler.InvalidStartElement",
						new Object[] { reader.getLocalName() }));
			}

			String idRef = null;
			String id = null;
			String componentType = null;
			// A value of -1 marks SIZE as absent.
			int size = -1;

			String localName = null;
			int attributeCount = reader.getAttributeCount();
			for (int i = 0; i < attributeCount; i++) {
				String attributeLocalName = reader.getAttributeLocalName(i);
				if ("SIZE".equalsIgnoreCase(attributeLocalName)) {
					String attributeValue = null;
					try {
						attributeValue = reader.getAttributeValue(i).trim();
						// SIZE="3" gives 3. A negative value is rejected, and non-numeric text is
						// reported as InvalidSize.
						size = Cast._int(attributeValue);

						if (size < 0) {
							throw new Handler.XMLParseException(RB.getString(this,
									"ArrayHandler.InvalidStartElement",
									new Object[] { attributeValue }));
						}
					} catch (Cast.NumberConversionException e) {
						throw new Handler.XMLParseException(RB.getString(this, "ArrayHandler.InvalidSize",
								new Object[] { attributeValue }));
					}
				} else if ("TYPE".equalsIgnoreCase(attributeLocalName)) {
					componentType = reader.getAttributeValue(i).trim();
				} else if ("IDREF".equalsIgnoreCase(attributeLocalName)) {
					idRef = reader.getAttributeValue(i).trim();
				} else if ("ID".equalsIgnoreCase(attributeLocalName)) {
					id = reader.getAttributeValue(i).trim();
				}
			}

			// Either SIZE or IDREF is required; a reference element needs no size.
			if (-1 == size && null == idRef) {
				throw new Handler.XMLParseException(RB.getString(this, "ArrayHandler.NameIsMandatory"));
			}

			Class componentClass = null;
			// With no TYPE, the elements are held in an Object[].
			if (null == componentType) {
				componentClass = java.lang.Object.class;
			} else {
				// TYPE is read as a dotted component name and turned into a .cfc path: "a.b.Item"
				// becomes "a/b/Item.cfc", then "/a/b/Item.cfc" after the loop.
				String path = componentType.replace('.', '/') + ".cfc";
				StringBuilder sb = new StringBuilder();
				String[] tokens = path.split("/", -1);
				for (int i = 0; i < tokens.length; i++)
				{
					// A segment that starts with an underscore loses it when the next character
					// cannot start a Java identifier: "_1x" becomes "1x", while "_ab" stays as it
					// is.
					if (tokens[i].length() > 1 && tokens[i].startsWith("_") && !Character.isJavaIdentifierStart(tokens[i].charAt(1)))
					{
						tokens[i] = tokens[i].substring(1);
					}
					sb.append("/");
					sb.append(tokens[i]);
				}
				path = sb.toString();

				try {
					// The component class is taken from a new instance made by the REST class
					// loader. Any failure, including a missing component, becomes a parse error
					// that names the path.
					componentClass = RestSkeletonClassLoader.newInstance(path, FusionContext.getCurrent().pageContext).getClass();
				} catch (Throwable e) {
					throw new Handler.XMLParseException(RB.getString(this, "ArrayHandler.InvalidComponentType",
							new Object[] { path }), e);
				}
			}

			if (null == idRef) {
				try {
					// The array is typed to the component class, so Array.set below throws
					// IllegalArgumentException for a value of another type.
					returnObject = Array.newInstance(componentClass, size);
				} catch (NegativeArraySizeException e) {
				}

				// The array is registered under its ID before its items are read, so an item with
				// an IDREF to this array resolves to it.
				reader.addDeSerializedObject(id, returnObject);
				// Each value handler returns with the reader on the ITEM end element, so this
				// next() moves to the following ITEM or to the ARRAY end that stops the loop.
				for (int next = reader.next(); !((XMLStreamConstants.END_ELEMENT == next) && ("ARRAY"
						.equalsIgnoreCase(reader.getLocalName()))); next = reader.next()) {
					localName = reader.getLocalName();

					if (!"ITEM".equalsIgnoreCase(localName)) {
						throw new Handler.XMLParseException(RB.getString(this, "ArrayHandler.ExpectedItem",
								new Object[] { localName }));
					}

					// A value of -1 marks INDEX as absent.
					int index = -1;
					String type = null;

					attributeCount = reader.getAttributeCount();
					for (int i = 0; i < attributeCount; i++) {
						String attributeLocalName = reader.getAttributeLocalName(i);
						if ("INDEX".equalsIgnoreCase(attributeLocalName)) {
							String indexString = reader.getAttributeValue(i).trim();

							try {
								// A valid INDEX is 1 to SIZE: with SIZE 3, INDEX 3 fills slot 2
								// and INDEX 4 is rejected.
								index = Cast._int(indexString);
								if (index < 1) {
									throw new Handler.XMLParseException(RB.getString(
											this, "ArrayHandler.NegativeIndex", new Object[] {
													indexString }));
								}

								if (index > size) {
									throw new Handler.XMLParseException(
											RB.getString(this, "ArrayHandler.IndexGreaterThanSize",
													new Object[] { indexString, Integer.valueOf(size) }));
								}
							} catch (Cast.NumberConversionException e) {
								throw new Handler.XMLParseException(RB.getString(this,
										"ArrayHandler.InvalidIndex", new Object[] { indexString }));
							}

						} else if ("TYPE".equalsIgnoreCase(attributeLocalName)) {
							type = reader.getAttributeValue(i);
						} else {
							// Unknown ITEM attributes are only logged; parsing continues.
							CFLogs.SERVER_LOG.warn(RB.getString(this,
									"Handler.InvalidAttribute", new Object[] { attributeLocalName }));
						}
					}

					if (-1 == index) {
						throw new Handler.XMLParseException(RB.getString(this, "ArrayHandler.IndexIsMandatory"));
					}

					if ((null == type) || (type.trim().length() == 0)) {
						throw new Handler.XMLParseException(RB.getString(this, "ArrayHandler.TypeIsMandatory"));
					}

					Handler handler = this.registry.getDeserializer(type);

					// Steps from the ITEM start onto its content, where every handler expects to
					// begin.
					reader.next();
					Object deserialized = handler.deserialize(reader);
					// A repeated INDEX overwrites the earlier value, and slots never named stay
					// null.
					Array.set(returnObject, index - 1, deserialized);
				}
			} else {
				// A reference returns the object registered earlier under that ID; no new array is
				// built.
				returnObject = reader.getReferencedObject(idRef);
				// For an empty reference element this lands on its end element, so the next()
				// below leaves both branches past the array.
				reader.next();
			}

			reader.next();
		} catch (XMLStreamException e) {
			throw new Handler.XMLParseException(RB.getString(this, "Handler.GeneralMessage"), e);
		}
		return returnObject;
	}
}
