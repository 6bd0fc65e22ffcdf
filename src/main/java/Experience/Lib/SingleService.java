/*
 * Base for an application that hosts one service. It answers ServiceDataHolderRequest messages
 * with a ServiceTableEntry describing itself, and SignalStarted tells the super service that it is
 * up. A latch links the two: replies wait until SignalStarted, so the subclass should set
 * m_serviceId and m_connectionString before calling it.
 */
package Experience.Lib;

import Experience.Lib.API.CProcesses;
import Experience.Lib.API.ExpApplication;
import Experience.Lib.API.ExpMessageId;
import Experience.Lib.API.ExpMessageListener;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Messages.Message.ExpMessage;
import Experience.Lib.Messages.Message.ExpMessageWithSerializable;
import Experience.Lib.Services.ServiceTableEntry;
import Experience.Lib.Util.O;

import java.util.concurrent.CountDownLatch;

/**
 * Applicazione che ospita un servizio: risponde alle richieste del super servizio con i dati del
 * servizio e gli segnala l'avvio.
 */
public abstract class SingleService extends ExpApplication
{
	protected String		m_serviceId;
	protected String		m_connectionString;
	/**
	 * Counted down once by SignalStarted. The countdown also makes earlier field writes visible to
	 * the waiting listener.
	 */
	private CountDownLatch	m_oStarted	= new CountDownLatch(1);

	protected abstract int GetFitness();

	protected abstract boolean IsServiceRunning();

	public SingleService()
	{
		// registrato subito: una richiesta che arriva prima dell'avvio attende SignalStarted
		AddListener(new ExpMessageListener(ExpMessageId.ServiceDataHolderRequest.GetId())
		{
			public void ProcMsg(ExpMessage msg)
			{
				try
				{
					// Blocks the listener's thread until start. An interruption is logged, and no
					// reply is sent.
					m_oStarted.await();
					ServiceTableEntry oEntry = new ServiceTableEntry(CProcesses.MyRef.m_machine, m_serviceId, m_connectionString, GetFitness());
					// The reply is sent back to whoever asked.
					SendMessage(new ExpMessageWithSerializable(ExpMessageId.ServiceDataHolderResponse.GetId(), CProcesses.MyRef, msg.GetSender(), oEntry));
				}
				catch (Exception e)
				{
					O.log(e);
				}
			}
		});
	}

	@Override
	protected int ExpMain(String[] args)
	{
		try
		{
			InitRegistry();
		}
		catch (ExpException e)
		{
			// A registry failure is only logged; the method still returns 0.
			O.log(e);
		}
		return 0;
	}

	protected void SignalStarted() throws ExpException
	{
		// Released before the notice is sent, so requests that follow the notice are answered at
		// once. A second call sends the notice again.
		m_oStarted.countDown();
		SendMessage(new ExpMessage(ExpMessageId.ServiceStarted.GetId(), CProcesses.MyRef, GetSuperServiceRef()));
	}
}
