/*
 * Checks that DynamicClassLoader, given a folder to load from, defines a class found there itself.
 * It does so even when its parent could load the same class, giving a distinct Class object.
 */
package coldfusion.runtime.dotnet;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DynamicClassLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadsAClassFromAFolderOnItsPath() throws Exception {
        // The test's own class file is copied into the temporary folder, at its package path, so
        // the loader has a real class to find there.
        String entry = getClass().getName().replace('.', '/') + ".class";
        File copy = new File(folder.getRoot(), entry);
        copy.getParentFile().mkdirs();
        InputStream in = getClass().getClassLoader().getResourceAsStream(entry);
        Files.copy(in, copy.toPath());
        in.close();

        DynamicClassLoader loader = new DynamicClassLoader(getClass().getClassLoader());
        loader.addToClasspath(folder.getRoot());
        Class loaded = loader.loadClass(getClass().getName());
        // The class comes from the added folder rather than from the parent, so it is a second
        // class with the same name.
        assertSame(loader, loaded.getClassLoader());
        assertNotSame(getClass(), loaded);
    }
}
