/*
 * Renders chart JSON to PNG or JPG bytes through ZingChartComponent, writes each image into a
 * cache directory under a generated id, and returns an IMG tag that points at a servlet;
 * getGraphData later reads those bytes back by id. start calls load, which deserializes the
 * settings from the config file, and then passes the cache directory to
 * CFFileServlet.cleanupTempCache before marking the service running; stop only changes the status.
 * generateGraph reads the servlet name that load stores, so calling it before the first load
 * throws a NullPointerException. Ids combine a random block with a static counter that all
 * instances share.
 */
package coldfusion.graph;

import coldfusion.server.ConfigMap;
import coldfusion.server.GraphingService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceListener;
import coldfusion.server.ServiceMetaData;
import coldfusion.tagext.io.FileUtils;
import coldfusion.util.CFFileServlet;
import coldfusion.util.RuntimeWrapper;
import coldfusion.util.Utils;

import com.zingchart.ZingChartComponent;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;

public class InteractiveGraphingServiceImpl extends ServiceBase implements GraphingService {

    // 16 = stopped, 4 = running
    private int status = 16;

    /**
     * Passed unchanged to CFFileServlet both when start scans the whole cache directory and when
     * each new chart file is submitted for cleanup.
     */
    private int CHART_CLEANUP_TIME = 5;

    /**
     * getImageSrc places this between the servlet path and the id, for example
     * "/app/chart?graphID=" + "CF" + "/" + "420100000.png". getGraphData drops everything up to
     * the first slash, so the prefix never reaches the file lookup.
     */
    static final String PREFIX_IMAGE_PATH = "CF";
    private File configFile;//file where deserialized config of this service is
    private String graphingPath;//path to the directory where this service is deployed
    private ServletContext constructorServletContext;//passed in the constructor
    private String cachePath;//where charts will be cached
    private int cacheSize;//how many charts to cache
    private int cacheType;//how are charts cached?
    private ConfigMap _settings = null;
    /**
     * Shared by every instance and thread; getID reads and increments it only under the class
     * lock.
     */
    private static long uniqueID = 100000;
    private static Random randomID = new SecureRandom();

    /**
     * Records only the config file and the canonical graphing path. No settings are read and no
     * cache directory exists until load runs.
     */
    public InteractiveGraphingServiceImpl(File configFile, String graphingPath, ServletContext servletContext) {
        this.configFile = configFile;
        this.graphingPath = Utils.getCanonicalPath(graphingPath);
        if(servletContext != null) constructorServletContext = servletContext;
    }

    public byte[] generateBytes(String graphType, int height, int width, String url, String xmlStyle, String graphJSON) throws IOException {
        return generateBytes(graphType, height, width, url, xmlStyle, graphJSON, false);
    }

    /**
     * Width and height go into the attribute map as decimal strings, and the JSON goes in under
     * "data". The rendered Image is cast to BufferedImage and encoded by ImageIO. A graphType
     * other than png or jpg, matched ignoring case, writes nothing, so an empty array is returned.
     * Failures in rendering, casting or encoding surface as GraphingEngineException.
     */
    public byte[] generateBytes(String graphType, int height, int width, String url, String xmlStyle, String graphJSON, boolean isNewCharting) throws IOException {
        HashMap attrs = new HashMap();
        attrs.put("width", String.valueOf(width));
        attrs.put("height", String.valueOf(height));
        try {
            attrs.put("data", graphJSON);
        } catch (Exception iox) {
            throw new GraphingServiceImpl.GraphingEngineException(iox);
        }
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try {
            ZingChartComponent zcc = new ZingChartComponent(attrs);
            Image image = zcc.getImage();
            BufferedImage bim = (BufferedImage)image;
            if (graphType.equalsIgnoreCase("png"))
                ImageIO.write(bim, "png", byteStream);
            else if (graphType.equalsIgnoreCase("jpg"))
                ImageIO.write(bim, "jpg", byteStream);
        } catch (Exception ex) {
            throw new GraphingServiceImpl.GraphingEngineException(ex);
        }
        return byteStream.toByteArray();
    }

