/*
 * Checks the data source service in two ways. The first test writes datasource.xml with two
 * in-memory H2 databases under different users and starts a server. It then checks that each named
 * data source connects to its own database as its own user, and that an unknown name raises
 * SQLException naming it. The second test checks that QueryDetails, used as a cache key, treats
 * SQL that differs only in whitespace as the same query, and different parameter values as
 * different queries.
 */
package coldfusion.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.TestServer;
import coldfusion.server.ConfigMap;
import coldfusion.server.DataSourceService;
import coldfusion.server.ServiceFactory;

import java.beans.XMLEncoder;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class DataSourceServiceTest {

    @Test
    public void configuredDataSourcesRunQueries() throws Exception {
        TestServer server = new TestServer();
        ConfigMap config = new ConfigMap();
        config.put("first", dataSource("jdbc:h2:mem:first", "ann"));
        config.put("second", dataSource("jdbc:h2:mem:second", "bob"));
        // The configuration must exist before start(), which is when the service reads it.
        try (XMLEncoder encoder = new XMLEncoder(new FileOutputStream(server.getWebapp().resolve("WEB-INF/server/datasource.xml").toFile()))) {
            encoder.writeObject(config);
        }
        server.start();
        try {
            DataSourceService service = ServiceFactory.getDataSourceService();
            assertEquals(new HashSet(Arrays.asList("first", "second")), service.getDatasources().keySet());
            for (String name : new String[] { "first", "second" }) {
                try (Connection c = service.getDatasource(name).getConnection()) {
                    // H2's DATABASE() and CURRENT_USER() report names in upper case, hence the
                    // upper-cased expectations below.
                    ResultSet rs = c.createStatement().executeQuery("SELECT DATABASE(), CURRENT_USER()");
                    assertTrue(rs.next());
                    assertEquals(name.toUpperCase(), rs.getString(1));
                    assertEquals(name.equals("first") ? "ANN" : "BOB", rs.getString(2));
                }
            }
            try {
                service.getDatasource("third");
                fail();
            } catch (SQLException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("third"));
            }
        } finally {
            // Stopping in finally releases the server even when an assertion fails.
            server.stop();
        }
    }

    private static ConfigMap dataSource(String url, String user) {
        ConfigMap ds = new ConfigMap();
        ds.put("driver", "org.h2.Driver");
        ds.put("url", url);
        ds.put("username", user);
        // Both data sources use the same password; only the user differs between them.
        ds.put("password", "secret");
        return ds;
    }

    @Test
    public void queryDetailsAsCacheKey() {
        QueryDetails query = new QueryDetails("ds", "SELECT *\n  FROM t WHERE a = ?", "q", null, null, params(1), null);
        // The SQL differs from the first query only in whitespace (newline and spaces against
        // tab), so it must give an equal key, hash and cache id.
        QueryDetails sameQuery = new QueryDetails("ds", "SELECT * FROM t\tWHERE a = ?", "q", null, null, params(1), null);
        QueryDetails otherParams = new QueryDetails("ds", "SELECT * FROM t WHERE a = ?", "q", null, null, params(2), null);
        assertEquals(query, sameQuery);
        assertEquals(query.hashCode(), sameQuery.hashCode());
        assertEquals(query.getCacheId(), sameQuery.getCacheId());
        // The same SQL with parameter 2 instead of 1 must be a different key.
        assertFalse(query.equals(otherParams));
    }

    private static ParameterList params(Object value) {
        ParameterList list = new ParameterList();
        list.add(new Parameter(value));
        return list;
    }
}
