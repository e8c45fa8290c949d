/*
 * Supplies JDBC connections for the base adapter from an application-server DataSource found
 * through JNDI. The first lookup tries a fixed list of name prefixes and remembers the one that
 * works, so later calls look that name up directly. Naming failures are reported with the name
 * that was tried.
 */
package com.qualara.adv.internal.dataService;

import com.qualara.adv.Copyright;
import com.qualara.adv.dataService.AnalyticDataServiceException;
import com.qualara.pev.schema.jaxb.AppServerDataSource;
import com.qualara.pev.schema.types.PevDataType;
import com.qualara.scoring.ScoringMessage;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * JDBC data adapter that obtains its connections from an application server data source looked up via JNDI.
 */
@SuppressWarnings("Duplicates")
@Copyright("\r\n\r\nLicensed Materials - Property of Example Corp.\r\n\r\n")
public class ServerDataAdapter extends JdbcDataAdapter {

	private final AppServerDataSource m_datasource;
	
	
	/**
	 * Prefix found by findPrefix. While this is unset, getConnection probes the candidate prefixes
	 * instead of doing a direct lookup.
	 */
	private String prefix = "";

	/**
	 * c'tor, see base class
	 */
	public ServerDataAdapter(AppServerDataSource source, String tableName, Map<String, PevDataType> typeMap, String rowLimit ) {
		super(tableName, typeMap, rowLimit);
		
		m_datasource = source;
	}


	/**
	 * Opens a fresh InitialContext for each call and closes it in finally; a close failure is only
	 * logged. A naming failure becomes ADAPTER_NOT_FOUND. If the lookup yields no data source, the
	 * method returns null.
	 */
	@Override
	protected Connection getConnection() throws SQLException, AnalyticDataServiceException {
		Connection con = null;
		DataSource dataSource = null;
		InitialContext ctx = null;
		try {
			ctx = new InitialContext();
			if (prefix == null || prefix.isEmpty()) {
				dataSource = findPrefix(ctx);
			} else {
				dataSource = (DataSource) ctx.lookup(prefix + m_datasource.getJndiName());
			}
			
		}
		catch (NamingException e) {
			throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.ADAPTER_NOT_FOUND, new Object[]{prefix + m_datasource.getJndiName()}), e);	
		}
		finally {
			try {
				if (ctx != null) {
					ctx.close();
				}
			} catch (NamingException e) {
				Logger.getLogger(getClass()).debug(e.getMessage());
			}
		}

		if(dataSource != null) {
			// The connection is requested outside the try, so an SQLException reaches the caller
			// unwrapped.
			con = dataSource.getConnection();
		}
		return con;
	}
	
	/**
	 * find the prefix used to access the datasource
	 */
	private DataSource findPrefix(Context ctx) throws NamingException {

		DataSource dataSource = null;
		NamingException failedException = null;
		
		String jndiName = m_datasource.getJndiName();

		// Candidates are tried in this order, and the first lookup whose result casts to
		// DataSource wins and sets prefix. A name bound to another type is turned into a
		// NamingException for that candidate.
		String prefixes[] = {"", "java:", "jdbc/", "java:comp/env/jdbc/"};
		for (String alternative : prefixes) {
			try {
				dataSource =  (DataSource) ctx.lookup(alternative + jndiName);
				prefix = alternative;
				break;
			}
			catch (ClassCastException e) {
				Logger.getLogger(getClass()).debug("AppServerConnector: " + alternative + jndiName + " resulted in a classCastException");
				failedException = new NamingException(jndiName + " not bound to " + alternative);
			}
			catch (NamingException e) {
				Logger.getLogger(getClass()).debug("AppServerConnector: prefix variant "  + alternative  + " failed for: " + jndiName);
				failedException = e;
			}
		}
		// Only when every candidate has failed is the last failure rethrown.
		if (dataSource == null && failedException != null) {
			Logger.getLogger(getClass()).error("AppServerConnector: no prefix variant working for: " + jndiName + " datasource not present");
			throw failedException;
		}
		return dataSource;
	}
}
