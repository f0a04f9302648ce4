package coldfusion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import coldfusion.TestRequest;
import coldfusion.TestServer;
import coldfusion.runtime.CgiScope;
import coldfusion.server.ServiceFactory;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class SecurityTest {

    private static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.started();
    }

    @Test
    public void esapiEncodesDecodesAndValidates() {
        assertEquals("&lt;b&gt;x&amp;y&lt;&#x2f;b&gt;", ESAPIUtils.encodeForHTML("<b>x&y</b>", false));
        assertEquals("a\\x27b\\x22c", ESAPIUtils.encodeForJavaScript("a'b\"c", false));
        assertEquals("a+b%26c", ESAPIUtils.encodeForURL("a b&c", false));
        assertEquals("hello", ESAPIUtils.decodeFromBase64("aGVsbG8="));
        assertEquals("<script>", ESAPIUtils.canonicalize("%253Cscript%253E", false, false));
        assertEquals("ok_id-1", ESAPIUtils.getValidateInput("ok_id-1", ESAPIUtils.CFCONTAINER_ID_TYPE, 50));
        try {
            ESAPIUtils.getValidateInput("id\"><script>", ESAPIUtils.CFCONTAINER_ID_TYPE, 50);
            fail();
        } catch (ESAPIUtils.ValidationUtilException e) {
        }
    }

    @Test
    public void crossSiteProtectionNeutralisesScriptInStringsAndCgi() throws Exception {
        assertEquals("&lt;script>x()</script>", ServiceFactory.getSecurityService().crossSiteProtectString("<script>x()</script>"));
        TestRequest request = new TestRequest();
        request.request.put("getQueryString", "a=<IFRAME src=x>");
        assertEquals("a=<IFRAME src=x>", new CgiScope().get("QUERY_STRING"));
        request.context.setScriptProtect(Arrays.asList("CGI"));
        assertEquals("a=&lt;IFRAME src=x>", new CgiScope().get("QUERY_STRING"));
    }
}
