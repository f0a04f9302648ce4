/*
 * Loads classes and resources from an ordered list of directories and .jar/.zip files added at run
 * time. Each lookup walks that list in insertion order. Directories are read through File paths.
 * Archives are read through JarFile objects that are opened without verification and cached per
 * file in jarMap, which all the lookup methods share. loadClass picks parent-first or own-first
 * order from the constructor flag. release closes the cached jars and drops the list, so it
 * belongs after all loading is done.
 */
package coldfusion.runtime.dotnet;

import coldfusion.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * This class loader is capable of loading classes from an ArrayList of classpath files.
 *
 */
public class DynamicClassLoader extends ClassLoader
{
    //classpath
    private List classpath;
    /**
     * When true, loadClass asks the parent first; when false, this loader's own classpath is
     * searched first.
     */
    private boolean delegateToParent;
    private ClassLoader parentClassLoader;
    /**
     * Opened JarFile per classpath File, filled lazily by the lookup methods and emptied by
     * release.
     */
    private Map jarMap;
    
    public DynamicClassLoader(ClassLoader parent)
    {
        // Own-first loading by default.
        this(parent, false);
    }
    
    public DynamicClassLoader(ClassLoader parent, boolean delegateToParent)
    {
        super(parent);
        this.parentClassLoader = parent;
        this.classpath = new ArrayList();
        this.delegateToParent = delegateToParent;
        this.jarMap = new HashMap();
    }

    /**
     * This adds a file path to the ArrayList used to search for classes/resources.
     * If the file is a jar/zip, then read the class/resource from the jar/zip.
     * If the file is a directory, then read the class/resource from the directory.
     * 
     * @param file <code>File</code>.
     */
    public void addToClasspath(File file)
    {
        // A file that does not exist when added is dropped silently and never rechecked; an
        // existing file added twice appears twice in the list.
        if (file.exists())
        {
            classpath.add(file);
        }
    }   

    /**
     * The lookup runs inside doPrivileged, so file and jar reads are checked against this class's
     * permissions rather than the caller's.
     */
    protected Class findClass(final String name) throws ClassNotFoundException
    {
        try
        {
            return (Class)AccessController.doPrivileged
            (
                new PrivilegedExceptionAction()
                {
                    public Object run() throws ClassNotFoundException
                    {
                        // Maps a class name to an entry path, e.g. a.b.Foo becomes a/b/Foo.class.
                        String path = name.replace('.', '/').concat(".class");
                        InputStream in = null;
                        try
                        {
                            in = getInputStream(path);
                            if (in != null)
                            {
                                byte[] bytes = IOUtils.toByteArray(in);
                                if (bytes !=null )
                                {
                                    return defineClass(name, bytes, 0, bytes.length);        
                                }
                            }
                            // Reached when no classpath entry holds the path, or when the read
                            // gave no byte array.
                            throw new ClassNotFoundException(name);
                        }
                        catch(IOException e)
                        {
                            throw new ClassNotFoundException(name, e);
                        }  
                        finally
                        {
                            // The stream is closed whether or not defining succeeded; a failure on
                            // close is ignored.
                            if (in != null)
                            {
                                try
                                {
                                    in.close();
                                }
                                catch (IOException e)
                                {
                                }
                            }
                        }
                    }   
                }   
            );  
        }   
        catch (PrivilegedActionException pae)
        {
            // run declares only ClassNotFoundException, and PrivilegedActionException wraps only
            // checked exceptions, so this cast holds.
            throw (ClassNotFoundException)pae.getException();
        }
    }
    
    // Read the class file from the classpath
    private InputStream getInputStream(String name) throws IOException
    {
        // The first match in classpath order wins, so an earlier entry shadows the same path in a
        // later one; returns null when nothing matches.
        for(int i = 0; i < classpath.size(); i++)
        {
            File file = (File)classpath.get(i);
            if (file.isDirectory())
            {
                File clazzFile = new File(file, name);
                if (clazzFile.exists())
                {
                    return new FileInputStream(clazzFile);
                }
            }
            else
            {
                String filename = file.getName().toLowerCase();
                // The extension test ignores case; files that are neither directories nor
                // .jar/.zip are skipped.
                if (filename.endsWith(".jar") || filename.endsWith(".zip"))
                {
                    JarFile jarFile = (JarFile) jarMap.get(file);
                    if (jarFile == null)
                    {
                        // A jar that cannot be opened is skipped and not cached, so the open is
                        // tried again on the next lookup.
                        try
                        {
                            // create as unverified
                            jarFile = new JarFile(file, false);
                        }
                        catch (IOException e)
                        {
                            continue;
                        }
                        // Cached so later lookups reuse the open JarFile; it stays open until
                        // release.
                        jarMap.put(file, jarFile);
                    }
                    JarEntry jarEntry = jarFile.getJarEntry(name);
                    if (jarEntry != null)
                    {
                        return jarFile.getInputStream(jarEntry);
                    }
                }
            }
        }
        return null;
    }
 
