package Experience.Bin.Experience;

/**
 * Describes services or holders to be launched.
 */
public class ExternalServiceRef extends ServiceRef
{
	/**
	 * Creates a new instance of ExternalServiceRef with the given parameters.
	 * @param holder The service holder to start.
	 * @param id The service to start into the instance's holder.
	 */
	public ExternalServiceRef(String holder, String id)
	{
		super(holder);
		m_servicesId.add(id);
	}
	
	public ExternalServiceRef()
	{		
	}
	
	public String getServiceId() {
		// firstElement throws NoSuchElementException when no id was ever added, as after the
		// no-argument constructor.
		return m_servicesId.firstElement();
	}
	
	public void setServiceId(String id)
	{
		m_servicesId.clear();
		addServiceId(id);
	}
}
