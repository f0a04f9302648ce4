/*
 * Starts a test server whose web.xml is rewritten to map /rds to the bootstrap servlet, with
 * rdsapp.Echo named as the servlet class it wraps. It then posts form bodies and compares the text
 * answers while the RDS settings of the security service change. The server is started once for
 * the class and stopped after it. The settings are switched on one at a time. Each answer is
 * checked against the previous step, so the order of the steps in the test matters.
 */
package coldfusion.rds;

import static org.junit.Assert.assertEquals;

import coldfusion.TestServer;
import coldfusion.featurerouter.handler.standard.StandardSecurityManager;
import coldfusion.server.ServiceFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rdsapp.Echo;

public class RdsServletTest {

    private static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        Path webXml = server.getWebapp().resolve("WEB-INF/web.xml");
        String echo = "<servlet><servlet-name>Echo</servlet-name><servlet-class>coldfusion.bootstrap.BootstrapServlet</servlet-class>"
                + "<init-param><param-name>servlet.class</param-name><param-value>" + Echo.class.getName() + "</param-value></init-param></servlet>"
                + "<servlet-mapping><servlet-name>Echo</servlet-name><url-pattern>/rds</url-pattern></servlet-mapping></web-app>";
        // The mapping text ends with the closing web-app tag it replaces, so the file stays well
        // formed. This must run before server.start(), which reads web.xml.
        Files.write(webXml, new String(Files.readAllBytes(webXml), "UTF-8").replace("</web-app>", echo).getBytes("UTF-8"));
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static String post(String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) server.url("/rds").openConnection();
        // Setting doOutput makes HttpURLConnection send the request as a POST with the form as its
        // body.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            for (int b; (b = in.read()) != -1;)
                body.write(b);
        }
        // Carriage returns are removed so that expected answers can be written with bare \n line
        // ends.
        return body.toString("UTF-8").replace("\r", "");
    }

    @Test
    public void commandsRunOnlyWhenRdsIsOnAndTheCredentialsPass() throws Exception {
        String denied = "-100\nRDS access denied.\n0\n";
        StandardSecurityManager security = (StandardSecurityManager) ServiceFactory.getSecurityService();
        security.setRdsPassword("rds-pw");
        // RDS itself is not enabled yet, so even the correct RDS password is refused.
        assertEquals(denied, post("password=rds-pw"));

        security.setRdsEnabled(true);
        security.setRdsSecurityEnabled(true);
        security.setUseSingleRdsPassword(true);
        assertEquals(denied, post("username=ann&password=wrong"));
        // In single-password mode any user name passes with the RDS password, and the answer shows
        // "-" in place of a user.
        assertEquals("0\n\nOK -\n", post("username=ann&password=rds-pw"));

        security.setUseSingleRdsPassword(false);
        security.setAuthorizedUser("ann", "pw", "Ann", false, true, false, null, null, null, null);
        // In per-user mode the user's own password passes and the answer names the user, while the
        // single RDS password is now refused.
        assertEquals("0\n\nOK ann\n", post("username=ann&password=pw"));
        assertEquals(denied, post("username=ann&password=rds-pw"));
    }
}
