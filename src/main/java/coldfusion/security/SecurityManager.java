package coldfusion.security;

import coldfusion.server.ConfigMap;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The security service. Its settings file (a ConfigMap) holds "crossSiteScriptPatterns": a
 * ConfigMap of regular expression -> replacement that crossSiteProtectString applies, without
 * regard to case.
 */
public class SecurityManager extends ServiceBase implements SecurityService {

    private final File configFile;
    private HashMap<Pattern, String> crossSiteScriptPatterns = new HashMap<Pattern, String>();

    public SecurityManager(File configFile) {
        this.configFile = configFile;
    }

    public void start() throws ServiceException {
        load();
    }

    public void load() throws ServiceException {
        ConfigMap settings = (ConfigMap) deserialize(configFile);
        setCrossSiteScriptPatterns((ConfigMap) settings.get("crossSiteScriptPatterns"));
    }

    public void setCrossSiteScriptPatterns(ConfigMap patterns) {
        HashMap<Pattern, String> compiled = new HashMap<Pattern, String>();
        for (Iterator it = patterns.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            compiled.put(Pattern.compile((String) e.getKey(), Pattern.CASE_INSENSITIVE), (String) e.getValue());
        }
        crossSiteScriptPatterns = compiled;
    }

    public String crossSiteProtectString(String s) {
        if (s == null)
            return null;
        for (Map.Entry<Pattern, String> e : crossSiteScriptPatterns.entrySet())
            s = e.getKey().matcher(s).replaceAll(e.getValue());
        return s;
    }
}
