/*
 * Reads the settings file, turns each entry into a DataSourceDef and serves those definitions by
 * name. start runs load, which deserializes the file, builds a fresh map and then puts it in place
 * of the old one. getDatasource and getDatasources read that map, so until load has run every
 * lookup finds nothing. Other members touch no shared state.
 */
package coldfusion.sql;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.server.ConfigMap;
import coldfusion.server.DataSourceService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.util.RB;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * The data-source service. Its settings file (a ConfigMap) holds a ConfigMap per data source name,
 * with "driver" (the JDBC driver class), "url", "username" and "password". Each data source is a
 * DataSourceDef. Running queries and the query cache are not served yet: those members throw
 * UnsupportedOperationException.
 */
public class DataSourceServiceImpl extends ServiceBase implements DataSourceService {

    private final File configFile;
    /**
     * Empty until the first load; each load replaces it as a whole rather than adding to it, so a
     * name dropped from the file disappears on reload.
     */
    private Map datasources = new HashMap();

    /**
     * The file is only remembered here; nothing is read until start or load runs.
     */
    public DataSourceServiceImpl(File configFile) {
        this.configFile = configFile;
    }

    public void start() throws ServiceException {
        load();
    }

    public void load() {
        Map loaded = new HashMap();
        // The file must hold a ConfigMap, and each value in it must be a Map, or the casts below
        // throw ClassCastException.
        ConfigMap settings = (ConfigMap) deserialize(configFile);
        for (Iterator it = settings.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            Map ds = (Map) e.getValue();
            // A missing key leaves that field of the DataSourceDef null; nothing is checked until
            // a connection is opened through it. Names are kept exactly as written, so
            // "cfdocexamples" and "CFDOCEXAMPLES" are two entries.
            loaded.put(e.getKey(), new DataSourceDef((String) ds.get("driver"), (String) ds.get("url"),
                    (String) ds.get("username"), (String) ds.get("password")));
        }
        // The swap comes last, so if deserializing or a cast fails partway, the previous data
        // sources stay in use.
        datasources = loaded;
    }

    /** The data sources by name: each a DataSourceDef. */
    public Map getDatasources() {
        // This returns the map itself, not a copy, so a caller's changes affect later lookups
        // until the next load.
        return datasources;
    }

    public DataSource getDatasource(String name) throws SQLException {
        // The lookup is an exact, case-sensitive key match on the HashMap.
        DataSource ds = (DataSource) datasources.get(name);
        // The message comes from the resource bundle under that key, with the missing name filled
        // in.
        if (ds == null)
            throw new SQLException(RB.getString(this, "DataSourceServiceImpl.UndefinedDataSource", name));
        return ds;
    }

    /**
     * This returns the exception instead of throwing it, so each member can write "throw
     * unsupported()" and needs no return value after it.
     */
    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException();
    }

    /**
     * Each executeQuery and executeCall overload throws at once, whatever form the data source
     * comes in, and never uses the connection, so the caller still owns it and must close it.
     */
    public Table executeQuery(Connection connection, String sql, ParameterList paramList, Integer timeoutInt, Integer maxRows,
            Integer maxRowsPerGroup, int[] resultTypes, int CFQueryReturns, int cached, boolean clearCache, boolean clearList,
            boolean SQLCLDebugging, Struct attributeStruct) {
        throw unsupported();
    }

    public Table executeQuery(Connection connection, String sql, ParameterList params, Integer maxrows, Integer timeout,
            Integer fetchsize, int[] resultspattern, String jndiname, Struct flags) {
        throw unsupported();
    }

    public Table executeQuery(Connection connection, String sql, ParameterList params, Integer maxrows, Integer timeout,
            Integer fetchsize, int[] resultspattern, DataSourceDef def, Struct flags) {
        throw unsupported();
    }

    public Table executeQuery(Connection connection, String sql, ParameterList params, Integer maxrows, Integer timeout,
            Integer fetchsize, int[] resultspattern, Object ds, Struct flags) {
        throw unsupported();
    }

    public Table executeCall(Connection connection, String sql, ParameterList params, int[] columnTypes, Integer maxrows,
            Integer timeout, int[] resultSetTypes, int CFQueryReturns, int cached, boolean clearCache, boolean clearList,
            Struct flags) {
        throw unsupported();
    }

    public Table executeCall(Connection connection, String sql, ParameterList params, int[] columnTypes, Integer maxrows,
            Integer timeout, int[] resultSetTypes, String name, Struct flags) {
        throw unsupported();
    }

    public Table executeCall(Connection connection, String sql, ParameterList params, int[] columnTypes, Integer maxrows,
            Integer timeout, int[] resultSetTypes, DataSourceDef ds, Struct flags) {
        throw unsupported();
    }

    public Table executeCall(Connection connection, String sql, ParameterList params, int[] columnTypes, Integer maxrows,
            Integer timeout, int[] resultSetTypes, Object ds, Struct flags) {
        throw unsupported();
    }

    public Map getDrivers() {
        throw unsupported();
    }

    public List getNames() {
        throw unsupported();
    }

    public Map getDefaults() {
        throw unsupported();
    }

    public Number getMaxQueryCount() {
        throw unsupported();
    }

    public void setMaxQueryCount(Number maxQueryCount) {
        throw unsupported();
    }

    public String encryptPassword(String pass) {
        throw unsupported();
    }

    public boolean verifyDatasource(String dataSource) {
        throw unsupported();
    }

    public String getDbdir() {
        throw unsupported();
    }

    public Object getCachedQuery(QueryDetails qd, String poolid) {
        throw unsupported();
    }

    public void setCachedQuery(QueryDetails qd, CachedQuery cq, Long now, boolean bShared, String poolid, String dbdir) {
        throw unsupported();
    }

    public void removeCachedQuery(QueryDetails qd, String poolid, String dbdir) {
        throw unsupported();
    }

    public void removeCachedQuery(String ds, String sql, Array params, String dbdir) {
        throw unsupported();
    }

    public void purgeQueryCache() {
        throw unsupported();
    }

    public List getCachedQueries() {
        throw unsupported();
    }

    public boolean disableConnection(String ds) {
        throw unsupported();
    }

    public boolean isJadoZoomLoaded() {
        throw unsupported();
    }

    public void removeDatasource(String ds) {
        throw unsupported();
    }

    public Map reEncryptPasswordForMigration(Map t, String nicPass, String oldPass, int cconfig, int version) {
        throw unsupported();
    }

    /**
     * This throws rather than checking the map. getDatasources().containsKey(name), or catching
     * getDatasource's SQLException, gives that answer.
     */
    public boolean datasourceExists(String ds) {
        throw unsupported();
    }

    public Map getSMDatasources() {
        throw unsupported();
    }
}
