package coldfusion.xml.rpc;

/**
 * Helpers for the components published as web services.
 */
public class WebServiceUtil {

    /**
     * The URL path, under the web root, of the component a web service publishes: its dotted
     * name as folders and the .cfc file ("app.svc" gives "app/svc.cfc").
     */
    public static String getCFCPathForEndpoint(String cfcName) {
        return cfcName.replace('.', '/') + ".cfc";
    }
}
