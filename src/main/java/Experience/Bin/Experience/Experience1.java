/*
 * Boots the local node of a distributed runtime. It connects to the registry, loads settings,
 * publishes a session, starts the message router and announces its machine name. It then launches
 * the base services (Proc first), the external service holders, and the view, update and login
 * managers, and blocks until exit. Name and service lookups broadcast a request and then wait on a
 * blocking queue that router callbacks fill, so the caller and the callback thread share
 * m_ipQueue, m_serviceQueue and m_oServiceStartedQueue. ExitExperience tears down in rough reverse
 * order: a server-side shutdown warning, KillAll through Proc, share disconnect, router close.
 */
package Experience.Bin.Experience;

import Experience.Bin.Experience.BaseServices.Proc.CProc;
import Experience.Bin.Experience.Holders.SingleExternalServiceHolder;
import Experience.Bin.Experience.MessageRouter.MessageRouter;
import Experience.Corba.StructuresDefinition.CAttribute;
import Experience.Corba.StructuresDefinition.CProcInfoHolder;
import Experience.Corba.StructuresDefinition.ExpApplicationRef;
import Experience.Lib.API.CAuths;
import Experience.Lib.API.CMediatore;
import Experience.Lib.API.CProcesses;
import Experience.Lib.API.CommandLineParameters;
import Experience.Lib.API.ExpApplication;
import Experience.Lib.API.ExpMessageId;
import Experience.Lib.API.ExpMessageListener;
import Experience.Lib.API.NDSMessageId;
import Experience.Lib.API.Registry.CRegistry;
import Experience.Lib.API.Registry.CRegistryAttribute;
import Experience.Lib.API.Registry.CRegistryKey;
import Experience.Lib.API.Registry.RegistryAttributeNames;
import Experience.Lib.API.Registry.RegistryPaths;
import Experience.Lib.API.SDSMessageId;
import Experience.Lib.API.SysMessageId;
import Experience.Lib.CSharedBufferManager;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Messages.Message.ExpMessage;
import Experience.Lib.Messages.Message.ExpMessageWithApplicationRef;
import Experience.Lib.Messages.Message.ExpMessageWithSerializable;
import Experience.Lib.Messages.Message.ExpMessageWithString;
import Experience.Lib.Messages.Message.ExpViewManagerMessage;
import Experience.Lib.Messages.Message.IPAddress;
import Experience.Lib.Messages.Message.NDSListener;
import Experience.Lib.Messages.Message.NDSMessage;
import Experience.Lib.Messages.Message.SDSListener;
import Experience.Lib.Messages.Message.SDSMessage;
import Experience.Lib.Messages.Message.SysListener;
import Experience.Lib.Messages.Message.SysMessage;
import Experience.Lib.Services.BaseServiceId;
import Experience.Lib.Services.Service;
import Experience.Lib.Services.ServiceTableEntry;
import Experience.Lib.Util.O;
import Experience.Lib.Util.SerializableTypes.SerString;
import Experience.Services.Session.CSession;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.omg.PortableServer.Servant;

/**
 * 
 * Classe applicazione
 * Una istanza di queste classe è il sistema operativo Experience
 *
 */
public class Experience1 extends ExpApplication implements SDSListener, NDSListener,NameResolver, SysListener
{	
	/**
	 * Read by ExpMain after startup to decide whether to call the native ConsoleCallback; it is
	 * changed only through the static setConsole.
	 */
	private static boolean		m_ConsoleMode	= false;
	/**
	 * Set by main from the command line, then used to build RegistrySettings and forwarded on the
	 * UpdateManager command line.
	 */
	private static String		m_sMode;
	/**
	 * Taken from the command line in main and passed only to UpdateManager.
	 */
	private static String		m_sUpdateTempDir;
	private MessageRouter		m_messageRouter;
	/**
	 * Filled by ProcNDSMessage with every NameResolution received and drained by ResolveName,
	 * which clears it before each request so replies to earlier requests are dropped.
	 */
	private LinkedBlockingQueue<NameResolution>	m_ipQueue = new LinkedBlockingQueue<NameResolution>();
	/**
	 * Seconds a broadcast lookup waits for an answer; ResolveName turns it into 30000 ms,
	 * DiscoverService polls for it directly.
	 */
	public static final int m_responceTimeout = 30;
	/**
	 * Filled by the SDSBaseServiceDisovered listener and consumed by DiscoverService.
	 */
	private LinkedBlockingQueue<ServiceResolution>	m_serviceQueue = new LinkedBlockingQueue<ServiceResolution>();
	/**
	 * Null until ExpMain builds it once the router exists; ExitExperience checks for null because
	 * exit can happen before that point.
	 */
	private ServiceTable		m_serviceTable = null;
	