     /**
      * Uses the same search order as getInputStream but returns a URL for the first match.
      * Failures to build a URL or to open a jar skip that entry silently.
      */
     protected URL findResource(String name)
    {
        for(int i = 0; i < classpath.size(); i++)
        {
            File file = (File)classpath.get(i);
            if (file.isDirectory())
            {
                File clazzFile = new File(file, name);
                try
                {
                    if (clazzFile.exists())
                    {
                        return clazzFile.toURL();
                    }
                }
                catch (MalformedURLException e)
                { 
                }
            }
            else
            {
                String filename = file.getName().toLowerCase();
                if (filename.endsWith(".jar") || filename.endsWith(".zip"))
                {
                    try
                    {
                        JarFile jarFile = (JarFile) jarMap.get(file);
                        if (jarFile == null)
                        {
                            jarFile = new JarFile(file, false);
                            jarMap.put(file, jarFile);
                        }
                        JarEntry jarEntry = jarFile.getJarEntry(name);
                        if (jarEntry != null)
                        {
                            // Builds a jar: URL over the archive's file URL, e.g.
                            // jar:file:/lib/x.jar!/ resolved against a/b.txt gives
                            // jar:file:/lib/x.jar!/a/b.txt.
                            URL jarUrl = new URL("jar", null, file.toURL().toString() + "!/");
                            return new URL(jarUrl, name);
                        }
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Collects every match across all classpath entries, in classpath order, instead of stopping
     * at the first. The list is complete before the enumeration is returned.
     */
    protected Enumeration findResources(String name) throws IOException
    {
        final List urlList = new ArrayList();
        for (int i = 0; i < classpath.size(); i++)
        {
            File file = (File) classpath.get(i);
            if (file.isDirectory())
            {
                File clazzFile = new File(file, name);
                try
                {
                    if (clazzFile.exists())
                    {
                        urlList.add(clazzFile.toURL());
                    }
                }
                catch (MalformedURLException e)
                {
                }
            }
            else
            {
                String filename = file.getName().toLowerCase();
                if (filename.endsWith(".jar") || filename.endsWith(".zip"))
                {
                    try
                    {
                        JarFile jarFile = (JarFile) jarMap.get(file);
                        if (jarFile == null)
                        {
                            jarFile = new JarFile(file, false);
                            jarMap.put(file, jarFile);
                        }
                        JarEntry jarEntry = jarFile.getJarEntry(name);
                        if (jarEntry != null)
                        {
                            URL jarUrl = new URL("jar", null, file.toURL().toString() + "!/");
                            urlList.add(new URL(jarUrl, name));
                        }
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
        }
        // Walks the collected list; nextElement past the end throws IllegalStateException.
        return new Enumeration()
        {
            int count = 0;
            public boolean hasMoreElements()
            {
                return count < urlList.size();
            }
            public Object nextElement()
            {
                if (count < urlList.size())
                {
                    return urlList.get(count++);
                }
                throw new IllegalStateException();
            }
        };

    }

    /**
     * Load the <code>Class</code> with the specified name.
     * @param name       The name of the class.
     * @return           <code>Class</code> with the specified name.
     * @throws java.lang.ClassNotFoundException
     */
    public Class loadClass(String name) throws ClassNotFoundException
    {
        // Resolves by default, unlike ClassLoader.loadClass(String).
        return loadClass(name, true);
    }

    /**
     * Load the <code>Class</code> with the specified name.
     * @param name       The name of the class.
     * @param resolve    If <code>true</code>, resolve the class.
     * @return           <code>Class</code> with the specified name.
     * @throws java.lang.ClassNotFoundException
     */
    protected synchronized Class loadClass(String name, boolean resolve)
            throws ClassNotFoundException
    {
        // The method is synchronized on this loader, so one lookup finishes before another starts.
        // A class already defined here is returned without searching, which avoids defining the
        // same name twice.
        Class clazz = findLoadedClass(name);
        if (clazz != null)
            return clazz;

        // Parent-first: a ClassNotFoundException from the parent falls back to findClass, whose
        // own exception propagates if it also fails.
        if (delegateToParent)
        {
            try 
            {
                clazz = parentClassLoader.loadClass(name);
            }
            catch (ClassNotFoundException e)
            {
                clazz = findClass(name);
            }
        }
        else
        {
            // Own-first: classpath entries can replace classes the parent also has; the parent is
            // tried only when findClass throws.
            try 
            {
                clazz = findClass(name);
            }
            catch (ClassNotFoundException e)
            {
                clazz = parentClassLoader.loadClass(name);
            }
        }

        if (clazz == null)
            throw new ClassNotFoundException(name);

        if (resolve)
            resolveClass(clazz);
        return clazz;
    }

    /**
     * Get the current ArrayList used for loading classes/resources.
     * @return <code>ArrayList</code>.
     */
    public List getClassPath()
    {
        // Returns the live list rather than a copy, so files added through it are searched too; it
        // is null after release.
        return classpath;
    }

     /**
     * Close all jar files in the cache and clear the jarMap.
     */
    public void release()
    {
        // Load and resource calls must not follow release, because every lookup walks classpath.
        classpath = null;
        
        Collection jarFiles = jarMap.values();
        Iterator iterator = jarFiles.iterator();
        
        // Each jar is closed and removed; a failure on close is ignored so the remaining jars
        // still get closed.
        while( iterator.hasNext())
        {
            JarFile jarFile = (JarFile)iterator.next();
            try
            {
                jarFile.close();
            }
            catch (IOException e)
            {
            }
            iterator.remove();
        }
        jarMap.clear();
    }
}
