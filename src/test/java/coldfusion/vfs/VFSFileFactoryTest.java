package coldfusion.vfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import coldfusion.TestRequest;
import coldfusion.TestServer;
import coldfusion.filter.FusionContext;
import coldfusion.util.IOUtils;

import java.io.InputStream;
import java.io.OutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class VFSFileFactoryTest {

    private static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.started();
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

        new TestRequest().application(server, "other");
        assertFalse(exists("ram:///note.txt"));

        FusionContext.setCurrent(demo.context);
        VFSFileSystemOptionFactory.cleanRAMFileSystem("demo");
        assertFalse(exists("ram:///note.txt"));

        new TestRequest().application(server, "noram");
        try {
            VFSFileFactory.getFileObject("ram:///note.txt");
            fail();
        } catch (VFSApplicationException expected) {
        }
    }
}
