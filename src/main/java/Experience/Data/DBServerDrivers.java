package Experience.Data;

/**
 * Driver JDBC dei server di database: classe del driver e prefisso dell'URL.
 */
public enum DBServerDrivers
{
	MySql("com.mysql.jdbc.Driver", "jdbc:mysql://");

	private String m_sDriverClass;
	private String m_sUrlPrefix;

	private DBServerDrivers(String sDriverClass, String sUrlPrefix)
	{
		m_sDriverClass = sDriverClass;
		m_sUrlPrefix = sUrlPrefix;
	}

	public String getDriverClass()
	{
		return m_sDriverClass;
	}

	public String getUrlPrefix()
	{
		return m_sUrlPrefix;
	}
}
