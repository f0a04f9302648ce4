/*
 * Checks two parts of the bootstrap: which jars in an updates directory are used and in what
 * order, and the class path taken from the coldfusion.classPath system property when web.xml has
 * no cf.class.path context parameter.
 */
package coldfusion.bootstrap;

import static org.junit.Assert.assertEquals;

import coldfusion.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ClassloaderHelperTest {

    @Test
    public void updatesGiveHotfixesThenHighestCumulativeThenOtherJars() throws Exception {
        File dir = Files.createTempDirectory("updates").toFile();
        // The expected list shows the hotfix first, then only the higher of the two cumulative
        // jars (chf8010012 over chf8010003), then x.jar; hf700ab.jar and notes.txt are left out.
        for (String name : new String[] {"x.jar", "chf8010003.jar", "hf80100001.jar", "chf8010012.jar", "hf700ab.jar", "notes.txt"})
            new File(dir, name).createNewFile();

        List<String> names = new ArrayList<String>();
        for (Object file : ClassloaderHelper.getFilesInUpdates(dir))
            names.add(((File) file).getName());
        assertEquals(Arrays.asList("hf80100001.jar", "chf8010012.jar", "x.jar"), names);
        // The path list follows the same order, so index 1 is the cumulative jar, given as an
        // absolute path.
        assertEquals(new File(dir, "chf8010012.jar").getAbsolutePath(), ClassloaderHelper.getFilePathsInUpdates(dir).get(1));
    }

    @Test
    public void standAloneClassPathNeedsNoClassPathParameter() throws Exception {
        File dir = Files.createTempDirectory("classes").toFile();
        TestServer server = new TestServer();
        Path webXml = server.getWebapp().resolve("WEB-INF/web.xml");
        String xml = new String(Files.readAllBytes(webXml), "UTF-8");
        // (?s) lets .*? run across lines, and the lazy match removes only the first cf.class.path
        // block; only the copied web.xml is changed, before the server starts.
        Files.write(webXml, xml.replaceFirst("(?s)<context-param>\\s*<param-name>cf.class.path</param-name>.*?</context-param>", "").getBytes("UTF-8"));
        System.setProperty("coldfusion.classPath", dir.getPath());
        try {
            server.start();
            assertEquals(Arrays.asList(dir.toURI().toURL()), Arrays.asList(BootstrapClassLoader.instance().getURLs()));
        } finally {
            // Cleared in finally so later tests in the same JVM never see the property.
            System.clearProperty("coldfusion.classPath");
            server.stop();
        }
    }
}