	/**
	 * parametri che leggo dal registro
	 */
	private RegistrySettings	m_oSettings	= null;
	
	/**
	 * Proc base service used by StartApplication to create processes; it is assigned from
	 * StartBaseService, so no application can be launched before that call.
	 */
	private CProc m_oProc;
		
	/**
	 * Null unless a view manager path is configured and its launch succeeds; KillAdvice uses it
	 * for a message box and LoginManager refuses to start without it.
	 */
	private ExpApplicationRef	m_oViewManagerRef;
	
	/**
	 * se avevo passato sulla riga di comando la stringa di conessione al
	 * registro mi serve passarla poi agli altri processi lanciati
	 */
	private String				m_sRegistryCnx	= null;
	/**
	 * Receives the sender ref of each ServiceStarted message; StartService polls it to match the
	 * confirmation of the holder it just launched.
	 */
	private LinkedBlockingQueue<ExpApplicationRef> m_oServiceStartedQueue = new LinkedBlockingQueue<ExpApplicationRef>();
	//----------------------------------------------------------------------------------
	private native void ConsoleCallback();
	//----------------------------------------------------------------------------------
	public Experience1() throws ExpException
	{
	}
	//----------------------------------------------------------------------------------
	private void SayName() throws ExpException
	{
		// Broadcasts this machine name with its address, so another node already using the name
		// answers with NameConflict (see ProcNDSMessage).
		NDSMessage msg = new NDSMessage(NDSMessageId.Announce,m_oSettings.GetNetAddress(),CProcesses.MyRef.m_machine);
		m_messageRouter.SendRemoteBroadcastMessage(msg);
	}
	/**
	 * Far partire il MessageRouter
	 */
	private void StartMessageRouter() throws ExpException
	{
		// Routes ExpMessages to the application's message thread and NDS, SDS and Sys traffic to
		// this object; all of these are registered before start(), while the service table's
		// listener is added later in ExpMain.
		m_messageRouter = new MessageRouter(m_oSettings.getUDPPort(), this, m_oSettings.GetBroadcastNetAddress());
		m_messageRouter.AddExpListener(getMessageThread());

		m_messageRouter.AddNDSListener(this);
		m_messageRouter.AddSDSListener(this);
		m_messageRouter.AddSysListener(this);

		m_messageRouter.start();
	}
	