    /**
     * The id comes first because it names both the tag's target and the cache file. Rendering
     * happens before the write, so a rendering failure, wrapped in RuntimeWrapper, leaves no file
     * behind.
     */
    public String generateGraph(String graphType, int height, int width, String contextPath, String url, String xmlStyle, String graphJSON, boolean newFormat) {
        // Get the servletPath to access the servlet.
        String servletPath = getServletPathString(contextPath, "?graphID=");

        // Unique id, also used as the name of the cached image file.
        String id = getID(graphType);
        
        // Build up an IMG tag using the servletPath and graphId.
        String imgTag = constructImageTag(servletPath, id);
        byte[] imageBytes = null;
        try {
            imageBytes = generateBytes(graphType, height, width, url, xmlStyle, graphJSON, false);
        } catch (IOException ioex) {
            throw new RuntimeWrapper(ioex);
        }
        // imageBytes is assigned twice, so the anonymous class cannot capture it; this final copy
        // can be captured.
        final byte[] tmpImageBytes = imageBytes;
        // Under a security manager, the write and the cleanup request run with this class's
        // permissions rather than the caller's.
        AccessController.doPrivileged(new PrivilegedAction(){
            @Override
            public Object run(){
                try{
                    String filePath = InteractiveGraphingServiceImpl.this.getCachePath() + File.separator + id;
                    FileUtils.writeFile(filePath, tmpImageBytes, null);
                    CFFileServlet.submitTaskForCleanup(new File(filePath), InteractiveGraphingServiceImpl.this.CHART_CLEANUP_TIME);
                } catch (Throwable throwable) {
                    throw new GraphingServiceImpl.GraphingEngineException(throwable);
                }
                return null;
            }
        });
        return imgTag; 
    }

    public String generateGraph(String graphType, int height, int width, String contextPath, String url, String xmlStyle, String xmlContents) {
        return null;
    }

    public String getCachePath() {
        return this.cachePath;
    }

    public int getCacheSize() {
        return this.cacheSize;
    }

    public int getCacheType() {
        return this.cacheType;
    }

    /**
     * Throws GraphingServiceUnavailableException while the service is stopped. The id is cut after
     * its first slash, and File.getName keeps only its last path element, so
     * "CF/../x/420100000.png" becomes "../x/420100000.png" and then "420100000.png". With no
     * slash, indexOf returns -1 and the whole id is kept.
     */
    public byte[] getGraphData(String graphID, final ServletContext servletContext, boolean useNewCache) throws IOException {
        if (getStatus() == 16) {
            throw new GraphingServiceImpl.GraphingServiceUnavailableException();
        }
        try {
            byte[] data = (byte[])AccessController.doPrivileged(new PrivilegedAction(){
                @Override
                public Object run(){
                    try{
                        int servletIndex = graphID.indexOf("/");
                        // Keep only the file name so the path cannot leave the cache directory
                        String fileName = new File(graphID.substring(servletIndex + 1)).getName();
                        String imagePath = InteractiveGraphingServiceImpl.this.cachePath + File.separator + fileName;
                        return FileUtils.readBinaryFile(imagePath);
                    } catch (Throwable throwable) {
                        throw new GraphingServiceImpl.GraphingEngineException(throwable);
                    }
                }
            });
            return data;
         } catch (Throwable throwable) {
             throw new GraphingServiceImpl.GraphingEngineException(throwable);
        }
    }

    public int getMaxEngines() {
        return 0;
    }

    public Map getSettings() {
        return null;
    }

    public void setUpWatermark() {
        return;
    }

    public void addServiceListener(ServiceListener serviceListener) {
        return ;
    }

    public ServiceMetaData getMetaData() {
        return null;
    }

    public Object getProperty(String s) {
        return null;
    }

    public int getStatus() {
        return this.status;
    }

    public void restart() throws ServiceException {
        stop();
        start();
    }

    public void setProperty(String s, Object o) {
        return;
    }

    /**
     * load must run first because it sets the cache path that the cleanup uses. The status becomes
     * running only after both steps succeed, so an exception leaves the earlier status in place.
     */
    public void start() throws ServiceException {
        load();
        CFFileServlet.cleanupTempCache(new File(getCachePath()), CHART_CLEANUP_TIME);
        status = 4;
    }

