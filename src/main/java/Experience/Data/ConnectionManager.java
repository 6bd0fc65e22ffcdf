/*
 * Holds a source, user and password, and opens one JDBC connection by loading the driver class of
 * the chosen DBServerDrivers entry and joining its URL prefix to the source. Callers read the
 * connection with GetConnection after OpenConnection; CloseConnection sets it back to null.
 */
package Experience.Data;

import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Util.O;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Connessione JDBC a una sorgente "server/database".
 */
public class ConnectionManager
{
	private String m_sSource;
	private String m_sUser;
	private String m_sPwd;
	private Connection m_oConnection = null;

	public ConnectionManager(String sSource, String sUser, String sPwd)
	{
		m_sSource = sSource;
		m_sUser = sUser;
		m_sPwd = sPwd;
	}

	public void OpenConnection(DBServerDrivers eDriver) throws ExpException
	{
		try
		{
			Class.forName(eDriver.getDriverClass());
			m_oConnection = DriverManager.getConnection(eDriver.getUrlPrefix() + m_sSource, m_sUser, m_sPwd);
		}
		catch (Exception e)
		{
			throw new ExpException("ConnectionManager.OpenConnection: impossibile connettersi a " + m_sSource + ": " + e.getMessage());
		}
	}

	public Connection GetConnection()
	{
		return m_oConnection;
	}

	public boolean IsConnected()
	{
		try
		{
			// A connection that was never opened, or is closed, counts as not connected.
			return m_oConnection != null && !m_oConnection.isClosed();
		}
		catch (SQLException e)
		{
			return false;
		}
	}

	public void CloseConnection()
	{
		try
		{
			if (m_oConnection != null)
				m_oConnection.close();
		}
		catch (SQLException e)
		{
			O.log(e);
		}
		// Cleared even when close fails, so IsConnected then returns false.
		m_oConnection = null;
	}
}
