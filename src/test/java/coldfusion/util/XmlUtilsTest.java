package coldfusion.util;

import static org.junit.Assert.assertEquals;

import coldfusion.TestRequest;
import coldfusion.TestServer;
import coldfusion.vfs.VFSFileFactory;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class XmlUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsAddsToAndSavesADocument() throws Exception {
        File file = folder.newFile("settings.xml");
        Files.write(file.toPath(), "<settings><a/></settings>".getBytes("UTF-8"));
        // The document is read by path string here and by File further down, so the round trip
        // goes through both getDocument overloads.
        Document document = XmlUtils.getDocument(file.getPath());
        XmlUtils.addTextNode(document.getDocumentElement(), "b", "text");
        XmlUtils.saveDocument(document, file);

        document = XmlUtils.getDocument(file);
        assertEquals(1, document.getElementsByTagName("a").getLength());
        assertEquals("text", document.getElementsByTagName("b").item(0).getTextContent());
    }

    @Test
    public void readsADocumentWithoutLoadingTheExternalDtdItNames() throws Exception {
        File file = folder.newFile("named.xml");
        // No settings.dtd is created beside the file, so the document's one element can be counted
        // only if parsing goes ahead without fetching the named DTD.
        Files.write(file.toPath(), "<!DOCTYPE settings SYSTEM \"settings.dtd\"><settings><a/></settings>".getBytes("UTF-8"));
        assertEquals(1, XmlUtils.getDocument(file).getElementsByTagName("a").getLength());
    }

    @Test
    public void readsADocumentFromARamFile() throws Exception {
        TestServer server = TestServer.started();
        new TestRequest().application(server, "demo");
        OutputStream out = VFSFileFactory.getOutputStream("ram:///doc.xml");
        out.write("<doc><a/></doc>".getBytes("UTF-8"));
        out.close();
        assertEquals(1, XmlUtils.getDocument("ram:///doc.xml").getElementsByTagName("a").getLength());
        server.stop();
    }
}
