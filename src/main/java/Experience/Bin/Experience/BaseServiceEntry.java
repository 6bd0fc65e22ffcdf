package Experience.Bin.Experience;

import Experience.Lib.Services.Service;

/**
 * A BaseServiceEntry object keeps all informations clients need to connect or create a base service.
 */
public class BaseServiceEntry 
{
	/**
	 * Set only by the constructor; the class has no setters, so an entry does not change after it
	 * is built.
	 */
	private String m_serviceId;
	private String m_connectionString;
	private Service m_service;
	
	/**
	 * Creates a new BaseServiceEntry object.
	 * @param serviceId This instance's service id.
	 * @param connectionString serviceId's connection string.
	 * @param service serviceId's service starter.
	 */
	public BaseServiceEntry(String serviceId, String connectionString, Service service) 
	{
		m_serviceId = serviceId;
		m_connectionString = connectionString;
		m_service = service;
	}

	/**
	 * Gets this instance's service id.
	 * @return this instance's service id.
	 */
	public String getServiceId()
	{
		return m_serviceId;
	}

	/**
	 * Gets this instance's connection string.
	 * @return this instance's connection string.
	 */
	public String getConnectionString()
	{
		return m_connectionString;
	}
	
	/**
	 * The base service starter to create the instance's service.
	 * @return this instance's base service starter.
	 */
	public Service getService()
	{
		return m_service;
	}
	
	/**
	 * Gets the object's string representation.
	 */
	@Override
	public String toString() 
	{
		// Only the service id is shown, so lists or logs that print an entry show neither the
		// connection string nor the service.
		return m_serviceId;
	}
	
	
}
