/*
 * Enumerates the node's base services by text id and service class name, with lookup by id.
 */
package Experience.Lib.Services;

import Experience.Lib.Exceptions.ExpException;

/**
 * Servizi di base del nodo, con la classe da cui ciascuno e' costruito (nessuna per il Registry).
 */
public enum BaseServiceId
{
	Proc("Proc", "Experience.Bin.Experience.BaseServices.Proc.CProc"),
	Auth("Auth", "Experience.Bin.Experience.BaseServices.Auth.CAuth"),
	Event("Event", "Experience.Bin.Experience.BaseServices.Event.CEvent"),
	Log("Log", "Experience.Bin.Experience.BaseServices.Log.CLog"),
	/**
	 * Has no class name, so callers of getServiceClassPath must allow for null.
	 */
	Registry("Registry", null);

	private String m_sId;
	private String m_sServiceClassPath;

	private BaseServiceId(String sId, String sServiceClassPath)
	{
		m_sId = sId;
		m_sServiceClassPath = sServiceClassPath;
	}

	public String getId()
	{
		return m_sId;
	}

	public String getServiceClassPath()
	{
		return m_sServiceClassPath;
	}

	public static BaseServiceId GetById(String sId) throws ExpException
	{
		// The match ignores case, so "log" finds Log. A null id matches nothing and throws.
		for (BaseServiceId eId : values())
			if (eId.m_sId.equalsIgnoreCase(sId))
				return eId;
		throw new ExpException("Servizio di base sconosciuto: " + sId);
	}

	public static boolean IsBaseService(String sId)
	{
		// Turns the lookup failure into false, so an unknown or null id returns false.
		try
		{
			GetById(sId);
			return true;
		}
		catch (ExpException e)
		{
			return false;
		}
	}
}
