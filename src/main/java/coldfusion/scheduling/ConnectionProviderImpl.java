/*
 * Hands Quartz JDBC connections from the datasource named by CronServiceImpl.dsname; each call
 * opens a new connection and keeps only the latest one, which shutdown closes.
 */
package coldfusion.scheduling;

import coldfusion.server.ServiceFactory;

import java.sql.Connection;
import java.sql.SQLException;

import org.quartz.utils.ConnectionProvider;

public class ConnectionProviderImpl implements ConnectionProvider{

	protected Connection con = null;

	public Connection getConnection() throws SQLException {
		con = ServiceFactory.getDataSourceService().getDatasource(CronServiceImpl.dsname).getConnection();
		return con;
	}

	public void shutdown() throws SQLException {
		if(null != con)
			con.close();
	}
}
