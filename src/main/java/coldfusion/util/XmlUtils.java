/*
 * Creates, parses, edits and writes DOM documents. Parsing takes either a path, resolved through
 * VFSFileFactory, or a File, and ends in one method. That method turns off external entities and
 * external DTD loading, optionally validates, and reads VFS files through a VFS input stream.
 * Element helpers take the owner document from the parent when it is not given. Output goes
 * through the Xerces XMLSerializer to a stream, a file or a string, using by default an indented
 * format with no XML declaration.
 */
package coldfusion.util;

import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFile;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XmlUtils {
    /**
     * Uses the default factory settings, without the entity restrictions that getDocument applies.
     */
    public static Document createNewDocument()
            throws ParserConfigurationException {
        DocumentBuilderFactory factory =
            DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = factory.newDocumentBuilder();
        return docBuilder.newDocument();
    }

    public static Document getDocument(String file)
            throws IOException, SAXException, ParserConfigurationException {
        // VFSFileFactory turns the path into a File, so VFS and plain files share the parsing
        // below.
        return getDocument(VFSFileFactory.getFileObject(file));
    }
    
    public static Document getDocument(
            String file, EntityResolver resolver, boolean validate)
                throws IOException, SAXException, ParserConfigurationException {
        return getDocument(VFSFileFactory.getFileObject(file), resolver, validate);
    }

    public static Document getDocument(File file)
            throws IOException, SAXException, ParserConfigurationException {
        // No resolver and no validation.
        return getDocument(file, null, false);
    }

    public static Document getDocument(
            File file, EntityResolver resolver, boolean validate)
                throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory factory =
            DocumentBuilderFactory.newInstance();
        // With validate true, the parser validates and SAXErrorHandler below makes errors fail the
        // parse.
        factory.setValidating(validate);
        // do not resolve external general or parameter entities, nor load an external DTD
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // If the parser does not support the features above, setFeature throws
        // ParserConfigurationException. Parsing then never starts with external entities enabled.
        DocumentBuilder docBuilder = factory.newDocumentBuilder();
        // Only a non-null resolver replaces the builder's default entity handling.
        if (resolver != null) {
            docBuilder.setEntityResolver(resolver);
        }
        // The handler is installed only when validating; errors and fatal errors then throw
        // SAXParseException out of parse.
        if (validate) {
            docBuilder.setErrorHandler(new SAXErrorHandler());
        }
        // A VFile is read through the VFS input stream, with its path as the system ID for
        // resolving relative references; plain files go to the parser directly.
        if (file instanceof VFile)
            return docBuilder.parse(VFSFileFactory.getInputStream(file), file.getPath());
        return docBuilder.parse(file);
    }

    public static Element addNode(Element parent, String tagName) {
        Document document = parent.getOwnerDocument();
        if (document == null)
            throw new IllegalArgumentException(
                "parent does not belong to any document");
        return addNode(document, parent, tagName);
    }

    /**
     * The new element is appended after any existing children. ownerDoc must be parent's document,
     * or appendChild rejects the element with a DOMException.
     */
    public static Element addNode(
            Document ownerDoc, Element parent, String tagName) {
        Element element = ownerDoc.createElement(tagName);
        parent.appendChild(element);
        return element;
    }

    public static Element addTextNode(Element parent, String tagName, String text) {
        Document document = parent.getOwnerDocument();
        if (document == null)
            throw new IllegalArgumentException(
                "parent does not belong to any document");
        return addTextNode(document, tagName, text, parent);
    }

    /**
     * The argument order differs from addNode: parent comes last.
     */
    public static Element addTextNode(
            Document document, String tagName, String text, Element parent) {
        Element element = document.createElement(tagName);
        element.appendChild(document.createTextNode(text));
        parent.appendChild(element);
        return element;
    }

    /**
     * Replaces only the first child, whatever its type. For <a>x<b/></a>, setText(a, "y") gives
     * <a>y<b/></a>; for <a><b/></a>, the b element itself is replaced.
     */
    public static void setText(Element node, String text) {
        Node newNode = node.getOwnerDocument().createTextNode(text);
        if (node.hasChildNodes()) {
            Node oldNode = node.getFirstChild();
            node.replaceChild(newNode, oldNode);
        }
        else node.appendChild(newNode);
    }

    /**
     * The stream comes from VFSFileFactory, so VFS targets work too; it is closed even if
     * serialization throws.
     */
    public static void saveDocument(Document document, File file)
            throws IOException {
        OutputStream fos = null;
        try {
            fos = VFSFileFactory.getOutputStream(file);
            saveDocument(document, fos);
        }
        finally {
            if (fos != null) fos.close();
        }
    }

    public static void saveDocument(
            Document document, OutputStream os) throws IOException {
        OutputFormat format = createDefaultFormat();
        saveDocument(document, format, os);
    }

    /**
     * Serializes the whole document with the given format and leaves the stream open for the
     * caller.
     */
    public static void saveDocument(Document document,
            OutputFormat format, OutputStream os) throws IOException {
        XMLSerializer serializer = new XMLSerializer(os, format);
        serializer.serialize(document);
    }

    /**
     * Output has no XML declaration, indents nested elements by 4 spaces, keeps empty attributes,
     * and allows lines of up to 1000 characters before wrapping.
     */
    public static OutputFormat createDefaultFormat() {
        OutputFormat format = new OutputFormat();
        format.setOmitXMLDeclaration(true);
        format.setPreserveEmptyAttributes(true);
        format.setLineWidth(1000);
        format.setIndenting(true);
        format.setIndent(4);
        return format;
    }

    /**
     * Only Document and Element nodes are written; any other node type gives an empty string. The
     * namespace flag turns the serializer's namespace handling on or off.
     */
    public static String serialize(
            Node node, OutputFormat format, boolean namespace)
                throws IOException {
        StringWriter sw = new StringWriter();
        XMLSerializer serializer = new XMLSerializer(sw, format);
        serializer.setNamespaces(namespace);
        if (node instanceof Document)
            serializer.serialize((Document)node);
        else if (node instanceof Element)
            serializer.serialize((Element)node);
        return sw.toString();
    }

    /**
     * Used only while validating: errors and fatal errors abort the parse by rethrowing, and
     * warnings are dropped.
     */
    private static class SAXErrorHandler implements ErrorHandler {
        public void error(SAXParseException exception) throws SAXException {
            throw exception;
        }

        public void fatalError(SAXParseException exception) throws SAXException {
            throw exception;
        }

        public void warning(SAXParseException exception) throws SAXException {
            // warnings are ignored
        }
    }
}
