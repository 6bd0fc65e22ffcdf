package Experience.Bin.Experience;

import Experience.Corba.StructuresDefinition.CAttribute;
import Experience.Lib.API.Registry.CRegistryAttribute;
import Experience.Lib.API.Registry.CRegistryKey;
import Experience.Lib.API.Registry.RegistryHandler;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Messages.Message.IPAddress;
import Experience.Lib.Services.BaseServiceId;

import java.util.Iterator;
import java.util.Vector;

/**
 * This class represents the settings for the registry application.
 */
public class RegistrySettings extends RegistryHandler
{
	private final static String SERVER_MODE_VALUE = "server";
	private final static String CLIENT_MODE_VALUE = "client";
	private final static String STAND_ALONE_MODE_VALUE = "standalone";
	private final static String SHARED_DIR_CMD_DISCONNECT_ATTR_NAME = "SharedDirCmdDisconnect";
	private final static String SHARED_DIR_CMD_CONNECT_ATTR_NAME = "SharedDirCmdConnect";
	private final static String SHARED_DIR_NAME_ATTR_NAME = "SharedDirName";
	private final static String PORT_ATTR_NAME = "Port";
	private final static String BROADCAST_ATTR_NAME = "Broadcast";
	private final static String UPDATE_MANAGER_ATTR_NAME = "UpdateManager";
	private final static String LOGIN_MANAGER_ATTR_NAME = "LoginManager";
	private final static String VIEW_MANAGER_ATTR_NAME = "ViewManager";
	private final static String IP_ATTR_NAME = "IP";
	private final static String MACHINE_NAME_ATTR_NAME = "MachineName";
	private final static String MODE_ATTR_NAME = "Mode";
	private final static String BUFFER_UNDERTAKER_ATTR_NAME = "BufferUndertaker";
	private final static String BASE_SERVICES_KEY_NAME = "BaseServices";
	private final static String HOLDERS_KEY_NAME = "Holders";
	private final static String SERVICES_KEY_NAME = "Services";
	private final static String ACR4SETTINGS_KEY_NAME = "ACR4Settings";
	
	private IPAddress m_ip = null;
	private Vector<IPAddress> m_aoBroadcastAddress = new Vector<IPAddress>();
	/**
	 * Stays -1 only until ReadSettings finishes. A non-numeric Port attribute makes
	 * Integer.parseInt throw NumberFormatException out of the constructor.
	 */
	private int m_UDPPort = -1;
	private Vector<BaseServiceLauncher> m_baseServices = new Vector<BaseServiceLauncher>();
	private Vector<ExternalServiceRef> m_aoHolders = new Vector<ExternalServiceRef>();
	private Vector<ExternalServiceRef> m_aoServices = new Vector<ExternalServiceRef>();
	private String m_sUpdateManagerExePath = null, m_sLoginManagerExePath = null, m_sViewManagerExePath = null;
	private int m_iBufferUndertakerSeconds = -1;
	private String m_sShareDirCmdConnect = null;
	private String m_sShareDirName = null;
	private String m_sShareDirCmdDisconnect = null;
	private boolean m_bIsServer = false;
	
	/**
	 * Instantiates a new registry settings object with the given parameters.
	 * @param sMode The launching mode for this registry instance.
	 */
	public RegistrySettings(String sMode) throws ExpException
	{
		// Read settings
		ReadSettings(sMode);
		
		// Compute server mode
		m_bIsServer = false;
		// Only "server" and "standalone" count as server mode, in any letter case. "client" and
		// any other value leave it false. This is reached only after every setting was read
		// without throwing.
		if ( (sMode.equalsIgnoreCase(RegistrySettings.SERVER_MODE_VALUE)) || (sMode.equalsIgnoreCase(RegistrySettings.STAND_ALONE_MODE_VALUE)) )
		{
			m_bIsServer = true;
		}
	}
	
