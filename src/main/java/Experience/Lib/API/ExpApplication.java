package Experience.Lib.API;

import Experience.Bin.Experience.ExperienceConstants;
import Experience.Bin.Experience.MessageRouter.MessageRouter;
import Experience.Corba.StructuresDefinition.ExpApplicationRef;
import Experience.Lib.API.Registry.CRegistry;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Messages.IPCNativeInterface.IPCClient;
import Experience.Lib.Messages.IPCNativeInterface.IPCFactory;
import Experience.Lib.Messages.IPCNativeInterface.IPCServer;
import Experience.Lib.Messages.Message.ExpListener;
import Experience.Lib.Messages.Message.ExpMessage;
import Experience.Lib.Messages.Message.ExpMessageWithString;
import Experience.Lib.Util.O;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base di ogni applicazione Experience: parametri, pipe locale, thread dei messaggi e
 * comunicazione con il super servizio della macchina.
 */
public abstract class ExpApplication
{
	/**
	 * Registro usato quando non viene passato -RegistryCnxString.
	 */
	private static final String					DEFAULT_REGISTRY_FILE	= "config/registry.xml";

	private static ExpApplicationRef			m_oSuperServiceRef;
	private static MessageRouter				m_oMessageRouter		= null;

	protected CommandLineParameters				m_parameters;
	private IPCServer							m_oPipe					= null;
	private List<ExpMessageListener>			m_aoListeners			= new CopyOnWriteArrayList<ExpMessageListener>();
	/**
	 * Ogni messaggio e' elaborato in un thread a parte, cosi' un listener che attende un altro
	 * messaggio (DiscoverService attende SDSBaseServiceDisovered) non blocca gli altri.
	 */
	private ExecutorService						m_oExecutor				= Executors.newCachedThreadPool(r -> {
		Thread oThread = new Thread(r, "ExpMessageThread");
		oThread.setDaemon(true);
		return oThread;
	});
	private CountDownLatch						m_oExitLatch			= new CountDownLatch(1);
	private AtomicBoolean						m_bExiting				= new AtomicBoolean(false);

	/**
	 * Passa i messaggi ai thread dei messaggi.
	 */
	private ExpListener							m_oMessageThread		= msg -> m_oExecutor.execute(() -> ProcMessage(msg));

	protected abstract int ExpMain(String[] args);

	public void InitAndStart(String[] args)
	{
		try
		{
			m_parameters = new CommandLineParameters(args);
			String sMachine = m_parameters.GetParameterAsString(ExperienceConstants.MACHINE_QUALIFIER);
			String sPipeId = m_parameters.GetParameterAsString(ExperienceConstants.EXPERIENCEID_QUALIFIER);
			CProcesses.MyRef = new ExpApplicationRef(sMachine, String.valueOf(ProcessHandle.current().pid()));
			boolean bSuperService = sPipeId.equals(ExperienceConstants.MAGIC_4_SUPERSERVICE);
			m_oSuperServiceRef = bSuperService ? CProcesses.MyRef : new ExpApplicationRef(sMachine, sPipeId);
			if (m_parameters.Contains(ExperienceConstants.SHAREDDIR_QUALIFIER))
				CProcesses.SharedDir = m_parameters.GetParameterAsString(ExperienceConstants.SHAREDDIR_QUALIFIER);

			m_oPipe = new IPCServer(CProcesses.MyRef.m_procId, new ExpListener()
			{
				public void ProcExpMessage(ExpMessage msg) throws ExpException
				{
					// il super servizio instrada quello che riceve, le altre applicazioni lo elaborano
					if (m_oMessageRouter != null)
						m_oMessageRouter.DispatchExpMessage(msg);
					else
						m_oMessageThread.ProcExpMessage(msg);
				}
			});
			m_oPipe.start();

			if (!bSuperService)
				SendMessage(new ExpMessage(ExpMessageId.ApplicationStarted.GetId(), CProcesses.MyRef, m_oSuperServiceRef));
		}
		catch (ExpException e)
		{
			O.log(e);
			ExitExperience();
			return;
		}
		ExpMain(args);
	}

	private void ProcMessage(ExpMessage msg)
	{
		if (msg.GetMessageId() == ExpMessageId.Exit.GetId())
			ExitExperience();
		if (msg.GetMessageId() == ExpMessageId.SessionId.GetId() && msg instanceof ExpMessageWithString)
			CAuths.SessionId = ((ExpMessageWithString) msg).GetString();
		for (ExpMessageListener oListener : m_aoListeners)
		{
			if (oListener.GetMessageId() == msg.GetMessageId())
				oListener.ProcMsg(msg);
		}
	}

	public ExpListener getMessageThread()
	{
		return m_oMessageThread;
	}

	public void AddListener(ExpMessageListener oListener)
	{
		m_aoListeners.add(oListener);
	}

	public void SetMessageRouter(MessageRouter oRouter)
	{
		m_oMessageRouter = oRouter;
	}

	/**
	 * Il super servizio della macchina (per il super servizio, se stesso).
	 */
	protected static ExpApplicationRef GetSuperServiceRef()
	{
		return m_oSuperServiceRef;
	}

	/**
	 * Spedisce il messaggio attraverso la pipe del super servizio, che lo instrada.
	 */
	public static void SendMessage(ExpMessage msg) throws ExpException
	{
		IPCClient oPipe = IPCFactory.NewIPCClient(m_oSuperServiceRef.m_procId);
		try
		{
			byte[] abMessage = msg.toByteBuffer().array();
			if (!oPipe.Send(abMessage, abMessage.length))
				throw new ExpException("Impossibile spedire il messaggio al super servizio");
		}
		finally
		{
			oPipe.Disconnect();
		}
	}

	protected void InitRegistry() throws ExpException
	{
		if (m_parameters.Contains(ExperienceConstants.REGISTRY_CNX_STRING_QUALIFIER))
			CRegistry.Init(m_parameters.GetParameterAsString(ExperienceConstants.REGISTRY_CNX_STRING_QUALIFIER));
		else
			CRegistry.Init(DEFAULT_REGISTRY_FILE);
	}

	public void WaitExperience()
	{
		try
		{
			m_oExitLatch.await();
		}
		catch (InterruptedException e)
		{
			O.log(e);
		}
	}

	/**
	 * La prima chiamata chiude la pipe, libera chi attende e termina il processo; le successive
	 * ritornano subito.
	 */
	public void ExitExperience()
	{
		if (m_bExiting.getAndSet(true))
			return;
		if (m_oPipe != null)
			m_oPipe.Close();
		m_oExitLatch.countDown();
		// da un thread a parte, perche' una chiamata da un hook di chiusura non si blocchi
		new Thread()
		{
			public void run()
			{
				System.exit(0);
			}
		}.start();
	}

	/**
	 * Ritorna quando l'applicazione indicata e' terminata. Solo le applicazioni di questa
	 * macchina si possono controllare: per le altre attende la fine di questa applicazione.
	 */
	public static void WaitForProcessTermination(ExpApplicationRef oRef)
	{
		if (!oRef.m_machine.equals(CProcesses.MyRef.m_machine))
		{
			try
			{
				Thread.sleep(Long.MAX_VALUE);
			}
			catch (InterruptedException e)
			{
			}
			return;
		}
		while (true)
		{
			IPCClient oPipe = IPCFactory.NewIPCClient(oRef.m_procId);
			boolean bAlive = oPipe.Connect();
			oPipe.Disconnect();
			if (!bAlive)
				return;
			try
			{
				Thread.sleep(ExperienceConstants.KEEP_ALIVE_TIMEOUT_MILLISEC);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}
}
