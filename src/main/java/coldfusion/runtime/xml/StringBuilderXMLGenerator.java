package coldfusion.runtime.xml;

import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * XMLGenerator into a StringBuilder. Objects are numbered by identity, so equal but distinct maps
 * are written apart and a map that holds itself is numbered before its hash code is needed.
 */
public class StringBuilderXMLGenerator implements XMLGenerator {

    private final StringBuilder xml = new StringBuilder();
    private final LinkedList<String> open = new LinkedList<String>();
    private final Map<Object, Integer> ids = new IdentityHashMap<Object, Integer>();
    /** whether the last start tag still waits for its '>' */
    private boolean inTag;

    public void addStartElement(String name) {
        closeTag();
        xml.append('<').append(name);
        open.push(name);
        inTag = true;
    }

    public void addAttribute(String name, String value) {
        xml.append(' ').append(name).append("=\"").append(escape(value)).append('"');
    }

    public void addEndElement() {
        String name = open.pop();
        if (inTag)
            xml.append("/>");
        else
            xml.append("</").append(name).append('>');
        inTag = false;
    }

    public void addText(String text) {
        if (text.length() > 0) {
            closeTag();
            xml.append(escape(text));
        }
    }

    public void addChildElement(String childXml) {
        closeTag();
        xml.append(childXml);
    }

    public Integer getIDRef(Object obj) {
        return ids.get(obj);
    }

    public int addSerializedObject(Object obj) {
        int id = ids.size() + 1;
        ids.put(obj, id);
        return id;
    }

    public String getXML() {
        return xml.toString();
    }

    private void closeTag() {
        if (inTag)
            xml.append('>');
        inTag = false;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