	/**
	 * This method toss the relational registry to object registry.
	 * @param sMode The launching mode for this registry instance.
	 * @throws ExpException if the reading fails.
	 */
	private void ReadSettings(String sMode) throws ExpException
	{
		// Read holders
		CRegistryKey oKey = OpenAllMachinesKey(RegistrySettings.ACR4SETTINGS_KEY_NAME + "\\" + sMode + "\\" + RegistrySettings.HOLDERS_KEY_NAME);
		// Each attribute under ACR4Settings\<mode>\Holders is one holder. For mode "server" the
		// key is ACR4Settings\server\Holders.
		int iNumAttr = oKey.GetAttributesCount();
		for (int i = 0; i < iNumAttr; i++)
		{
			CRegistryAttribute oAttr = oKey.GetAttribute(i);
			if (oAttr != null)
			{
				// The attribute name is the service id and the value is the holder path, so the
				// arguments appear swapped. Null attributes are skipped.
				m_aoHolders.add( new ExternalServiceRef(oAttr.m_value, oAttr.m_name) );
			}
		}
		
		// Read services
		oKey = OpenAllMachinesKey(RegistrySettings.ACR4SETTINGS_KEY_NAME + "\\" + sMode + "\\" + RegistrySettings.SERVICES_KEY_NAME);
		iNumAttr = oKey.GetAttributesCount();
		for (int i = 0; i < iNumAttr; i++)
		{
			CRegistryAttribute oAttr = oKey.GetAttribute(i);
			if (oAttr != null)
			{
				m_aoServices.add( new ExternalServiceRef(oAttr.m_value, oAttr.m_name) );
			}
		}
		
		// Read services for this machine only
		oKey = OpenMachineKey(RegistrySettings.ACR4SETTINGS_KEY_NAME + "\\" + RegistrySettings.SERVICES_KEY_NAME);
		// These services come from the machine's own key, whose path has no mode part. They are
		// added after the mode-wide ones, and duplicate ids are kept.
		iNumAttr = oKey.GetAttributesCount();
		for (int i = 0; i < iNumAttr; i++)
		{
			CRegistryAttribute oAttr = oKey.GetAttribute(i);
			if (oAttr != null)
			{
				m_aoServices.add( new ExternalServiceRef(oAttr.m_value, oAttr.m_name) );
			}
		}
		
		// Read base services
		oKey = OpenAllMachinesKey(RegistrySettings.ACR4SETTINGS_KEY_NAME +"\\" + sMode + "\\" + RegistrySettings.BASE_SERVICES_KEY_NAME);
		// Each subkey under BaseServices is one launcher named after the key. The subkey's
		// attributes become its parameters, in registry order.
		int iNumKeys = oKey.GetSubKeysCount();
		for (int i = 0; i < iNumKeys; i++)
		{
			// Each key is a service
			CRegistryKey oBSKey = oKey.GetSubKey(i);
			BaseServiceLauncher oLauncher = new BaseServiceLauncher(oBSKey.GetKeyName());
			
			// Each attributes is a service's parameter
			iNumAttr = oBSKey.GetAttributesCount();
			for (int j = 0; j < iNumAttr; j++)
			{
				CRegistryAttribute oAttr = oBSKey.GetAttribute(j);
				oLauncher.addParameter(new CAttribute(oAttr.m_name, oAttr.m_value));
			}
			
			m_baseServices.add(oLauncher);
		}
		
		// Read common key
		oKey = OpenAllMachinesKey(RegistrySettings.ACR4SETTINGS_KEY_NAME + "\\" + sMode);
		
		// Broadcast address
		String sAttr = ReadAttribute(oKey, RegistrySettings.BROADCAST_ATTR_NAME);
		// The separator is a regular expression, so a comma, semicolon or colon each separate
		// entries. "a;b,c" gives three addresses.
		String[] ssBroadcastIP = sAttr.split(",|;|:");
		for(String sIP : ssBroadcastIP)
		{
			m_aoBroadcastAddress.add(new IPAddress(sIP));
		}
		
		// UDP port
		m_UDPPort = Integer.parseInt(ReadAttribute(oKey, RegistrySettings.PORT_ATTR_NAME));
		
		// Shared dir
		m_sShareDirName = ReadAttribute(oKey, RegistrySettings.SHARED_DIR_NAME_ATTR_NAME);
		// Port and SharedDirName above are read unconditionally. The attributes from here on are
		// optional and keep their null or -1 defaults when absent.
		if(ExistAttribute(oKey, RegistrySettings.SHARED_DIR_CMD_CONNECT_ATTR_NAME))
		{
			m_sShareDirCmdConnect = ReadAttribute(oKey, RegistrySettings.SHARED_DIR_CMD_CONNECT_ATTR_NAME);
		}
		if(ExistAttribute(oKey, RegistrySettings.SHARED_DIR_CMD_DISCONNECT_ATTR_NAME))
		{
			m_sShareDirCmdDisconnect = ReadAttribute(oKey, RegistrySettings.SHARED_DIR_CMD_DISCONNECT_ATTR_NAME);
		}
		
		// Buffer Undertaker 
		if(ExistAttribute(oKey, RegistrySettings.BUFFER_UNDERTAKER_ATTR_NAME))
		{
			// The value is in seconds. Zero or a negative number keeps the undertaker disabled,
			// and a non-numeric value throws NumberFormatException.
			m_iBufferUndertakerSeconds = Integer.parseInt(ReadAttribute(oKey, RegistrySettings.BUFFER_UNDERTAKER_ATTR_NAME));
		}
		
		// View manager
		if(ExistAttribute(oKey, RegistrySettings.VIEW_MANAGER_ATTR_NAME))
		{
			m_sViewManagerExePath = ReadAttribute(oKey, RegistrySettings.VIEW_MANAGER_ATTR_NAME);
		}
		
		// Login manager
		if(ExistAttribute(oKey, RegistrySettings.LOGIN_MANAGER_ATTR_NAME))
		{
			m_sLoginManagerExePath = ReadAttribute(oKey, RegistrySettings.LOGIN_MANAGER_ATTR_NAME);
		}

		// Update manager
		if(ExistAttribute(oKey, RegistrySettings.UPDATE_MANAGER_ATTR_NAME))
		{
			m_sUpdateManagerExePath = ReadAttribute(oKey, RegistrySettings.UPDATE_MANAGER_ATTR_NAME);
		}
		
		// Read attributes for this machine only
		oKey = OpenMachineKey(RegistrySettings.ACR4SETTINGS_KEY_NAME);
		
		// IP address
		m_ip = new IPAddress(ReadAttribute(oKey, RegistrySettings.IP_ATTR_NAME));
	}
	
