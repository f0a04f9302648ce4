/*
 * Declares the service contract for running SQL queries and stored-procedure calls on a
 * caller-supplied JDBC Connection, with results returned as a Table. It also covers looking up,
 * verifying and removing named data sources, and reading, storing and purging cached query
 * results. The query and call methods each come in overloads that differ in how the data source is
 * identified: by a String, a DataSourceDef, or an untyped Object. Cached entries are looked up by
 * QueryDetails plus a pool id, or removed by data source name, SQL and parameter Array.
 */
package coldfusion.server;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.sql.CachedQuery;
import coldfusion.sql.DataSourceDef;
import coldfusion.sql.ParameterList;
import coldfusion.sql.QueryDetails;
import coldfusion.sql.Table;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public interface DataSourceService extends Service
{
		/**
		 * This overload takes cache and result-handling flags as separate arguments instead of a
		 * data source identity. Every executeQuery and executeCall overload declares SQLException
		 * for driver failures.
		 */
		public Table executeQuery(Connection connection, String sql, ParameterList paramList, 
				 Integer timeoutInt, Integer maxRows, Integer maxRowsPerGroup, int[] resultTypes, int CFQueryReturns, 
				 int cached, boolean clearCache, boolean clearList, boolean SQLCLDebugging, Struct attributeStruct) 
				 throws SQLException;
		
		/**
		 * The timeout and row-limit Integers come in the opposite order from the first overload
		 * (maxrows before timeout). Callers switching between overloads must reorder those two
		 * arguments.
		 */
		public Table executeQuery(Connection connection,  String sql, ParameterList params,Integer maxrows, Integer timeout,
				   Integer fetchsize, int[] resultspattern, String jndiname, Struct flags)
						   throws SQLException;
			
			
			public Table  executeQuery( Connection connection,  String sql, ParameterList params, Integer maxrows, Integer timeout,
			Integer fetchsize, int[] resultspattern, DataSourceDef def, Struct flags)
			throws SQLException;
			
			public Table  executeQuery( Connection connection,  String sql, ParameterList params, Integer maxrows, Integer timeout,
					Integer fetchsize, int[] resultspattern, Object ds, Struct flags)
					throws SQLException;

			
			public Table  executeCall( Connection connection,  String sql, ParameterList params, int[] columnTypes,Integer maxrows, Integer timeout,
					 int[] resultSetTypes, int CFQueryReturns, int cached , boolean clearCache, boolean clearList, Struct flags)
					throws SQLException;
			
			
			public Table  executeCall( Connection connection,  String sql, ParameterList params,int[] columnTypes, Integer maxrows, Integer timeout,
					 int[] resultSetTypes, String name, Struct flags)
					throws SQLException;
			
			public Table  executeCall( Connection connection,  String sql, ParameterList params, int[] columnTypes,Integer maxrows, Integer timeout,
					 int[] resultSetTypes, DataSourceDef ds, Struct flags)
					throws SQLException;
			
			public Table  executeCall( Connection connection,  String sql, ParameterList params, int[] columnTypes,Integer maxrows, Integer timeout,
					 int[] resultSetTypes, Object ds, Struct flags)
					throws SQLException;
			
			public Map getDatasources();
			
			public Map getDrivers(); 

			public List getNames();
	
			public Map getDefaults();

			public Number getMaxQueryCount();

			public void setMaxQueryCount(Number maxQueryCount);

			public String encryptPassword(String pass);

			public boolean verifyDatasource(String dataSource) throws SQLException;

			public DataSource getDatasource(String name) throws SQLException;

			public String getDbdir();

			
			/**
			 * Returns Object rather than CachedQuery, so callers must cast. The pool id scopes the
			 * lookup alongside the query details.
			 */
			public Object getCachedQuery(QueryDetails qd, String poolid);
			
			public void setCachedQuery(QueryDetails qd, CachedQuery cq, Long now, boolean bShared, String poolid, String dbdir);
			
			public void removeCachedQuery(QueryDetails qd, String poolid, String dbdir);

			/**
			 * Identifies the entry by data source name, SQL text and parameter Array instead of a
			 * QueryDetails and pool id.
			 */
			public void removeCachedQuery(String ds, String sql, Array params, String dbdir);

			public void purgeQueryCache();

			public List getCachedQueries();
			
			public boolean disableConnection(String ds);

			public boolean isJadoZoomLoaded();

			public void removeDatasource(String ds) throws SQLException;

			public Map reEncryptPasswordForMigration(@SuppressWarnings("rawtypes") Map t, String nicPass, String oldPass,
					int cconfig, int version) throws Exception;

			public boolean datasourceExists(String ds);
			
			public Map getSMDatasources();
}
