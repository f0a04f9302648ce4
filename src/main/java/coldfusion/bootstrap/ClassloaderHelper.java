/*
 * Builds and hands out the shared bootstrap class loader for a servlet application and uses it to
 * create servlets and filters. The single instance must first receive init(ServletContext), which
 * records the context, classifies the server through AppServerUtils and loads that server's
 * properties file. Until then, the servlet, filter and loader methods throw ServletException.
 * getClassLoader returns the BootstrapClassLoader singleton, creating it on first use from
 * comma-separated class and library path lists. Those lists come from system properties or context
 * init parameters. The static updates helpers choose which hotfix jars from an updates directory
 * join the class path, and in what order.
 */
package coldfusion.bootstrap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class ClassloaderHelper {

    /**
     * Compared with three fixed characters of each update file name; files whose characters differ
     * are skipped.
     */
    public static final String thisVersion = "801";
    Properties prop = null;
    ServletContext context = null;
    String classpath = null;
    /**
     * Set inside the lock in init but read without it by isInitialized.
     */
    private boolean initialized = false;
    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static ClassloaderHelper instance = new ClassloaderHelper();

    private ClassloaderHelper() {
    }

    private ServletContext getServletContext() {
        return context;
    }

    /**
     * Initializes the <CODE>ClassLoader</CODE> helper class using the
     * specified context. The context is used to access the classes and
     * libraries for the <CODE>ColdFusion</CODE> application.
     *
     * @param context The context for the <CODE>ColdFusion</CODE> application.
     */
    public void init(ServletContext context) {
        // The unlocked check avoids synchronizing once set up. The locked re-check lets only the
        // first caller's context take effect, so later contexts are ignored.
        if (!isInitialized()) {
            synchronized (this) {
                if (!initialized) {
                    this.context = context;
                    // Runs before the flag is set, so the properties are already loaded by the
                    // time any method passes testInit.
                    setClassloaderConfig();
                    initialized = true;
                }
            }
        }
    }

    /**
     * Returns whether or not this <CODE>ClassloaderHelper</CODE> object has
     * been initialized.
     *
     * @return Whether or not the helper class has been initialized.
     */
    public boolean isInitialized() {
        return initialized;
    }

    /* Outside of this class,
     * all getters/setters and initializing methods test the initialized flag
     * to ensure init has been called
     */
    private void testInit() throws ServletException {
        if (!isInitialized())
            throw new ServletException("ClassloaderHelper not initialized properly. Call ClassloaderHelper.init(ServletContext) before using this class");
    }

    /**
     * Initializes a servlet using the context's class loader.
     *
     * @param servletClass The servlet class to be initialized.
     * @param config       The <CODE>ServletConfig</CODE> object for the servlet.
     * @return Returns the servlet.
     * @throws javax.servlet.ServletException
     */
    public Servlet initServletClass(String servletClass, ServletConfig config)
            throws ServletException {
        testInit();

        try {
            // The thread's context loader is swapped for the bootstrap loader during construction
            // and init, then restored in finally.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            try {
                //the servlet is created and initialized with the bootstrap loader as context class loader
                Thread.currentThread().setContextClassLoader(getClassLoader());

                // Needs a public no-argument constructor, and the class is found by the bootstrap
                // loader's own search order. getClassLoader may build that loader here on first
                // use.
                Servlet serv = (Servlet) getClassLoader().loadClass(servletClass).newInstance();
                serv.init(config);
                return serv;
            }
            finally {
                Thread.currentThread().setContextClassLoader(cl);
            }
        }
        catch (Throwable e) {
            // Any Throwable, including Errors from linking or from init, is printed, logged with
            // the class name and rethrown wrapped in ServletException.
            e.printStackTrace();
            log("failed to load: " + servletClass);
            throw new ServletException(e);
        }
    }

    /**
     * Initializes a Filter using the context's class loader.
     *
     * @param filterClass The filter to be initialized.
     * @param config      The <CODE>FilterConfig</CODE> object for the filter.
     * @return Returns the filter.
     * @throws javax.servlet.ServletException
     */
    public Filter initFilterClass(String filterClass, FilterConfig config)
            throws ServletException {
        testInit();

        try {
            // Mirrors initServletClass for filters, including the context loader swap and restore.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            try {
                //the filter is created and initialized with the bootstrap loader as context class loader
                Thread.currentThread().setContextClassLoader(getClassLoader());

                Filter filt = (Filter) getClassLoader().loadClass(filterClass).newInstance();
                filt.init(config);
                return filt;
            }
            finally {
                Thread.currentThread().setContextClassLoader(cl);
            }

        }
        catch (Throwable e) {
            e.printStackTrace();
            log("failed to load: " + filterClass);
            throw new ServletException(e);
        }
    }

    /**
     * Returns the singleton instance of the <CODE>ClassloaderHelper</CODE>
     * class.
     *
     * @return The <CODE>ClassloaderHelper</CODE> class.
     */
    public static ClassloaderHelper getInstance() {
        return instance;
    }

    private void setClassloaderConfig() {
        // The properties file is read through the loader that loaded this class, not through the
        // bootstrap loader.
        ClassLoader cl = this.getClass().getClassLoader();

        String serverinfo = getServletContext().getServerInfo();

        AppServerUtils.determineAppServerType(serverinfo);

        // The resource name is this name plus ".properties", so an unrecognised server reads
        // default.properties.
        String appServerName = AppServerUtils.getAppServerTypeName();

        // read in the class loading defaults for this app server
        String propFileName = appServerName + ".properties";

        prop = new Properties();

        InputStream propsFileStream = null;
        try {
            // A missing resource yields a null stream, and load then throws a NullPointerException
            // that is caught below. prop stays empty, so the bootstrap loader gets no deferral or
            // exception lists.
            propsFileStream = cl.getResourceAsStream(propFileName);
            prop.load(propsFileStream);
            propsFileStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            log("Properties File Not Found!" + propFileName);
            if (propsFileStream != null) {
                try{
                    //If we're already handling an exception,
                    //ignore close exceptions
                    propsFileStream.close();
                }catch(Throwable t){}
            }
        }
    }

    /**
     * Returns the <CODE>ClassLoader</CODE> object for this helper.
     *
     * @return The <CODE>ClassLoader</CODE> object for this helper.
     */
    public ClassLoader getClassLoader()
            throws ServletException {
        testInit();

        // Once the shared loader exists it is returned without locking; otherwise construction
        // goes through the synchronized method.
        ClassLoader cl = BootstrapClassLoader.instance();

        if (cl != null)
            return cl;
        else
            return _getClassLoader();
    }


    public static String removeQuotes(String directory)
    {
        //directory path may be surrounded by quotation marks, similar to "C:\Program Files\ColdFusion\lib"
        int beg = directory.indexOf("\"");
        // Keeps only the text between the first and last quote, so a quoted path with spaces loses
        // its quotes and a path with no quotes comes back unchanged.
        int end = directory.lastIndexOf("\"");
        if (beg != -1 && end != -1)
            directory = directory.substring(beg+1,end);
        return directory;
    }
    private synchronized ClassLoader _getClassLoader() {
        // Re-checked under the lock so that concurrent first calls build only one loader.
        ClassLoader existingLoader = BootstrapClassLoader.instance();
        if (existingLoader != null)
            return existingLoader;

        String updatesDirectory = null;

        String classpath = getServletContext().getInitParameter("cf.class.path");

        List cpList = new ArrayList();

        // A non-null system class-path property replaces the cf.class.path init parameter
        // entirely.
        String standAloneClassPath = System.getProperty("coldfusion.classPath");

        if (standAloneClassPath != null)	// stand-alone
        {

            StringTokenizer xt = new StringTokenizer(standAloneClassPath, ",");

            while (xt.hasMoreTokens()) {
                String tok = xt.nextToken();

                tok = removeQuotes(tok);

                File sacp = new File(tok);
                // Only a token ending in the literal "/updates" counts as an updates directory.
                // Every such token adds its files, and the last one becomes updatesDirectory for
                // native libraries.
                if (tok.endsWith("/updates")) {
                    updatesDirectory = tok;
                    addUpdatesToClassPath(sacp, cpList);
                } else {
                    addToClassPath(sacp, cpList, tok);
                }
            }
        } else {
            StringTokenizer st = new StringTokenizer(classpath, ",");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                token = removeQuotes(token);

                // Each token is first resolved against the web application root, and the token is
                // used as a plain file path when that does not exist. A failed canonicalization is
                // printed and the file is kept as it was.
                String path = getServletContext().getRealPath(token);
                File file = new File(path);

                if (!file.exists())
                    file = new File(token);

                try
                {
                    file = file.getCanonicalFile();

                } catch (IOException e)	{ e.printStackTrace();}

                if (token.endsWith("/updates")) {
                    updatesDirectory = token;
                    addUpdatesToClassPath(file, cpList);
                } else {
                    addToClassPath(file, cpList, token);
                }
            }
        }

        // Collect the native library paths for the class loader
        String libpath = getServletContext().getInitParameter("cf.lib.path");
        // As with the class path, the system property overrides the init parameter; with neither
        // set, the vector stays empty.
        String standAloneLibPath = System.getProperty("coldfusion.libPath");

        Vector libPaths = new Vector();

        if (standAloneLibPath != null) {
            StringTokenizer xt = new StringTokenizer(standAloneLibPath, ",");
            while (xt.hasMoreTokens()) {
                String tok = xt.nextToken();

                tok = removeQuotes(tok);
                // Stand-alone library entries are used as given, without resolution or
                // canonicalization.
                libPaths.add(tok);
                
            }
        }
        else if (libpath != null) {
            StringTokenizer xt = new StringTokenizer(libpath, ",");
            while (xt.hasMoreTokens()) {
                String token = xt.nextToken();
                token = removeQuotes(token);
                String path = getServletContext().getRealPath(token);
                File file = new File(path);
                if (!file.exists()) {
                    file = new File(token);
                }
                try {
                    path = file.getCanonicalPath();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }

                // If canonicalization fails, the context-resolved path is kept, even when the
                // fallback token file was the one that existed.
                libPaths.add(path);
            }
        }

        // URL order is the loader's search order. Earlier tokens take precedence, and within a
        // directory token its jars come before the directory itself.
        URL classpathURLs[] = new URL[cpList.size()];
            for (int i = 0; i < classpathURLs.length; i++) {
                URL url = (URL)cpList.get(i);
                classpathURLs[i] = url;
            }

        // the libpaths are used by the findLibrary method to find the library location
        BootstrapClassLoader.setInstance(new BootstrapClassLoader(classpathURLs, this.getClass().getClassLoader(), prop, updatesDirectory, libPaths));

        // The new loader's parent is the loader of this class. The instance is published before
        // returning, so later getClassLoader calls skip construction.
        return BootstrapClassLoader.instance();
    }

    public static void addUpdatesToClassPath(File file, List cpList)
    {
        // A null result, when the path is not a directory, adds nothing; files whose URL
        // conversion fails are skipped.
        List fileCpList = getFilesInUpdates(file);

        if (fileCpList != null) {
            Iterator it = fileCpList.iterator();

            while (it.hasNext()) {
                File aFile = (File) it.next();
                URL url = toURL(aFile);
                if (url != null)
                    cpList.add(url);
            }
        }
    }


    /**
     * Selects update files from one directory by lowercase name: every valid hf file, then only
     * the highest-numbered valid chf file, then any other .jar. The returned order becomes their
     * class path precedence.
     */
    public static List getFilesInUpdates(File file) {
        if (file.isDirectory()) {
            ArrayList cpList = new ArrayList();
            File[] files = file.listFiles();

            TreeMap chf = new TreeMap();
            List hf = new ArrayList();

            List extraJars = new ArrayList();
            for (int i = 0; i < files.length; i++) {
                String fn = files[i].getName();
                fn = fn.toLowerCase();
                // A chf name needs more than six characters, the fixed three at indices 3 to 5,
                // and digits from index 6. For "chf801123.jar" the digit scan stops at '.', giving
                // 123. No digit at index 6 makes parseInt fail, and digits running to the end make
                // charAt throw; both cases are caught and the file ignored.
                if (fn.startsWith("chf")) {
                    if (fn.length() <= 6) {
                        System.err.println("Ignoring invalid file in updates directory: " + files[i].getName());                            
                        continue;
                    }
                    try {
                        String version = fn.substring(3, 6);
                        if (!thisVersion.equals(version)) 
                        {
                            System.err.println("Ignoring invalid file in updates directory: " + files[i].getName());
                            continue;
                        }
                        int j = 6;
                        while (Character.isDigit(fn.charAt(j)))
                            j++;
                        String num = fn.substring(6, j);
                        Integer in = new Integer(Integer.parseInt(num));
                        // Keyed by number, so a later file with the same number replaces the
                        // earlier one.
                        chf.put(in, files[i]);
                    }
                    catch (Exception e) {
                        System.err.println("Ignoring invalid file in updates directory: " + files[i].getName());
                    }
                } else if (fn.startsWith("hf")) {
                    // An hf name needs more than ten characters, the fixed three at indices 2 to
                    // 4, and indices 5 to 9 parsing as an integer; "hf80100042.jar" passes with
                    // 42. That number only validates the name and does not rank the file.
                    if (fn.length() <= 10) {
                        System.err.println("Ignoring invalid file in updates directory: " + files[i].getName());         
                        continue;
                    }

                    String version = fn.substring(2, 5);
                    if (!thisVersion.equals(version)) {
                        System.err.println("Ignoring invalid file in updates directory: " + files[i].getName());                            
                        continue;
                    }

                    try {
                        String num = fn.substring(5, 10);
                        Integer.parseInt(num);
                    }
                    catch (NumberFormatException e) {
                        System.err.println("Ignoring invalid file in updates directory: " + files[i].getName());
                        continue;
                    }

                    hf.add(files[i]);
                } else if (fn.endsWith(".jar")) {
                    extraJars.add(files[i]);
                }
            }

            if (hf.size() > 0) {
                cpList.addAll(hf);
            }

            if (chf.size() > 0) {
                // lastKey is the largest number, so for chf files numbered 3 and 12 only 12 is
                // used.
                cpList.add(chf.get(chf.lastKey()));
            }

            if (extraJars.size() > 0) {
                cpList.addAll(extraJars);
            }
            return cpList;
        } else {
            // Returning null leaves the callers nothing to add: addUpdatesToClassPath adds nothing
            // and getFilePathsInUpdates returns an empty list.
            System.err.println(file.getPath() + ": directory does not exist, hotfixes cannot be applied");

        }

        return null;
    }

    // Absolute paths of the files selected by getFilesInUpdates
    public static List getFilePathsInUpdates(File updatesDir)
    {
        List fileCpList = getFilesInUpdates(updatesDir);
        ArrayList filePathsCpList = new ArrayList();

        if (fileCpList != null) {
            Iterator it = fileCpList.iterator();

            while (it.hasNext()) {
                File aFile = (File) it.next();
                filePathsCpList.add(aFile.getAbsolutePath());
            }
        }
        
        return filePathsCpList;
    }
    
    /**
     * Returns null instead of throwing, and callers skip null entries.
     */
    private static URL toURL(File file) {
        try {
            return file.toURL();
        }
        catch (MalformedURLException murl) {
            return null;
        }
    }

    private void addToClassPath(File file, List cpList, String path) {

        // Paths that do not exist are skipped silently. A directory contributes its jar and zip
        // files before itself, so classes in those archives win over loose files in the directory.
        if (file.exists()) {
            if (file.isDirectory()) {
                cpList.addAll(getJarsInDir(file));
            }

            try {
                cpList.add(file.toURL());
            }
            catch (MalformedURLException murl) {
                System.err.println(murl.getMessage() + ": url=" + murl);
            }
        }
    }

    private void log(String msg)
    {
        // Depends on init having stored the context.
        context.log(msg);
    }

    public static List getJarsInDir(File file) {
        List list = new Vector();
        // Only direct children are checked, by a case-sensitive suffix on the full path;
        // subdirectories are not searched.
        File[] libFiles = file.listFiles();
        for (int i = 0; i < libFiles.length; i++) {
            String fileName = libFiles[i].toString();
            if (fileName.endsWith(".jar") || fileName.endsWith(".zip")) {
                URL url = toURL(libFiles[i]);
                if (url != null)
                    list.add(url);
            }
        }
        return list;
    }
}
