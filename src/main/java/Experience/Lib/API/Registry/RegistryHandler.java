package Experience.Lib.API.Registry;

import Experience.Lib.Exceptions.ExpException;

/**
 * Base per chi legge le proprie impostazioni dal registro.
 */
public class RegistryHandler
{
	/**
	 * Chiave sotto AllMachines.
	 */
	protected CRegistryKey OpenAllMachinesKey(String sPath) throws ExpException
	{
		return CRegistry.GetKey("AllMachines\\" + sPath);
	}

	/**
	 * Chiave sotto la radice di questa macchina.
	 */
	protected CRegistryKey OpenMachineKey(String sPath) throws ExpException
	{
		return CRegistry.GetLocalMachineRootKey().GetSubKeyFar(sPath);
	}

	protected String ReadAttribute(CRegistryKey oKey, String sName) throws ExpException
	{
		CRegistryAttribute oAttr = oKey.GetAttribute(sName);
		if (oAttr == null)
			throw new ExpException("Attributo di registro non trovato: " + oKey.GetKeyName() + "\\" + sName);
		return oAttr.m_value;
	}

	protected boolean ExistAttribute(CRegistryKey oKey, String sName)
	{
		return oKey.GetAttribute(sName) != null;
	}
}
