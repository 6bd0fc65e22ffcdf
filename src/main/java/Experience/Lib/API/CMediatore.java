/*
 * Lazily creates one process-wide JacORB ORB and activates its root POA on the first publish. It
 * turns servants into IOR strings and remembers them by id, so GetService can rebuild a reference
 * later. All state is static, and GetORB and PublishService are synchronized.
 */
package Experience.Lib.API;

import Experience.Lib.Exceptions.ExpException;

import java.util.Hashtable;
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/**
 * Pubblica i servant nell'ORB del processo e ne restituisce la stringa di connessione (IOR).
 */
public class CMediatore
{
	private static ORB							m_oORB			= null;
	private static POA							m_oRootPOA		= null;
	private static Hashtable<String, String>	m_oPublished	= new Hashtable<String, String>();

	public static synchronized ORB GetORB()
	{
		if (m_oORB == null)
		{
			Properties oProps = new Properties();
			oProps.setProperty("org.omg.CORBA.ORBClass", "org.jacorb.orb.ORB");
			oProps.setProperty("org.omg.CORBA.ORBSingletonClass", "org.jacorb.orb.ORBSingleton");
			// i servizi ascoltano sull'indirizzo del nodo letto dal registro
			if (CProcesses.NetAdress != null)
				oProps.setProperty("OAIAddr", CProcesses.NetAdress.toString());
			// The address is read only here, so NetAdress must be set before the first GetORB
			// call; later changes have no effect once the ORB exists.
			m_oORB = ORB.init(new String[0], oProps);
		}
		return m_oORB;
	}

	public static synchronized String PublishService(Servant oServant, String sId) throws ExpException
	{
		try
		{
			if (m_oRootPOA == null)
			{
				m_oRootPOA = POAHelper.narrow(GetORB().resolve_initial_references("RootPOA"));
				// The POA manager must be active, or calls on published references are held
				// instead of served.
				m_oRootPOA.the_POAManager().activate();
			}
			// m_oORB is already set here because GetORB ran above.
			String sIOR = m_oORB.object_to_string(m_oRootPOA.servant_to_reference(oServant));
			// A null id still returns the IOR but skips the table, so GetService cannot find that
			// servant.
			if (sId != null)
				m_oPublished.put(sId, sIOR);
			return sIOR;
		}
		catch (Exception e)
		{
			throw new ExpException("Impossibile pubblicare il servizio " + sId + ": " + e);
		}
	}

	/**
	 * Riferimento al servizio pubblicato in questo processo con l'id indicato.
	 */
	public static org.omg.CORBA.Object GetService(String sId) throws ExpException
	{
		// GetService is not synchronized; Hashtable guards its own reads.
		String sIOR = m_oPublished.get(sId);
		if (sIOR == null)
			throw new ExpException("Servizio non pubblicato: " + sId);
		return GetORB().string_to_object(sIOR);
	}
}
