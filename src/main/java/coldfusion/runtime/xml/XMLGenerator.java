package coldfusion.runtime.xml;

/**
 * Writes the XML of serialized values for the handlers. A start tag stays open for attributes until
 * text, a child or its end tag follows. It also numbers the objects written, so that a later
 * occurrence of one is written as a reference to its ID.
 */
public interface XMLGenerator {

    void addStartElement(String name);

    void addAttribute(String name, String value);

    /** Ends the element last started. */
    void addEndElement();

    /** Text, escaped; empty text writes nothing. */
    void addText(String text);

    /** Raw XML, such as a DOM subtree, written as it is. */
    void addChildElement(String xml);

    /** The ID given to the object when it was written, or null when it was not written yet. */
    Integer getIDRef(Object obj);

    /** Records the object as written and gives its ID. */
    int addSerializedObject(Object obj);

    String getXML();
}
