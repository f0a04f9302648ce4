/*
 * Writes component instances as a COMPONENT element holding the dotted component NAME and one
 * PROPERTY child per stored non-function property. An instance already recorded is written as an
 * IDREF. Reading creates a new instance of the named component through the REST class loader and
 * registers it under its ID. Each PROPERTY value, decoded by the handler for its TYPE, is then put
 * into the instance's property table. The reader must start on the COMPONENT start element and
 * ends just past its end element.
 */
package coldfusion.runtime.xml;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.rest.classloader.RestSkeletonClassLoader;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.util.FastHashtable;
import coldfusion.util.RB;
import coldfusion.xml.rpc.CFComponentSkeleton;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

public class CFComponentHandler extends AbstractHandler {
	public CFComponentHandler(Registry registry) {
		super(registry);
	}

	public boolean canSerialize(Object obj) {
		// Matching is by assignability, so any subclass of the skeleton is handled here.
		return CFComponentSkeleton.class.isAssignableFrom(obj.getClass());
	}

	public void serialize(XMLGenerator generator, Object obj) throws SerializationException {
		generator.addStartElement("COMPONENT");
		Integer idRef = generator.getIDRef(obj);

		if (null == idRef) {
			// The component is recorded before its properties are written, so a property pointing
			// back to it is written as an IDREF.
			int generatedId = generator.addSerializedObject(obj);
			generator.addAttribute("ID", String.valueOf(generatedId));
			TemplateProxy cfc = ((CFComponentSkeleton) obj).__getTemplateProxy();
			// NAME is the dotted name that deserialize turns back into a .cfc path.
			generator.addAttribute("NAME", cfc.getCfcFullyQualifiedName());

			// Properties come out in HashMap iteration order, which is unspecified, so readers
			// must not rely on their order.
			Map<String, Object> map = getCFCData((CFComponentSkeleton) obj);
			for (String key : map.keySet()) {
				generator.addStartElement("PROPERTY");
				generator.addAttribute("NAME", key);
				Object value = map.get(key);
				Handler serializer = this.registry.getSerializer(value);
				generator.addAttribute("TYPE", serializer.getType());
				serializer.serialize(generator, value);
				generator.addEndElement();
			}
		} else {
			generator.addAttribute("IDREF", String.valueOf(idRef));
		}

		generator.addEndElement();
	}

	/**
	 * Copies the property table without function values, with keys cast to strings. A table
	 * holding name->"x" and getName->a UDFMethod gives {name="x"}.
	 */
	private Map<String, Object> getCFCData(CFComponentSkeleton obj) {
		Map<String, Object> map = new HashMap<String, Object>();

		FastHashtable __getProps = obj.__getProps();
		for (Object keyObj : __getProps.keySet()) {
			Object value = __getProps.get(keyObj);
			if (!(value instanceof UDFMethod)) {
				map.put(Cast._String(keyObj), value);
			}
		}

		return map;
	}

	public String getType() {
		return "COMPONENT";
	}

	public boolean canDeSerialize(String type) {
		return ("COMPONENT".equalsIgnoreCase(type.trim()));
	}

