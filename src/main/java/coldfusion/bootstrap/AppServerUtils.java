/*
 * Classifies the running servlet container from its server-info string into one of eleven integer
 * codes and, for some kinds, parses a major version number. determineAppServerType writes two
 * static fields that getAppServerType, getAppServerTypeName and getAppServerVersion then read.
 * Until it runs, those getters return code 0 and version -1. ClassloaderHelper uses the lowercase
 * name from the parallel array to choose a per-server properties file.
 */
package coldfusion.bootstrap;

public class AppServerUtils
{
    public static final int DEFAULT = 0;
    public static final int JRUN = 1;
    public static final int WEBSPHERE = 2;
    public static final int WEBLOGIC = 3;
    public static final int SUNONE = 4;
    public static final int TOMCAT = 5;
    public static final int IPLANET = 6;
    public static final int WEBSPHERE4 = 7; 
    public static final int INTERSTAGE = 8;
    public static final int ORACLEAS = 9;
    public static final int JBOSS = 10;

    /**
     * Shared by every caller in the JVM, and each determineAppServerType call overwrites it.
     */
    private static int appServerType = DEFAULT;
    /**
     * Stays -1 until a branch sets it. Branches that parse nothing leave the value from any
     * earlier call in place.
     */
    private static int version = -1;

    /**
     * Entries follow the order of the codes 0 to 10, so a code indexes its own name.
     */
    private static final String[] AppServerTypeNames =
    {"default", "jrun", "websphere", "weblogic", "sunone", "tomcat", "iws6", "websphere4","interstage", "oracle", "jboss"};
    
    private static void setAppServerType(int type)
    {
        appServerType = type;
    }

    public static int getAppServerType()
    {
        return appServerType;
    }

    public static String getAppServerTypeName()
    {
        return AppServerTypeNames[appServerType];
    }

    public static void determineAppServerType(String serverinfo)
    {
        // The substring tests run in this fixed order and the first hit wins. A null argument
        // throws NullPointerException here.
        if(serverinfo.indexOf("Sun ONE") != -1)
        {
            setAppServerType(SUNONE);
        }
        else if(serverinfo.indexOf("WebLogic") != -1)
        {
            setAppServerType(WEBLOGIC);
            // Parses the text between index 16, the end of the fixed prefix, and the first '.', so
            // digits 12 followed by '.' give version 12.
            String v = serverinfo.substring("WebLogic Server ".length(), serverinfo.indexOf('.'));
            
            try
            {
                // A non-numeric slice leaves version unchanged.
                version = Integer.parseInt(v);
            }
            catch(NumberFormatException e)
            {
            }
        }
        else if(serverinfo.indexOf("WebSphere Application Server/4.") != -1)
        {
            // This more specific test must stay ahead of the general test below, which also
            // matches these strings and would give them the general code instead.
            setAppServerType(WEBSPHERE4);
            version = 4;
        }
        else if(serverinfo.indexOf("WebSphere") != -1)
        {
            setAppServerType(WEBSPHERE);
            // Parses everything after the first '/' up to the next '.': a string ending "/12.3.4"
            // gives 12, one ending "/7" gives 7, and a remainder like "7 (x)" fails and keeps the
            // old version. Requiring i > 0 skips a '/' at index 0.
            int i = serverinfo.indexOf('/');
            
            if(i > 0)
            {
                try
                {
                    String v = serverinfo.substring(i+1);
                    int j = v.indexOf('.');
                    
                    if(j != -1)
                    {
                        v = v.substring(0, j);
                    }
                    
                    version = Integer.parseInt(v);
                }
                catch(NumberFormatException e)
                {
                }
            }
        }
        else if(serverinfo.indexOf("JRun") != -1)
        {
            setAppServerType(JRUN);
            version = 4;
        }
        else if(serverinfo.indexOf("iPlanet-WebServer-Enterprise/6.0") != -1)
        {
            setAppServerType(IPLANET);
            version = 6;
        }
        else if(serverinfo.indexOf("Tomcat") != -1)
        {
            setAppServerType(TOMCAT);
            
            // Same slash-then-dot parsing as the earlier branch.
            int i = serverinfo.indexOf('/');
            
            if(i > 0)
            {
                try
                {
                    String v = serverinfo.substring(i + 1);
                    int j = v.indexOf('.');
                    
                    if(j != -1)
                    {
                        v = v.substring(0, j);
                    }
                    
                    version = Integer.parseInt(v);
                }
                catch(NumberFormatException e)
                {
                }
            }
        }
        else if(serverinfo.indexOf("JBoss") != -1)
        {
            setAppServerType(JBOSS);
            
            // Same slash-then-dot parsing again.
            int i = serverinfo.indexOf('/');
            
            if(i > 0)
            {
                try
                {
                    String v = serverinfo.substring(i + 1);
                    int j = v.indexOf('.');
                    
                    if(j != -1)
                    {
                        v = v.substring(0, j);
                    }
                    
                    version = Integer.parseInt(v);
                }
                catch(NumberFormatException e)
                {
                }
            }
        }
        else if(serverinfo.indexOf("INTERSTAGE") != -1)
        {
            setAppServerType(INTERSTAGE);
        }
        else if(serverinfo.indexOf("Oracle") != -1)
        {
            setAppServerType(ORACLEAS);
        }
        else
        {
            // Unrecognised strings get code 0, whose name is "default"; version is not reset.
            setAppServerType(DEFAULT);
        }
    }

    public static int getAppServerVersion()
    {
        return version;
    }
}