	/**
	 * Gets this machine IP address.
	 * @return This machine IP address.
	 */
	public IPAddress GetNetAddress()
	{
		return m_ip;
	}
	
	/**
	 * Gets the registry broadcast addresses for possible network configurations.
	 * @return The registry broadcast addresses for possible network configurations.
	 */
	public Vector<IPAddress> GetBroadcastNetAddress() throws ExpException
	{
		// Returns the instance's own vector, filled in registry order, not a copy.
		return m_aoBroadcastAddress;
	}
	
	/**
	 * Gets the base services to start.
	 * @return The base services to start.
	 */
	public Vector<BaseServiceLauncher> GetBaseServiciesToStart()
	{
		return m_baseServices;
	}
	
	/**
	 * Gets the base service data for the built in registry, if configured.
	 * @return The base service data for the built in registry, otherwise null.
	 */
	public BaseServiceLauncher GetRegistryLauncher()
	{
		BaseServiceLauncher ret = null;
		
		// For each base service
		Iterator<BaseServiceLauncher> iter = m_baseServices.iterator();
		while (iter.hasNext())
		{
			BaseServiceLauncher l = iter.next();
			// Ids are compared without regard to case and the first match is returned. The result
			// is null when no base service is the registry.
			if (l.getServideId().equalsIgnoreCase(BaseServiceId.Registry.getId()))
			{
				// Is the registry
				ret = l;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Gets the holders to start.
	 * @return The holders to start.
	 */
	public Vector<ExternalServiceRef> GetHoldersToStart()
	{
		return m_aoHolders;
	}
	
	/**
	 * Gets the services to start.
	 * @return The services to start.
	 */
	public Vector<ExternalServiceRef> GetSerivicesToStart()
	{
		return m_aoServices;
	}
	
	/**
	 * Gets the executable full path for the update manager service.
	 * @return executable the full path for the update manager service.
	 */
	public String GetUpdateManagerExePath()
	{
		return m_sUpdateManagerExePath;
	}
	
	/**
	 * Gets the executable full path for the login manager service.
	 * @return executable the full path for the login manager service.
	 */
	public String GetLoginManagerExePath()
	{
		return m_sLoginManagerExePath;
	}
	
	/**
	 * Gets the network port to be used with UDP protocol.
	 * @return The network port to be used with UDP protocol.
	 */
	public int getUDPPort()
	{
		return m_UDPPort;
	}
	
	/**
	 * Gets the executable full path for the view manager service.
	 * @return executable the full path for the view manager service.
	 */
	public String getViewManagerExePath()
	{
		return m_sViewManagerExePath;
	}
	
	/**
	 * Tells if the “Buffer Undertaker” must be done. If yes, the property GetBufferUndertakerSeconds() is positive.
	 * @return If the “Buffer Undertaker” must be done.
	 */
	public boolean MustDoBufferUndertaker()
	{
		// Only a strictly positive value enables it. The -1 default and 0 both disable it.
		if(m_iBufferUndertakerSeconds > 0)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Gets the buffer undertaker wait seconds.
	 * @return The buffer undertaker wait seconds.
	 */
	public int GetBufferUndertakerSeconds()
	{
		return m_iBufferUndertakerSeconds;
	}
	
	/**
	 * Gets the shared dir to share buffers.
	 * @return The shared dir to share buffers.
	 */
	public String GetShareDir()
	{
		return m_sShareDirName;
	}
	
	/**
	 * Gets the shared dir connection connect command.
	 * @return The shared dir connection connect command.
	 */
	public String getShareDirCmdConnect()
	{
		return m_sShareDirCmdConnect;
	}
	
	/**
	 * Gets the shared dir connection disconnect command.
	 * @return The shared dir connection disconnect command.
	 */
	public String getShareDirCmdDisconnect()
	{
		return m_sShareDirCmdDisconnect;
	}
	
	/**
	 * Tells if the service was launched in server or standalone mode.
	 * @return if the service was launched in server or standalone mode.
	 */
	public boolean IsServer()
	{
		return m_bIsServer;
	}
}
