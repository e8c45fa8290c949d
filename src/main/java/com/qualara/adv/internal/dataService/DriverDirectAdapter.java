package com.qualara.adv.internal.dataService;

import com.qualara.adv.Copyright;
import com.qualara.adv.dataService.AnalyticDataServiceException;
import com.qualara.data.access.model.JdbcDataSource;
import com.qualara.data.access.model.UserPasswordCredentials;
import com.qualara.data.service.internal.utils.JdbcUtils;
import com.qualara.pev.schema.types.PevDataType;
import com.qualara.scoring.ScoringMessage;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

/**
 * JDBC Adapter that uses a direct database driver to obtain a connection
 * to a database specified by a JdbcDataSource. 
 * 
 */
@Copyright("\r\n\r\nLicensed Materials - Property of Example Corp.\r\n\r\nExample Corp. Products: Collaboration and Deployment Services\r\n\r\n\u00a9 Copyright Example Corp. 2013, 2016\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with Example Corp.\r\n\r\n")
public class DriverDirectAdapter extends JdbcDataAdapter {

	/**
	 * Property key for username.
	 */
	public static final String PROPERTY_USER = "user";

	/**
	 * Property key for password.
	 */
	public static final String PROPERTY_PASSWORD = "password";
	
	/**
	 * JDBC connection data source
	 */
	private final JdbcDataSource m_jdbcDataSource;
	
	/**
	 * JDBC User Password credentials, may be null if no security is required.
	 */
	private final UserPasswordCredentials m_credentials;
	
	/**
	 * Creates a DriverDirectAdapter that will obtain a connection for the specified data source.
	 * 
	 * @param jdbcDataSource JDBC data source.
	 * @param tableName name of the table.
	 * @param typeMap map of table properties.
	 * @param credentials JDBC credentials, may be null.
	 * @param rowLimit row limit as string.
	 */
	DriverDirectAdapter(JdbcDataSource jdbcDataSource, String tableName, Map<String, PevDataType> typeMap, UserPasswordCredentials credentials, String rowLimit) {
		super(tableName, typeMap, rowLimit);
		m_jdbcDataSource = jdbcDataSource;
		m_credentials = credentials;
	}

	/**
	 * Returns a connection based on the specified JDBC data source information.
	 * 
	 * @see com.qualara.adv.internal.dataService.JdbcDataAdapter#getConnection()
	 */
	@Override
	protected Connection getConnection() throws SQLException, AnalyticDataServiceException {
		
		Driver driver;

		try {
			// Loading the class named by the data source runs its static initializer, which is
			// where a JDBC driver registers itself with DriverManager.
			Class.forName(m_jdbcDataSource.getName());
		}
		catch (ClassNotFoundException e) {
			throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.ADAPTER_NOT_FOUND, new Object[]{m_jdbcDataSource.getName()}), e);
		}
		
		// Throws SQLException if no registered driver accepts the URL.
		driver = DriverManager.getDriver(m_jdbcDataSource.getJdbcURL());
		
		Properties connectionProperties = new Properties();
		// Without credentials the connection is made with empty properties.
		if (m_credentials != null) {
			connectionProperties.setProperty(PROPERTY_USER,m_credentials.getUsername() );
			connectionProperties.setProperty(PROPERTY_PASSWORD,m_credentials.getPassword());
		}
		Connection con = driver.connect(m_jdbcDataSource.getJdbcURL(), connectionProperties);

		// Applied to every new connection before it is returned.
		JdbcUtils.unlockForDataDirect(con);
		return con;
	}
}
