package Experience.Bin.Experience;

import Experience.Corba.StructuresDefinition.CAttribute;

import java.util.Iterator;
import java.util.Vector;

/**
 * An instance of this class Describes a service to be lunched.
 */
public class ServiceRef 
{
	/**
	 * The path of the executable holding the service.
	 */
	protected String m_holder;
	
	/**
	 * The services to start.
	 */
	protected Vector<String> m_servicesId;
	
	/**
	 * Parameters for the service to start.
	 */
	private Vector<CAttribute> m_parameters;
	
	/**
	 * Creates a new instance of ServiceRef with the given parameters.
	 * @param holder The service holder to start.
	 */
	public ServiceRef(String holder)
	{
		// Both vectors are always created, so callers never get a null list, even from the
		// no-argument constructor.
		m_servicesId = new Vector<String>();
		m_parameters = new Vector<CAttribute>();
		m_holder = holder;
	}
	
	/**
	 * Creates a new instance of ServiceRef.
	 */
	public ServiceRef()
	{
		m_servicesId = new Vector<String>();
		m_parameters = new Vector<CAttribute>();
		m_holder = null;
	}
	
	/**
	 * The holder to launch for this instance.
	 * @return The holder to launch for this instance.
	 */
	public String getHolder()
	{
		return m_holder;
	}
	
	/**
	 * The services this instance's holder must contain.
	 * @return The services this instance's holder must contain.
	 */
	public Vector<String> getServices()
	{
		// Returns the live vector; ids added through it or through addServiceId land in the same
		// list.
		return m_servicesId;
	}
	
	/**
	 * Sets this instance's holder.
	 * @param m_holder This instance's holder.
	 */
	public void setHolder(String m_holder) {
		this.m_holder = m_holder;
	}
	
	/**
	 * Adds a service to this instance's holder.
	 * @param id A service this instance's holde should contain.
	 */
	public void addServiceId(String id)
	{
		// Duplicate ids are not filtered.
		m_servicesId.add(id);
	}
	
	/**
	 * Adds a commandline parameter to run this instance's holder.
	 * @param attr The paraemter to add.
	 */
	public void addParameter(CAttribute attr)
	{
		m_parameters.add(attr);
	}
	
	/**
	 * Gets this instance's holder's command line.
	 * @return this instance's holder's command line.
	 */
	public String getHolderCommandLine()
	{
		String ret = m_holder;
		
		// For each parameter
		Iterator<CAttribute> iter = m_parameters.iterator();
		while (iter.hasNext())
		{
			CAttribute par = iter.next();
			// Each parameter adds " name value" in the order added. For holder "h.exe" with (-f,
			// x.ini) the result is "h.exe -f x.ini". With a null holder, Java string concatenation
			// makes the result start with the text "null".
			ret += " " + par.m_name + " " + par.m_value;
		}
		
		return ret;
	}
}
