/*
 * Background thread that blocks until one application's process ends, then deregisters that
 * application from its owning CEvent, passing CEvents.AllEvents.
 */
package Experience.Bin.Experience.BaseServices.Event;

import Experience.Corba.StructuresDefinition.ExpApplicationRef;
import Experience.Lib.API.CEvents;
import Experience.Lib.API.ExpApplication;
import Experience.Lib.Util.O;

public class BrowserCleaner
																extends
																Thread
{
	// applicazione da controllare
	ExpApplicationRef	m_oAppRef;
	// evento proprietario
	CEvent						m_oOwner;

	public BrowserCleaner(ExpApplicationRef oAppRef, CEvent oOwner)
	{
		m_oAppRef = oAppRef;
		m_oOwner = oOwner;
	}

	/**
	 * The wait happens here, so the thread that calls start is not blocked; deregistration runs
	 * only after the wait returns.
	 */
	@Override
	public void run()
	{
		O.log("Attivo EventBrowserCleaner per " + m_oAppRef.m_procId + "@" + m_oAppRef.m_machine);

		// attendo che il client termini
		ExpApplication.WaitForProcessTermination(m_oAppRef);

		O.log("EventBrowserCleaner per " + m_oAppRef.m_procId + "@" + m_oAppRef.m_machine + ": Ricevuta terminazione");

		// deregistro il client
		m_oOwner.DeRegisterBrowser(m_oAppRef, CEvents.AllEvents);

	}
}
