package Experience.Services.Session;

import Experience.Corba.Session.ISessionPOA;
import Experience.Corba.StructuresDefinition.ExpApplicationRef;

/**
 * Servant della sessione: l'applicazione che la possiede e il suo utente.
 */
public class CSession extends ISessionPOA
{
	private ExpApplicationRef	m_oOwner;
	private int					m_iUserId;

	public CSession(ExpApplicationRef oOwner, int iUserId)
	{
		m_oOwner = oOwner;
		m_iUserId = iUserId;
	}
}