	public Object deserialize(XMLReader reader) throws Handler.XMLParseException {
		CFComponentSkeleton returnObj = null;

		try {

			int eventType = reader.getEventType();
			if ((XMLStreamConstants.START_ELEMENT != eventType) || (!reader.getLocalName().equalsIgnoreCase("COMPONENT"))) {
				throw new Handler.XMLParseException(RB.getString(this, "CFComponentHandler.InvalidStartElement",
						new Object[] { reader.getLocalName() }));
			}

			String componentName = null;
			String localName = null;
			String idRef = null;
			String id = null;

			for (int i = 0, attributeCount = reader.getAttributeCount(); i < attributeCount; i++) {
				String attributeLocalName = reader.getAttributeLocalName(i);
				if ("NAME".equalsIgnoreCase(attributeLocalName)) {
					// NAME is kept untrimmed, unlike ID and IDREF.
					componentName = reader.getAttributeValue(i);
				} else if ("IDREF".equalsIgnoreCase(attributeLocalName)) {
					idRef = reader.getAttributeValue(i).trim();
				} else if ("ID".equalsIgnoreCase(attributeLocalName)) {
					id = reader.getAttributeValue(i).trim();
				} else {
					CFLogs.SERVER_LOG.warn(RB.getString(this,
							"Handler.InvalidAttribute", new Object[] { attributeLocalName }));
				}
			}

			// NAME is required only when there is no IDREF.
			if (null == idRef) {
				if (null == componentName) {
					throw new Handler.XMLParseException(RB.getString(this,
							"CFComponentHandler.NameIsMandatory"));
				}
				// "app.model.User" becomes "/app/model/User.cfc"; unlike the array TYPE, no
				// underscore handling is applied.
				String path = '/' + componentName.replace('.', '/') + ".cfc";

				NeoPageContext pageContext = FusionContext.getCurrent().pageContext;

				// The REST output directory attribute is read here and set back to the same value
				// before the class loader runs.
				String outputdir = (String) pageContext.getServletContext().getAttribute(
						"coldfusion.rest.servlet.CFRestServlet.outputdir");
				try {
					FusionContext.getCurrent().pageContext.getServletContext()
					.setAttribute("coldfusion.rest.servlet.CFRestServlet.outputdir", outputdir);
					// Any failure while creating the instance becomes a parse error whose message
					// carries the element's local name.
					returnObj = RestSkeletonClassLoader.newInstance(path, pageContext);
				} catch (Throwable e) {
					throw new Handler.XMLParseException(RB.getString(this,
							"CFComponentHandler.CouldNotFindComponent", new Object[] {
									reader.getLocalName() }), e);
				}

				// The instance is registered under its ID before its properties are read, so a
				// property with an IDREF to this component resolves to it.
				reader.addDeSerializedObject(id, returnObj);
				// Each value handler returns on the PROPERTY end element, so this next() reaches
				// the following PROPERTY or the COMPONENT end.
				for (int next = reader.next(); !((XMLStreamConstants.END_ELEMENT == next) && ("COMPONENT"
						.equalsIgnoreCase(reader.getLocalName()))); next = reader.next()) {
					localName = reader.getLocalName();

					if (!"PROPERTY".equalsIgnoreCase(localName)) {
						throw new Handler.XMLParseException(RB.getString(this,
								"CFComponentHandler.ExpectedProperty", new Object[] { localName }));
					}

					String propertyName = null;
					String type = null;

					for (int i = 0, attributeCount = reader.getAttributeCount(); i < attributeCount; i++) {
						String attributeLocalName = reader.getAttributeLocalName(i);
						if ("NAME".equalsIgnoreCase(attributeLocalName)) {
							propertyName = reader.getAttributeValue(i);
						} else if ("TYPE".equalsIgnoreCase(attributeLocalName)) {
							type = reader.getAttributeValue(i);
						} else {
							CFLogs.SERVER_LOG.warn(RB.getString(this,
									"Handler.InvalidAttribute", new Object[] { attributeLocalName }));
						}
					}

					// Both the property NAME and its TYPE must be present and non-blank.
					if ((null == propertyName) || (propertyName.trim().length() == 0)) {
						throw new Handler.XMLParseException(RB.getString(this,
								"CFComponentHandler.NameIsMandatoryForProperty"));
					}

					if ((null == type) || (type.trim().length() == 0)) {
						throw new Handler.XMLParseException(RB.getString(this,
								"CFComponentHandler.TypeIsMandatoryForProperty"));
					}

					Handler handler = this.registry.getDeserializer(type);

					// Steps from the PROPERTY start onto the value content.
					reader.next();
					Object value = handler.deserialize(reader);

					// Values go straight into the instance's property table under the NAME as
					// written.
					returnObj.__getProps().put(propertyName, value);
				}
			} else {
				Object referencedObject = reader.getReferencedObject(idRef);
				// The IDREF target must be a component; otherwise the error names the registry
				// type of what was found, such as "ARRAY".
				if (!(referencedObject instanceof CFComponentSkeleton)) {
					throw new Handler.XMLParseException(RB.getString(this,
							"CFComponentHandler.InvalidReferencedObject", new Object[] { this.registry
									.getSerializer(referencedObject).getType() }));
				}
				returnObj = (CFComponentSkeleton) referencedObject;
				// Moves off the empty reference element onto its end, so the next() below leaves
				// both branches past the component.
				reader.next();
			}

			reader.next();
		} catch (XMLStreamException e) {
			throw new Handler.XMLParseException(RB.getString(this, "Handler.GeneralMessage"), e);
		}
		return returnObj;
	}
}
