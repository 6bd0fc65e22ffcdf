package Experience.Lib.API.Registry;

import Experience.Lib.API.CProcesses;
import Experience.Lib.Exceptions.ExpException;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Registro di sistema: un file XML di chiavi annidate con i loro attributi.
 */
public class CRegistry
{
	private static CRegistryKey m_oRoot = null;

	/**
	 * Legge il registro.
	 * @param sCnx Il percorso del file XML del registro.
	 */
	public static void Init(String sCnx) throws ExpException
	{
		try
		{
			m_oRoot = new CRegistryKey(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(sCnx)).getDocumentElement());
		}
		catch (Exception e)
		{
			throw new ExpException("Impossibile leggere il registro " + sCnx + ": " + e.getMessage());
		}
	}

	/**
	 * Chiave del registro dal percorso dato, a partire dalla radice.
	 */
	static CRegistryKey GetKey(String sPath) throws ExpException
	{
		return m_oRoot.GetSubKeyFar(sPath);
	}

	/**
	 * Chiave Machines\<nome macchina> di questa macchina.
	 */
	public static CRegistryKey GetLocalMachineRootKey() throws ExpException
	{
		return GetKey("Machines\\" + CProcesses.MyRef.m_machine);
	}
}
