package Experience.Lib.API.Registry;

/**
 * Attributo di una chiave del registro: nome e valore.
 */
public class CRegistryAttribute
{
	public String m_name;
	public String m_value;

	CRegistryAttribute(String sName, String sValue)
	{
		m_name = sName;
		m_value = sValue;
	}

	public String GetName()
	{
		return m_name;
	}

	public String GetStringValue()
	{
		return m_value;
	}
}
