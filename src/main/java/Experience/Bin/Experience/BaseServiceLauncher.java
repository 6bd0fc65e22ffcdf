package Experience.Bin.Experience;

import Experience.Corba.StructuresDefinition.CAttribute;

import java.util.Iterator;
import java.util.Vector;

/**
 * A BaseServiceLauncher is a descriptor that implementers can use to launch base services at startup.
 */
public class BaseServiceLauncher 
{
	private String m_servideId;
	private Vector<CAttribute> m_parameters;
	
	/**
	 * Creates a new BaseServiceLauncher object with a given services id.
	 * @param serviceId The base service_s id.
	 */
	public BaseServiceLauncher(String serviceId)
	{
		m_servideId = serviceId;
		
		// The list starts empty, so getParameter returns null for any name until addParameter has
		// been called.
		m_parameters = new Vector<CAttribute>();
	}
	
	/**
	 * Adds a parameter for this instance's base service startup.
	 * @param parameter The parameter to add for any instance created by this launcher.
	 */
	public void addParameter(CAttribute parameter)
	{
		m_parameters.add(parameter);
	}
	
	/**
	 * Gets a parameter value if present, otherwise null.
	 * @param name The name of the parameter value to get.
	 * @return A parameter value with the given name if present, otherwise null.
	 */
	public String getParameter(String name)
	{
		String ret = null;
		
		// For each parameter
		Iterator<CAttribute> iter = m_parameters.iterator();
		// Names match without regard to case and the first match wins. A name added twice returns
		// its earliest value. A null name matches nothing, and the result is null.
		while (iter.hasNext())
		{
			CAttribute element = iter.next();
			
			// Is this our parameter?
			if (element.m_name.equalsIgnoreCase(name))
			{
				// Yes. Get its value
				ret = element.m_value;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Gets this instance's parameters.
	 * @return this instance's parameters.
	 */
	public Vector<CAttribute> getParameters()
	{
		// This is the instance's own vector, not a copy, so changes made through it also change
		// what getParameter finds.
		return m_parameters;
	}
	
	/**
	 * This instance's service id.
	 * @return this instance's service id.
	 */
	public String getServideId()
	{
		return m_servideId;
	}
}
