package Experience.Bin.Experience;

import Experience.Corba.StructuresDefinition.ExpApplicationRef;

/**
 * This class represent an ACR service and allow the holder to be updated when it's asynchronously resolved.
 */
public class LocalServiceEntry 
{	
	/**
	 * The local service.
	 */
	private ServiceRef m_service;
	
	/**
	 * The application that serve the m_service.
	 */
	private ExpApplicationRef m_holder;
	
	/**
	 * Instantiates a new LocalServiceEntry object with the given parameters.
	 */
	public LocalServiceEntry(ServiceRef service, ExpApplicationRef holder)
	{
		m_service = service;
		m_holder = holder;
	}
	
	/**
	 * Gets this entry's service holder.
	 * @return this entry's service holder.
	 */
	public ExpApplicationRef getHolderRef()
	{
		return m_holder;
	}
	
	/**
	 * This entry's reference.
	 * @return this entry's reference.
	 */
	public ServiceRef getServiceRef()
	{
		return m_service;
	}
	
	/**
	 * Sets this instance's holder reference.
	 * @param holder The new holder reference.
	 */
	public void setHolderRef(ExpApplicationRef holder)
	{
		// Replacing the holder changes the equals result, because equality depends only on the
		// holder.
		m_holder = holder;
	}
	
	/**
	 * Overrides the equals object method to implement the equality matching by comparing holders.
	 */
	@Override
	public boolean equals(Object obj) 
	{
		// The service is ignored. An entry equals an ExpApplicationRef equal to its holder, or
		// another entry with an equal holder. Both branches call equals on m_holder, so the holder
		// must not be null here.
		if (obj instanceof ExpApplicationRef)
		{
			ExpApplicationRef oRef = (ExpApplicationRef)obj; 
			return m_holder.equals(oRef);
		}else if (obj instanceof LocalServiceEntry)
		{
			LocalServiceEntry oEntry = (LocalServiceEntry)obj;
			return m_holder.equals(oEntry.m_holder);
		}
		
		return super.equals(obj);
	}
}