    /**
     * The config file holds a Vector whose first element is the settings map. A missing CachePath
     * falls back to graphingPath + separator + "cache". A missing CacheType or CacheSize, a bad
     * directory or an unknown type is printed and rethrown as ServiceException, while fields
     * already set before the failure keep their new values.
     */
    public void load() throws ServiceException {
        try {
            Vector services = (Vector) deserialize(configFile);
            _settings = (ConfigMap) services.elementAt(0);
            String cachePath = (String) _settings.get("CachePath");
            if (cachePath == null) {
                cachePath = graphingPath + File.separator + "cache";
            }
            this.setCachePath(cachePath);
            this.setCacheType(((Number) _settings.get("CacheType")).intValue(), cachePath);
            this.setCacheSize(((Number) _settings.get("CacheSize")).intValue());
        } catch (Exception iox) {
            iox.printStackTrace();
            throw new ServiceException(iox);
        }
    }

    /**
     * The three comma-separated lists line up by position, so CacheType pairs with
     * java.lang.Number and NumberFormatter, and CachePath with java.lang.String and
     * StringFormatter.
     */
    public Map getResourceBundle() {
        if (rb == null) {
            rb = new HashMap();
            rb.put("settings.keys", "CacheType,CacheSize,MaxEngines,ServletName,CachePath");
            rb.put("settings.types", "java.lang.Number,java.lang.Number,java.lang.Number,java.lang.String,java.lang.String");
            rb.put("settings.formats", "coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter");
        }
        return rb;
    }

    /**
     * mkdirs can fail quietly, so the path is checked again afterwards. A path that names an
     * ordinary file throws InvalidCacheDirectoryException and leaves the old cachePath in place.
     */
    private void setCachePath(String cachePath) {
        File cacheDir = new File(cachePath);
        if (!cacheDir.exists()) {
           cacheDir.mkdirs();
        }
        if (!cacheDir.exists() || !cacheDir.isDirectory()) {
            throw new GraphingServiceImpl.InvalidCacheDirectoryException(cachePath);
        }
        this.cachePath = cachePath;
    }

    private void setCacheType(int which, String cachePath) {
        this.cacheType = which;
        switch (this.cacheType) {
            case 0:
            case 1:
                break;
            default:
                throw new GraphingServiceImpl.UnknownCacheTypeException(which);
        }
    }

    private void setCacheSize(int size) {
        this.cacheSize = size;
    }

    private String getServletName() {
        return (String)_settings.get("ServletName");
    }

    public void stop() throws ServiceException {
        status = 16;
    }

    /**
     * Adds a leading slash to a non-empty context path that lacks one, so "app" with the servlet
     * name "/chart" gives "/app/chart?graphID=", while "" adds nothing.
     */
    private String getServletPathString(String contextPath, String graphIdentifier) {
        StringBuffer servletName = new StringBuffer();
        if (contextPath == null) {
            throw new GraphingServiceImpl.NullContextPathException();
        }
        if (!contextPath.equals("") && !contextPath.startsWith("/")) {
            servletName.append("/");
        }
        servletName.append(contextPath);
        servletName.append(getServletName());
        servletName.append(graphIdentifier);
        return servletName.toString();
    }

    /**
     * Dots and slashes become underscores in the id and name attributes, so "420100000.png"
     * becomes "420100000_png", while SRC keeps the raw id.
     */
    private String constructImageTag(String servletName, String graphId) {
        StringBuilder string = new StringBuilder(512);
        String resolvedName = graphId.replace('.', '_').replace('/', '_');

        string.append("<IMG SRC=\"").append(getImageSrc(servletName, graphId)).
        append("\" id=\"").append(resolvedName).
        append("\" name=\"").append(resolvedName).append('"');

        // Finish tag
        string.append("/>\n");
        return string.toString();
    }

    public String getImageSrc(String path, String id) {
        return path + PREFIX_IMAGE_PATH + "/" + id;
    }

    /**
     * The random part, from 0 to 999999999, is multiplied by 10^7, leaving the low seven digits
     * for the counter. With a random value of 42 and a counter of 100000, the id is 420000000 +
     * 100000 = 420100000, and the result is "420100000.png".
     */
    public String getID(String type) {
        long base = (long)randomID.nextInt(1000000000) * 10000000L;
        long graphId;
        // The read and the increment must happen together under the class lock; otherwise two
        // threads could get the same counter value.
        synchronized (InteractiveGraphingServiceImpl.class) {
            graphId = base + uniqueID++;
        }
        StringBuilder s = new StringBuilder(32);
        String id = s.append(graphId).append('.').append(type).toString();
        return id;
    }
}
