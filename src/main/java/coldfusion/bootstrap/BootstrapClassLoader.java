/*
 * Provides a URL class loader that searches its own URLs before its parent, except for class names
 * matching configured prefixes. It keeps one process-wide instance reachable through static
 * accessors. The constructors take prefix lists from the supplied properties and copy native
 * library directories from the vector. loadClass consults those lists and caches each class it
 * returns, while findLibrary checks an updates directory, then the library directories, then the
 * default places. invoke runs a named class's invoke method with the shared instance installed as
 * the thread's context loader.
 */
package coldfusion.bootstrap;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class BootstrapClassLoader extends URLClassLoader
{    
    /**
     * Written by setInstance and read by instance(), both synchronized on the class; null until a
     * loader is installed.
     */
    private static BootstrapClassLoader    instance;

    Properties          prop = new Properties();

    /**
     * Class-name prefixes loaded parent-first. It is null when no matching property exists, and
     * then every class is tried locally first.
     */
    String              deferToSuper[];

    /**
     * Prefixes that override deferToSuper and send matching names back to local-first loading.
     */
    String              exceptionList[];

    String              Path;

    /**
     * Holds every class returned by loadClass, including ones obtained from the parent, so repeat
     * requests skip delegation. Being concurrent, it can be read before taking the lock.
     */
    Map                 classCache         = new ConcurrentHashMap();

    ClassLoader         parentClassLoader = null;

    /**
     * Null when built by the second constructor, in which case findLibrary goes straight to the
     * library directories.
     */
    String              updatesDirectory = null;

    String              libDirs[] = null;

    public static String PATH_SEP = System.getProperty("path.separator");

    public static String FILE_SEP = System.getProperty("file.separator");

    public BootstrapClassLoader(URL[] classpath, ClassLoader parent, Properties p, String updatesDirectory, Vector libDirectories)
    {
        super(classpath, parent);
        
        init(parent, updatesDirectory, p, libDirectories);
    }

    private void init(ClassLoader parent, String updatesDirectory, Properties p, Vector libDirectories)
    {
        parentClassLoader = parent;
        
        this.updatesDirectory = updatesDirectory;

        prop = p;

        String vmVersion = (String) System.getProperties().get("java.runtime.version");
        
        // With V as the first three characters of java.runtime.version, the lookup tries
        // loadByAppServer_V and falls back to plain loadByAppServer only when that key is absent.
        vmVersion = vmVersion.substring(0,3);
        
        String propValue = prop.getProperty("loadByAppServer_"+vmVersion);
        
        if (propValue == null)
            propValue = prop.getProperty("loadByAppServer");
        
        if (propValue != null)
            deferToSuper = split(propValue, ",");

        // Exception prefixes use the same runtime-specific-then-generic lookup.
        propValue = prop.getProperty("exceptions_"+vmVersion);
        
        if (propValue == null)
            propValue = prop.getProperty("exceptions");
        
        if (propValue != null)
            exceptionList = split(propValue, ",");
        
        // Copied in vector order, which is the order findLibrary searches them.
        if (libDirectories != null) {
            libDirs = new String[libDirectories.size()];
            for (int i=0; i<libDirectories.size(); i++) {
                libDirs[i] = (String)libDirectories.get(i);
            }
        }
    }

    public BootstrapClassLoader(URL[] classpath, ClassLoader parent, Properties p, Vector libDirectories)
    {
        super(classpath, parent);
        
        init(parent, null, p, libDirectories);
    }
    
    /**
     * Tokenizes on any character of sep and trims each token; empty tokens vanish, so "a.b., c.
     * ,," yields ["a.b.", "c."].
     */
    private String[] split(String line, String sep)
    {
        if (sep == null)
            sep = ",";
        
        StringTokenizer st = new StringTokenizer(line, sep, false);
        
        int number = st.countTokens();
        
        ArrayList list = new ArrayList(number);
        
        for (int i = 0; i < number; i++)
        {
            list.add(i, st.nextToken().trim());
        }

        return (String[]) list.toArray(new String[0]);
    }

    /**
     * Returns whether the name starts with any entry of the list.
     */
    private boolean isStrInList(String name, String[] list)
    {
        boolean retValue = false;      
        
        // A null list, from a missing property, matches nothing.
        if (list != null)
        {
            for (int i = 0; i < list.length; i++)
            {
                if (name.startsWith(list[i]))
                {
                    retValue = true;
                    break;
                }
            }
        }
        return retValue;
    }

    public String findLibrary(final String libname) {
        if ((updatesDirectory != null) && (libname != null)) {
            String mappedLibName = System.mapLibraryName(libname);
            final String path = updatesDirectory + FILE_SEP + mappedLibName;
            final File file = new File(path);

            // The existence check runs with this class's own permissions rather than the calling
            // code's when a security manager is present.
            String updateName = (String) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    String absPath = null;
                            
                    if (file.exists())
                        absPath = file.getAbsolutePath();
                    
                    return absPath;
                }
            });

            // A library file in the updates directory takes precedence over every other location.
            if (updateName != null)
                return updateName;
        }
        
        if (libDirs != null)
        {
            String mappedLibName = System.mapLibraryName(libname);
            
            for (int i            = 0; i < libDirs.length; i++)
            {
                String path = libDirs[i];
                
                // A separator is appended only when missing, so the mapped file name joins
                // correctly either way.
                if (path.endsWith(File.separator) == false)
                    path = path + File.separator;
                
                path               = path + mappedLibName;
                final File file    = new File(path);
                
                // The first directory holding the file wins.
                if (file.exists())
                    return file.getAbsolutePath();
            }
        }
        
        // find in the normal places.
        return super.findLibrary(libname);
    }
    
    private boolean delegateToSuper(String name)
    {
        // A name goes parent-first only when it matches a deferral prefix and no exception prefix.
        // With deferral ["x."] and exceptions ["x.y."], "x.z.C" goes to the parent first, while
        // "x.y.C" is tried locally first.
        return isStrInList(name,deferToSuper) && !isStrInList(name,exceptionList);
    }
    
    protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        // Make sure we have not already loaded this class
       Class c = findLoadedClass(name);

       // Already loaded
       if (c != null)
           return c;
       
       // If it's in the cache, return the cached value.
       
       c = (Class) classCache.get(name);

       // The cache is re-read under the lock, so only one thread at a time runs the delegation
       // below.
       if (c == null)
       {
           synchronized (this)
           {
               // just check the cache again in case another thread beat us while we were locked.
               
               c = (Class) classCache.get(name);
               
               // if it's not in the cache, it's not loaded.
               if (c == null)
               {
                   //Neither this class loader nor the parent has loaded. 
                   //check using the hard-coded list of which loader to delegate to first.
                   
                   if (delegateToSuper(name))
                   {
                       // should only be in the parent
                       try
                       {
                           // If the parent lacks the class, this loader's URLs are tried next; a
                           // ClassNotFoundException from findClass propagates out and nothing is
                           // cached.
                           c = parentClassLoader.loadClass(name);
                       }
                       catch (ClassNotFoundException cnfe)
                       {
                           c = findClass(name);
                       }
                   }
                   else
                   {
                       // check this class loader first.
                       try
                       {
                           // The parent is asked only after findClass fails, and failure of both
                           // ends in the ClassNotFoundException below.
                           c = findClass(name);
                       }
                       catch (ClassNotFoundException e)
                       {
                           try
                           {
                               c = parentClassLoader.loadClass(name);
                               }
                               catch (ClassNotFoundException ex2)
                               {
                                   c = null;
                               }
                       }
                   }
                   
                   if (c == null)
                       throw new ClassNotFoundException(name);
               }
               classCache.put(name, c);
           }
       }

       // Applies to cached and freshly found classes; classes returned by findLoadedClass leave
       // earlier without resolution.
       if (resolve)
           resolveClass(c);

       return c;
   }

   public synchronized static BootstrapClassLoader instance()
   {
       return instance;
   }

   public synchronized static void setInstance(BootstrapClassLoader cl)
   {
       instance = cl;
   }

   public static Object invoke(String clsName) throws Exception
   {
       return invoke(clsName, new Class[0], new Object[0]);
  }

   public static Object invoke(String clsName, Class[] clsArr, Object[] objArr)
           throws Exception
   {
       Object retObj = null;
       // The caller's context loader is saved and restored in finally, even when loading or the
       // call throws.
       ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
       ClassLoader cl = instance();
       try
       {
           // With no shared instance, the existing context loader is used unchanged.
           if (cl != null)
               Thread.currentThread().setContextClassLoader(cl);

           // Loads and initializes the class through the context loader. It then needs a public
           // no-argument constructor and a public method named invoke whose parameter types match
           // clsArr exactly.
           Class cls = Class.forName(clsName, true, Thread.currentThread()
                   .getContextClassLoader());
           Object obj = cls.newInstance();

           Method method = cls.getMethod("invoke", clsArr);
           // An exception thrown inside the target method arrives wrapped in
           // InvocationTargetException.
           retObj = method.invoke(obj, objArr);

       }
       finally
       {
           Thread.currentThread().setContextClassLoader(oldCl);
       }
       return retObj;
   }

   /*
    * Looks in this loader's own URLs first and defers to the parent when the resource is not found there.
    */
    public URL getResource(String name) {
        URL url = findResource(name);
        if (url == null) {
            url = getParent().getResource(name);
        }
        return url;
    }
}
