package coldfusion.vfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.TestRequest;
import coldfusion.TestServer;
import coldfusion.filter.FusionContext;
import coldfusion.util.IOUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class VFSFileFactoryTest {

    private static TestServer server;

    /** The server allows 4096 MB of ram files to an application. */
    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        Path runtime = server.getWebapp().resolve("WEB-INF/server/runtime.xml");
        String settings = new String(Files.readAllBytes(runtime), "UTF-8");
        // runtime.xml is edited before start so that the server reads the raised limits.
        // String.replace leaves the text unchanged when a value isn't found, so a different
        // settings file would give no error, only the old limits.
        Files.write(runtime, settings.replace("<int>100</int>", "<int>100000</int>").replace("<int>20</int>", "<int>4096</int>").getBytes("UTF-8"));
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static boolean exists(String path) {
        return VFSFileFactory.exists(VFSFileFactory.getFileObject(path));
    }

    @Test
    public void ramFilesBelongToTheirApplication() throws Exception {
        TestRequest demo = new TestRequest();
        demo.application(server, "demo");
        OutputStream out = VFSFileFactory.getOutputStream("ram:///note.txt");
        out.write("hi".getBytes("UTF-8"));
        out.close();
        InputStream in = VFSFileFactory.getInputStream("ram:///note.txt");
        assertEquals("hi", new String(IOUtils.toByteArray(in), "UTF-8"));
        in.close();

        // Making "other" the current application hides the file that demo wrote.
        new TestRequest().application(server, "other");
        assertFalse(exists("ram:///note.txt"));

        // Demo's request context is made current again before demo's ram files are cleaned.
        FusionContext.setCurrent(demo.context);
        VFSFileSystemOptionFactory.cleanRAMFileSystem("demo");
        assertFalse(exists("ram:///note.txt"));

        // noram turns its in-memory file system off, so even getting the file object has to throw.
        new TestRequest().application(server, "noram");
        try {
            VFSFileFactory.getFileObject("ram:///note.txt");
            fail();
        } catch (VFSApplicationException expected) {
        }
    }

    @Test
    public void ramSizesAreCountedInFullAndGivenBackAtCleanUp() throws Exception {
        // The total is read first, so the final check compares against whatever earlier tests left
        // and not against zero.
        int before = VFSFileSystemOptionFactory.getTotalAppRamSize();
        new TestRequest().application(server, "bigram");
        OutputStream out = VFSFileFactory.getOutputStream("ram:///big.txt");
        out.write("2048 MB fit".getBytes("UTF-8"));
        out.close();
        assertTrue(exists("ram:///big.txt"));
        VFSFileSystemOptionFactory.cleanRAMFileSystem("bigram");

        new TestRequest().application(server, "noram");
        // Asking for options on a ram path under noram and then cleaning noram must leave the
        // total where it started.
        VFSFileSystemOptionFactory.getFileSystemOptions("ram:///note.txt");
        VFSFileSystemOptionFactory.cleanRAMFileSystem("noram");
        assertEquals(before, VFSFileSystemOptionFactory.getTotalAppRamSize());
    }
}