	/**
	 * For the registry, no servant is built here: the connection string is taken from the single
	 * local service registered under the holder named by the "ldapHolder" parameter, and the
	 * returned Service is null. Any other id is instantiated by reflection, published through
	 * CMediatore and cast to Service. In both cases the entry ends up in the service table.
	 */
	private Service StartBaseService(BaseServiceLauncher baseService) throws ExpException
	{
		String cnxString = null;
		Service bs = null;
		if(baseService.getServideId().equalsIgnoreCase(BaseServiceId.Registry.getId()))
		{
			// se lancio il registro mi cerco il mio connection string in ldap holder
			String ldapHolder = baseService.getParameter("ldapHolder");
			List<ServiceTableEntry> entries = m_serviceTable.RequestLocalServiceRef(ldapHolder);
			// Zero matches and several matches both abort the launch.
			if(entries.size()!=1) throw new ExpException("Impossibile trovare il servizio LDAP per l'avvio di "+baseService.getServideId());
			cnxString = entries.get(0).getConnectionString();
		}
		else
		{
			BaseServiceId eService = BaseServiceId.GetById(baseService.getServideId());
			Servant srv = getServiceInstance(eService, baseService.getParameters());
			if(srv==null) throw new ExpException("Impossibile eseguire il servizio di base "+baseService.getServideId());
			cnxString = CMediatore.PublishService(srv, baseService.getServideId());
			if(!(srv instanceof Service)) throw new ExpException("Servizio di base "+baseService.getServideId()+" non implementa l'interfaccia Service");
			bs = (Service)srv;
		}
		m_serviceTable.AddBaseService(new BaseServiceEntry(baseService.getServideId(), cnxString,bs));
		return bs;
	}
	//----------------------------------------------------------------------------------
	private void StartExternalService(ExternalServiceRef service) throws ExpException
	{
		// Tags the parameters with the service id and, when a registry connection string came from
		// the command line, passes it on in double quotes, adding them only if it doesn't already
		// start with one, e.g. abc becomes "abc".
		service.addParameter(new CAttribute(SingleExternalServiceHolder.ID_QUALIFIER,service.getServiceId()));
		if(m_sRegistryCnx!=null)
		{
			if(m_sRegistryCnx.startsWith("\""))
				service.addParameter(new CAttribute(ExperienceConstants.REGISTRY_CNX_STRING_QUALIFIER,m_sRegistryCnx));
			else
				service.addParameter(new CAttribute(ExperienceConstants.REGISTRY_CNX_STRING_QUALIFIER,"\""+m_sRegistryCnx+"\""));
		}
		StartService(service);
	}
	//----------------------------------------------------------------------------------
	private void StartService(ServiceRef service) throws ExpException
	{
		// Does nothing when a holder with the same command line already runs locally; otherwise
		// launches it and waits for its ServiceStarted confirmation before recording it.
		if(!m_serviceTable.existLocalHolder(service.getHolder()))
		{
			ExpApplicationRef ref = StartApplication(service.getHolderCommandLine());
			if (ref != null)
			{
				O.log("Avviato servizio esterno: " +service.m_servicesId+" - ATTENDO CONFERMA AVVIO");
				boolean bFound = false;
				Vector<ExpApplicationRef> aoOthers = new Vector<ExpApplicationRef>();
				// Up to five polls of 10 seconds each, about 50 seconds with no confirmations at
				// all; a confirmation from another process undoes the increment, so it doesn't use
				// up an attempt, while an interrupt silently consumes one.
				for(int i=0;i<5;i++)
				{
					try
					{
						ExpApplicationRef oRef = m_oServiceStartedQueue.poll(10, TimeUnit.SECONDS);
						if(oRef!=null)
						{
							if(oRef.equals(ref))
							{
								bFound = true;
								break;
							}
							else
							{
								// conferma di un altro servizio: la rimetto in coda a fine attesa
								aoOthers.add(oRef);
								i--;
							}
						}
					}
					catch(InterruptedException e)
					{
					}
				}
				// Confirmations meant for other launches go back in the queue so their own waits
				// can still match them.
				m_oServiceStartedQueue.addAll(aoOthers);
				if(!bFound)  throw new ExpException("Conferma avvio servizio "+service.m_servicesId+" non arrivata");
				O.log("ARRIVATA CONFERMA AVVIO: " +service.m_servicesId);
				// Only confirmed holders enter the local table; when CreateProcess fails the ref
				// is null and the service is skipped without error.
				LocalServiceEntry entry = new LocalServiceEntry(service,ref);
				m_serviceTable.AddLocalService(entry);
			}
		}
	}
	//----------------------------------------------------------------------------------
	private ExpApplicationRef StartApplication(String commandLine) throws ExpException
	{
		// A CreateProcess result of 0 is taken as success and fills pInfoHolder with the new
		// process ref, to which the session id is sent right away; any other result yields null.
		CProcInfoHolder pInfoHolder = new CProcInfoHolder();
		// lancio il processo e gli passo la sessione
		if (m_oProc.CreateProcess(commandLine, "", CProcesses.MyRef, pInfoHolder) == 0)
		{
			ExpApplication.SendMessage(new ExpMessageWithString(ExpMessageId.SessionId.GetId(), CProcesses.MyRef, pInfoHolder.value.m_appRef, CAuths.SessionId));
			return pInfoHolder.value.m_appRef;
		}
		return null;
	}
	//----------------------------------------------------------------------------------
	private String DiscoverService(String sServiceId) throws ExpException
	{
		// The local base service table answers first; otherwise a ServiceRequest is broadcast and
		// the first queued reply within 30 seconds wins, without checking that its service id
		// matches the request.
		BaseServiceEntry entry = m_serviceTable.SearchBaseService(sServiceId);
		if(entry==null)
		{
			// Drops replies left over from earlier requests before asking again.
			m_serviceQueue.clear();
			SDSMessage msg = new SDSMessage(SDSMessageId.ServiceRequest.GetId(),CProcesses.MyRef,sServiceId); 
			m_messageRouter.SendRemoteBroadcastMessage(msg);
			ServiceResolution res;
			try {
				res = m_serviceQueue.poll(m_responceTimeout,TimeUnit.SECONDS);
				if(res!=null)
				{
					return res.getServiceConnectionString();
				}
			} catch (InterruptedException e) {
				throw new ExpException("Impossibile scoprire il servizio"+sServiceId+": "+e.getMessage());
			}
			throw new ExpException("Impossibile scoprire il servizio "+sServiceId);
		}
		else
			return entry.getConnectionString();
	}
	//----------------------------------------------------------------------------------
	public IPAddress ResolveName(String name) throws ExpException
	{
		// Broadcasts a NameRequest and polls with whatever time is left before the deadline,
		// discarding replies for other names; e.g. a stale reply at 5 s makes the next poll wait
		// about 25 s. A null poll means the deadline passed and an exception follows.
		m_ipQueue.clear();
		NDSMessage msg = new NDSMessage(NDSMessageId.NameRequest,m_oSettings.GetNetAddress(),name); 
		m_messageRouter.SendRemoteBroadcastMessage(msg);
		NameResolution res;
		try {
			long lEnd = System.currentTimeMillis()+m_responceTimeout*1000L;
			// una risoluzione di un altro nome (risposta tardiva o di un'altra richiesta) si scarta
			while((res = m_ipQueue.poll(lEnd-System.currentTimeMillis(),TimeUnit.MILLISECONDS))!=null)
			{
				if(res.getName().equals(name))
					return res.getIp();
			}
		} catch (InterruptedException e) {
			throw new ExpException("Impossibile risolvere il nome "+name+": "+e.getMessage());
		}
		throw new ExpException("Impossibile risolvere il nome "+name);
	}
	//----------------------------------------------------------------------------------
	public void ProcSDSMessage(SDSMessage msg)
	{
		ExpMessageWithSerializable response;
		// Answers only when this node holds the requested base service, sending the requester a
		// SDSBaseServiceDisovered message with a ServiceResolution; otherwise it stays silent so
		// another node can answer.
		BaseServiceEntry entry = m_serviceTable.SearchBaseService(msg.getServiceId());
		if(entry!=null)
		{
			ServiceResolution res = new ServiceResolution(msg.getServiceId(),entry.getConnectionString());
			response = new ExpMessageWithSerializable(ExpMessageId.SDSBaseServiceDisovered.GetId(),CProcesses.MyRef,msg.GetSender(),res);
			try
			{
				SendMessage(response);
			} catch (ExpException e)
			{
				e.printStackTrace();
			}
		}
	}
	//----------------------------------------------------------------------------------
	public void ProcNDSMessage(NDSMessage msg)
	{
		NDSMessage oMsg;
		// An Announce of our own machine name from a different address gets a NameConflict sent
		// straight back; our own broadcast is ignored by the address comparison.
		if(msg.GetMessageId()==NDSMessageId.Announce.GetId())
		{
			if(!msg.getSenderIP().equals(m_oSettings.GetNetAddress())&&msg.getName().equals(CProcesses.MyRef.m_machine))
			{
				oMsg = new NDSMessage(NDSMessageId.NameConflict,m_oSettings.GetNetAddress(),msg.getName());
				try {
					m_messageRouter.SendRemoteMessage(oMsg,msg.getSenderIP());
				} catch (ExpException e) {
					O.log(e);
				}	
			}
		}
		// A NameRequest for our own name gets a NameResolution whose sender address is this node's
		// address.
		if(msg.GetMessageId()==NDSMessageId.NameRequest.GetId())
		{
			if(msg.getName().equals(CProcesses.MyRef.m_machine))
			{
				
				oMsg = new NDSMessage(NDSMessageId.NameResolution,m_oSettings.GetNetAddress(),msg.getName());
				
				try {
					m_messageRouter.SendRemoteMessage(oMsg,msg.getSenderIP());
				} catch (ExpException e) {
					O.log(e);
				}
			}
		}
		// A NameConflict from another address shuts this node down.
		if(msg.GetMessageId()==NDSMessageId.NameConflict.GetId())
		{
			if(!msg.getSenderIP().equals(m_oSettings.GetNetAddress()))
			{
				O.log("Ricevuto messaggio di conflitto dei nomi");
				ExitExperience();
			}
		}
		// Every resolution is queued whatever its name; ResolveName does the filtering.
		if(msg.GetMessageId()==NDSMessageId.NameResolution.GetId())
		{
			NameResolution oRes = new NameResolution(msg.getName(),msg.getSenderIP());
			try {
				m_ipQueue.put(oRes);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	//----------------------------------------------------------------------------------
	public void ProcSysMessage(SysMessage oMsg)
	{
		try {
			// The message id is mapped by ordinal to the SysMessageId enum before dispatch.
			SysMessageId eId = SysMessageId.FromOrdinal(oMsg.GetMessageId());
			switch(eId)
			{
				case Kill:
					ExitExperience();
				break;
				case KillAdvice:
					// The data is a delay in seconds as a decimal string; the notice goes to the
					// view manager when there is one, otherwise to the log, and then a background
					// thread exits after the delay.
					if(!m_oSettings.IsServer()) // se sono il server ho già mandato il messaggio
					{
						if(m_oViewManagerRef!=null)
						{
							ExpViewManagerMessage oCmd = new ExpViewManagerMessage(CProcesses.MyRef,m_oViewManagerRef,"MsgBox","ViewManager",new SerString("Il sistema verrà chiuso tra "+oMsg.GetData()+" secondi"));
							SendMessage(oCmd);	
						}
						else
							O.log("Il sistema verrà chiuso tra "+oMsg.GetData()+" secondi");
						// A non-numeric payload throws here after the notice was already shown; it
						// is only logged and no exit is scheduled.
						final int iSeconds = Integer.parseInt(oMsg.GetData());
						new Thread()
						{
							public void run()
							{
								try {

									// Seconds become milliseconds, e.g. the "120" sent by
									// ExitExperience gives 120000 ms.
									sleep(iSeconds*1000);
									Experience1.this.ExitExperience();
								} catch (InterruptedException e) {
									O.log(e);
								}
							}
						}.start();
					}
				break;
				case ServiceStatusRequest:
					// The request data is handed to the service table to flush service status.
					m_serviceTable.FlushServiceStatus(oMsg.GetData());
				break;
				default:
					O.log("Messaggio di sistema non gestito: "+eId.name());
			}
		} catch (ExpException e) {
			O.log(e);
		} catch(NumberFormatException e)
		{
			O.log(e);
		}
	}
	//----------------------------------------------------------------------------------
	private void StartServices() throws ExpException
	{
		// Each subkey of the services-to-launch key describes one holder: its executable path plus
		// optional parameters form the command line (path h.exe, parameters -x gives "h.exe -x"),
		// and every attribute named as ServiceId adds one id. A missing path aborts the whole
		// startup.
		CRegistryKey key = CRegistry.GetLocalMachineRootKey();
		CRegistryKey servicesKey = key.GetSubKeyFar(RegistryPaths.ServicesToLaunch.getPath());
		int nHolders = servicesKey.GetSubKeysCount();
		for (int i = 0; i < nHolders; i++)
		{
			CRegistryKey holderKey = servicesKey.GetSubKey(i);
			CRegistryAttribute holderExeName = holderKey.GetAttribute(RegistryAttributeNames.ExecutablePath.getName());
			if (holderExeName == null) throw new ExpException("Nome dell'eseguile per il servizio non trovato");
			CRegistryAttribute holderExePar = holderKey.GetAttribute(RegistryAttributeNames.ExecutableParameters.getName());
			String holder =  holderExeName.GetStringValue()+(holderExePar!=null ? " "+holderExePar.GetStringValue() : "");
			ServiceRef ref = new ServiceRef(holder);
			int nServices = holderKey.GetAttributesCount();

			for (int j = 0; j < nServices; j++)
			{
				if (holderKey.GetAttribute(j).GetName().equals(RegistryAttributeNames.ServiceId.getName()))
					ref.addServiceId(holderKey.GetAttribute(j).GetStringValue());
			}
			StartService(ref);
		}
	}
	//----------------------------------------------------------------------------------
	private void AddMyListeners()
	{
		// Each listener bridges a message id to a queue or to the service table. They are
		// registered after Proc starts and before any external service, so launch confirmations
		// from those services find a listener.
		AddListener(new ExpMessageListener(ExpMessageId.SDSBaseServiceDisovered.GetId())
		{
			public void ProcMsg(ExpMessage msg)
			{
				if(msg instanceof ExpMessageWithSerializable)
				{
					ExpMessageWithSerializable msg2 = (ExpMessageWithSerializable)msg;
					try {
						// The payload is cast to ServiceResolution, which is what ProcSDSMessage
						// sends.
						m_serviceQueue.put((ServiceResolution)msg2.GetSerializableData());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
	
		AddListener(new ExpMessageListener(ExpMessageId.ServiceDataHolderResponse.GetId())
		{
			public void ProcMsg(ExpMessage msg)
			{
				if(msg instanceof ExpMessageWithSerializable)
				{
					m_serviceTable.OnHolderRespone((ExpMessageWithSerializable)msg);
				}
			}
		});
		
		// Replies with the id, the separator and the connection string. DiscoverService may block
		// here for up to 30 seconds on the listener's thread.
		AddListener(new ExpMessageListener(ExpMessageId.BaseServiceConnectionRequest.GetId())
		{
			public void ProcMsg(ExpMessage msg)
			{
				if(msg instanceof ExpMessageWithString)
				{
					try {
						String serviceId = ((ExpMessageWithString) msg).GetString();
						String sCnx = DiscoverService(serviceId);
						SendMessage(new ExpMessageWithString(ExpMessageId.BaseServiceConnectionResponce.GetId(),CProcesses.MyRef,msg.GetSender(),serviceId+ExperienceConstants.SERVICE_CONNECTION_SEPARATOR+sCnx));
					} catch (ExpException e) {
						e.printStackTrace();
						// chi ha chiesto non resta in attesa: risposta senza connessione
						try {
							SendMessage(new ExpMessageWithString(ExpMessageId.BaseServiceConnectionResponce.GetId(),CProcesses.MyRef,msg.GetSender(),null));
						} catch (ExpException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		});
		
		AddListener(new ExpMessageListener(ExpMessageId.ServiceConnectionRequest.GetId())
		{
			public void ProcMsg(ExpMessage msg)
			{
				if(msg instanceof ExpMessageWithString)
				{
					String serviceId = ((ExpMessageWithString) msg).GetString();
					// A null from the table is passed on as a response with no connection string.
					String connectionString = m_serviceTable.GetServiceRef(serviceId);
					
					ExpMessageWithString response = null;
					
					if(connectionString != null)
					{
						response = new ExpMessageWithString(ExpMessageId.ServiceConnectionResponse.GetId(),CProcesses.MyRef,msg.GetSender(), connectionString);
					}
					else
					{
						response = new ExpMessageWithString(ExpMessageId.ServiceConnectionResponse.GetId(),CProcesses.MyRef,msg.GetSender(), null);
					}
					try {
						SendMessage(response);
					} catch (ExpException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		AddListener(new ExpMessageListener(ExpMessageId.ServiceStarted.GetId()) {
						public void ProcMsg(ExpMessage msg)
						{
							try
							{
								// The sender ref queued here is what StartService compares with
								// the ref of the process it launched.
								m_oServiceStartedQueue.put(msg.GetSender());
							}
							catch (InterruptedException e)
							{
								O.log(e);
							}
						}
					});
		AddListener(new ExpMessageListener(ExpMessageId.ApplicationStarted.GetId()) {
						public void ProcMsg(ExpMessage msg) 
						{
							try 
							{
								// Feeds the static queue held by CProc with the refs of started
								// applications.
								CProc.m_startedApplicationRefQueue.put(msg.GetSender());
							} catch (InterruptedException e) 
							{
								e.printStackTrace();
							}
						}
					});
	}
	
	public RegistrySettings getSettings()
	{
		return m_oSettings;
	}
	
	/**
	 * The order is required: registry before settings, settings before share and router, router
	 * before service table and SayName, Proc before any StartApplication, listeners before
	 * external services, holders before the registry launcher, which needs the ldapHolder entry.
	 * Startup failures skip to ExitExperience, and the result is always 0.
	 */
	protected int ExpMain(String[] args)
	{
		try
		{
			// connessione al registro di sistema
			if(m_sRegistryCnx!=null)
				CRegistry.Init(m_sRegistryCnx);
			else
				InitRegistry();
			m_oSettings = new RegistrySettings(m_sMode);

			ConnectToShareDir();
			
			CProcesses.SharedDir = m_oSettings.GetShareDir();
			CProcesses.NetAdress = m_oSettings.GetNetAddress();
			CAuths.MyUserId = -1; // utente anonimo

			// prepariamo la sessione 
			CSession session = new CSession(CProcesses.MyRef, CAuths.MyUserId);
			// The published session's connection string becomes the session id sent to every
			// launched process.
			CAuths.SessionId = CMediatore.PublishService(session, null);
			O.log("Sessione: " + CAuths.SessionId);
			
			
			if (m_oSettings.MustDoBufferUndertaker())
				CSharedBufferManager.DoBufferUndertaker(m_oSettings.GetBufferUndertakerSeconds());

			// inizializzo Message Router
			StartMessageRouter();
			
			SetMessageRouter(m_messageRouter);
			
			m_serviceTable = new ServiceTable(m_messageRouter);
			
			m_messageRouter.AddSTSListener(m_serviceTable);
						
			SayName();
			
			// prima di tutto lancio proc
			
			m_oProc = (CProc) StartBaseService(new BaseServiceLauncher(BaseServiceId.Proc.getId()));
			
			AddMyListeners();
			
			for(ExternalServiceRef oRef: m_oSettings.GetHoldersToStart())
				StartExternalService(oRef);
			
			BaseServiceLauncher registryLaucher = m_oSettings.GetRegistryLauncher();
			if(registryLaucher!=null)
					StartBaseService(registryLaucher);
			
			// Proc and Registry are skipped here because they were already started above.
			for(Iterator<BaseServiceLauncher> iter = m_oSettings.GetBaseServiciesToStart().iterator();iter.hasNext();)
			{
				BaseServiceLauncher l = iter.next();
				if(!l.getServideId().equals(BaseServiceId.Proc.getId())&&!l.getServideId().equals(BaseServiceId.Registry.getId()))
					StartBaseService(l);
			}
			
			O.log("Avvio i servizi");
			StartServices();
			
			// The global table is requested again after each batch of launches.
			m_serviceTable.RequestGlobalTable();
			
			
			
			O.log("Verifico se devo eseguire ViewManager");
			m_oViewManagerRef = null;
			String viewExePath = m_oSettings.getViewManagerExePath();
			if (viewExePath != null)
			{
				O.log("Avvio View Manager: " + viewExePath);
				m_oViewManagerRef = StartApplication(viewExePath);
			}
			
			
			
			for(ExternalServiceRef oRef: m_oSettings.GetSerivicesToStart())
			{
				StartExternalService(oRef);
			}
			
			m_serviceTable.RequestGlobalTable();
			
			O.log("Verifico se devo eseguire UpdateManager");
			String sUMExePath = m_oSettings.GetUpdateManagerExePath();
			if (sUMExePath != null)
			{
				O.log("Avvio UpdateManager");
				// The UpdateManager command line is the executable followed by the temp dir and
				// mode qualifiers with their values. The view manager ref sent to it may be null,
				// and this thread blocks until the process ends.
				ExpApplicationRef oUMRef = StartApplication(sUMExePath + " " + ExperienceConstants.UPDATE_TEMPDIR_QUALIFIER + " " + m_sUpdateTempDir + " " + ExperienceConstants.MODE_QUALIFIER + " " + m_sMode );
				// spedisco le ref
				
				if (oUMRef == null) throw new ExpException("Impossibile eseguire UpdateManager");
				SendMessage(new ExpMessageWithApplicationRef(ExpMessageId.ViewManagerRef.GetId(),CProcesses.MyRef,oUMRef,m_oViewManagerRef));
				SendMessage(new ExpMessageWithApplicationRef(ExpMessageId.ApplicationManagerRef.GetId(),CProcesses.MyRef,oUMRef, CProcesses.MyRef));
				O.log("Attendo terminazione di UpdateManager: " + oUMRef.m_procId);
				WaitForProcessTermination(oUMRef);
			}
			else
				O.log("Impossibile avviare Update Manager!");
			
			O.log("Verifico se devo eseguire LoginManager");
			// LoginManager needs the view manager ref, so it is refused when none was started.
			if (m_oSettings.GetLoginManagerExePath()!=null)
			{
				if (m_oViewManagerRef == null) throw new ExpException("Impossibile eseguire LoginManager senza ViewManager");
				O.log("Avvio LoginManager");
				ExpApplicationRef lmRef = StartApplication(m_oSettings.GetLoginManagerExePath());
				if (lmRef == null) throw new ExpException("Impossibile eseguire LoginManager");
				SendMessage(new ExpMessageWithApplicationRef(ExpMessageId.ViewManagerRef.GetId(),CProcesses.MyRef,lmRef,m_oViewManagerRef));
				SendMessage(new ExpMessageWithApplicationRef(ExpMessageId.ApplicationManagerRef.GetId(),CProcesses.MyRef,lmRef, CProcesses.MyRef));
			}
			
			// registro la chiusura coatta
			Runtime.getRuntime().addShutdownHook(new Thread()
			{
				public void run()
				{
					O.log("Richiamo ExitExperience dentro Hook");
					Experience1.this.ExitExperience();
					O.log("Fine ExitExperience dentro Hook");
					Runtime.getRuntime().halt(0);
				}
			});
		
			O.log("In esecuzione");

			if (m_ConsoleMode)
			{// inizializzo console
				O.log("[INIZIO] Inizializzo Console");
				ConsoleCallback();
				O.log("[FINE] Inizializzo Console");
			}
				
			// Blocks until the runtime is told to exit.
			WaitExperience();
			
			O.log("Fine WaitExperience");
		}
		catch (ExpException e)
		{
			e.printStackTrace();
		}
		// Reached after a normal wait and after any startup failure alike.
		O.log("Richiamo ExitExperience");
		ExitExperience();
		O.log("Fine ExitExperience");
		return 0;
	}
	//----------------------------------------------------------------------------------
	@Override
	public void ExitExperience()
	{
		O.log("ESCO");		
		// Can run several times (shutdown hook, ExpMain, main, KillAdvice thread) and before
		// startup finishes, hence the null checks; a server broadcasts a 120-second KillAdvice to
		// every node first.
		if(m_oSettings!=null && m_oSettings.IsServer() && m_messageRouter!=null)
		{
			O.log("Sono il server e termino tutti");
			SysMessage oKAMsg = new SysMessage(SysMessageId.KillAdvice,"120");
			try {
				m_messageRouter.SendRemoteBroadcastMessage(oKAMsg);
			} catch (ExpException e) {
				O.log(e);
			}
		}
		
		// Proc is looked up through the service table rather than m_oProc.
		BaseServiceEntry oEntry  = m_serviceTable==null ? null : m_serviceTable.SearchBaseService(BaseServiceId.Proc.getId());
		if(oEntry!=null)
		{
			Service oSrv = oEntry.getService();
			if(oSrv instanceof CProc)
			{
				CProc oProc = (CProc) oSrv;
				O.log("Uccido tutti i miei");
				oProc.KillAll();
			}
		}
		// The share disconnect command comes from settings, so it runs only when settings were
		// loaded.
		if(m_oSettings!=null)
			DisconnectFromShareDir();
		if(m_messageRouter!=null)
			m_messageRouter.Close();
		
		O.log("Attendo chiusura servizi....");
		
		super.ExitExperience();
	}
	//----------------------------------------------------------------------------------
	private void ConnectToShareDir() throws ExpException
	{
		// Runs the optional connect command and waits for it; its exit code is ignored, and
		// success is judged only by whether the share directory exists afterwards.
		String sCmd = m_oSettings.getShareDirCmdConnect();
		if (sCmd != null)
		{
			try
			{
				Process oProc = Runtime.getRuntime().exec(sCmd);
				oProc.waitFor();
			}
			catch (Exception e)
			{
				throw new ExpException("Impossibile connettere l'unita' di rete: " + e.getMessage());
			}
			File oDir = new File(m_oSettings.GetShareDir());
			if (!oDir.exists()) throw new ExpException("Impossibile connettere l'unita' di rete");
		}
	}
	//----------------------------------------------------------------------------------
	private void DisconnectFromShareDir()
	{
		// Failures are only logged so shutdown continues.
		String sCmd = m_oSettings.getShareDirCmdDisconnect();
		if (sCmd != null)
		{
			try
			{
				Process oProc = Runtime.getRuntime().exec(sCmd);
				oProc.waitFor();
			}
			catch (Exception e)
			{
				O.log(e);
			}
		}
	}
	
	/**
	 * Loads the class named by the service id and calls its public constructor that takes a Vector
	 * of attributes; any failure is logged and returns null, which StartBaseService turns into an
	 * exception.
	 */
	private Servant getServiceInstance(BaseServiceId serviceId,Vector<CAttribute> constructorPar)
	{
		Servant oSrv = null;
		try
		{
			Class oServiceClass = Class.forName(serviceId.getServiceClassPath());
			Constructor oCtor = oServiceClass.getConstructor(new Class[] { Vector.class});
			oSrv = (Servant) oCtor.newInstance(new Object[] { constructorPar });
		}
		catch (Exception e)
		{	
			O.log(e);
		}
		return oSrv;
	}
	//----------------------------------------------------------------------------------
	public static void main(String[] args)
	{
			
		try
		{
			// Mode, temp dir and registry connection string are stored before InitAndStart, since
			// ExpMain reads them. The base class receives a fixed argument list instead of the
			// real one: the superservice magic as both own and parent id, plus the machine name.
			CommandLineParameters clp = new CommandLineParameters(args);
		
			Experience1 app = new Experience1();
			
			m_sMode = clp.GetParameterAsString(ExperienceConstants.MODE_QUALIFIER);
			m_sUpdateTempDir = clp.GetParameterAsString(ExperienceConstants.UPDATE_TEMPDIR_QUALIFIER);
			
			if(clp.Contains(ExperienceConstants.REGISTRY_CNX_STRING_QUALIFIER))
				app.SetRegystryCnx(clp.GetParameterAsString(ExperienceConstants.REGISTRY_CNX_STRING_QUALIFIER));
						
			String[] realArgs = {	ExperienceConstants.EXPERIENCEID_QUALIFIER,ExperienceConstants.MAGIC_4_SUPERSERVICE,
									ExperienceConstants.MACHINE_QUALIFIER, clp.GetParameterAsString(ExperienceConstants.MACHINE_QUALIFIER),
									ExperienceConstants.PARENTID_QUALIFIER,ExperienceConstants.MAGIC_4_SUPERSERVICE,
									};
			app.InitAndStart(realArgs);
			app.WaitExperience();
			app.ExitExperience();
		}
		catch (ExpException e)
		{
			e.printStackTrace();
		}
	}
	private void SetRegystryCnx(String registryCnx)
	{
		m_sRegistryCnx = registryCnx;
	}
	/**
	 * Must be called before ExpMain reaches its console check to have any effect.
	 */
	public static void setConsole()
	{
		m_ConsoleMode = true;
	}
}
